/*
 * Covers the Tailor invitation from four sides. The first test sends the player to the Tailor
 * arena and checks that the session stays in FIGHTING until all three Carnival guests are dead,
 * and that victory then drops three special fabrics. The second watches the client copies of the
 * guests until each of the three attack kinds has been drawn on its hit tick. The third checks
 * that a joined client keeps its inventory, equipped book and selected slot through the
 * invitation's change of dimension. The fourth checks the shaped recipe that turns the fabric into
 * a tailoring station.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.client.InteractionKeysTest;
import dev.carmen.client.screen.AbnormalityCardsScreen;
import dev.carmen.combat.ActionController;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.ability.BookEgoTest;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.CarnivalCombatRules;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Tailor invitation: three Carnival guests, each leaving a special fabric, and all three must fall. */
class TailorInvitationTest {
    @Test
    void invitationBringsThreeGuestsWhoseFallWinsAndLeavesThreeFabrics() {
        BossFixture f = new BossFixture();
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.TAILOR_INVITATION.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.TAILOR_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.tailor_preparing"));
        // The two extra ticks take the session past preparation, so the guests exist when the
        // battle's actors are read.
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        List<CarnivalEntity> guests = BossChallengeManager.tailorBattle(f.player.getUUID()).actors();
        assertEquals(3, guests.size());
        // Only the first two guests are killed here, and the third is left alive to show that a
        // partial kill does not end the session.
        for (CarnivalEntity guest : guests.subList(0, 2)) {
            guest.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        }
        f.tick(1);
        assertEquals(BossChallengeSession.Phase.FIGHTING, BossChallengeManager.session(f.player.getUUID()).phase(),
                "two fallen guests are not yet a win");
        guests.get(2).hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        f.tick(1);
        assertEquals(BossChallengeSession.Outcome.VICTORY, BossChallengeManager.session(f.player.getUUID()).outcome());
        assertTrue(f.keys().contains("message.carmen.tailor_victory"));
        // Each of the three guests leaves one fabric, so three lie in the arena.
        assertEquals(3, BossFixture.dropped(arena, ModItems.SPECIAL_FABRIC.get()));
    }

    /** On the joined client, each of the guests' three attacks draws its trail at its hit. */
    @Test
    void eachGuestAttackDrawsItsTrailMidAttack() {
        BossFixture f = new BossFixture(true);
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.TAILOR_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        Map<CarnivalCombatRules.Attack, Integer> trails = new EnumMap<>(CarnivalCombatRules.Attack.class);
        // Waits up to 4000 ticks and stops once three attack kinds have a recorded vertex count.
        // An attack seen again just overwrites its entry with the later count.
        for (int wait = 0; wait < 4000 && trails.size() < 3; wait++) {
            f.tick(1);
            for (CarnivalEntity guest : BossChallengeManager.tailorBattle(f.player.getUUID()).actors()) {
                // The client copy is read because its attack state and the client's game time are
                // what the renderer uses.
                CarnivalEntity copy = (CarnivalEntity) ClientWorld.level().getEntity(guest.getId());
                // An attackId() above zero marks an attack. The draw is sampled only on the tick
                // where the client's time equals the attack's start plus its hitTick().
                if (copy.attackId() > 0 && ClientWorld.level().getGameTime() == copy.attackStartTick() + copy.attack().hitTick()) {
                    trails.put(copy.attack(), ClientWorld.draw(copy).vertices.getOrDefault("carmen_carnival_trails", 0));
                }
            }
        }
        // The map is keyed by attack kind, so three entries mean three different attacks were
        // caught.
        assertEquals(3, trails.size());
        trails.forEach((attack, vertices) -> assertTrue(vertices > 0, attack.toString()));
    }

    /**
     * On the joined client, Durandal selected by the 4 key and the book in its curio slot are the client's new
     * player's too after the invitation's change of dimension; Durandal still cuts and the book's key opens the cards.
     */
    @Test
    void theClientKeepsItsInventoryAndSelectedSlotInTheArena() {
        BossFixture f = new BossFixture(true);
        ServerPlayer player = BookEgoTest.readyForEgo(f.start, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        // Inventory index 3 is the fourth hotbar slot, the one the 4 key selects.
        player.getInventory().setItem(3, new ItemStack(ModItems.DURANDAL.get()));
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_4, 0, 0));
        // Two ticks let the client's new selected slot reach the server, so the server's main hand
        // holds Durandal before the dimension changes.
        f.tick(2);
        // The invitation, held in the off hand, is used as the game does on a right click with it.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.TAILOR_INVITATION.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getOffhandItem(), InteractionHand.OFF_HAND);
        assertEquals(ModWorldgen.TAILOR_ARENA, player.level().dimension());
        Vec3 ahead = player.position().add(player.getLookAngle().scale(2.0));
        // The cow stands two blocks along the look direction, with AI and gravity off so it stays
        // there as the left click's target.
        Cow cow = AbilityFixture.spawn(player.level(), EntityType.COW, Cow::new, ahead.x, player.getY() + 0.5, ahead.z);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        // These ticks let the client catch up with the arena and the cow before its state is
        // compared with the server's.
        f.tick(2);
        LocalPlayer local = mc.player;
        ClientWorld.assertInventoryMatches(player, local);
        assertTrue(ItemStack.matches(AbnormalityBook.equippedStack(player), AbnormalityBook.equippedStack(local)));
        // The selected slot is still 3 on the client after the change, not reset to the first
        // slot.
        assertEquals(3, local.getInventory().getSelectedSlot());
        assertTrue(player.getMainHandItem().is(ModItems.DURANDAL.get()) && local.getMainHandItem().is(ModItems.DURANDAL.get()));
        // The click goes through the client's input, so the server starting the Durandal slash
        // shows that both sides agree on the held item.
        InteractionKeysTest.click(f.start, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertEquals("carmen:durandal_slash", ActionController.snapshot(player).action());
        // F is the book's key, which opens the cards screen.
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_F, 0, 0));
        assertInstanceOf(AbnormalityCardsScreen.class, mc.screen);
    }

    /** The guests' fabric crafts the tailoring station (its shaped recipe), and nothing ordinary takes its place. */
    @Test
    void specialFabricCraftsTheTailoringStation() {
        // Only the server's recipe manager is needed here, so this test boots with false instead
        // of true.
        CarmenStart start = CarmenStart.boot(false);
        // The list fills the 3x3 grid row by row, which puts the fabric at index 1, the top-middle
        // cell.
        List<ItemStack> grid = new ArrayList<>(List.of(new ItemStack(Items.SHEARS), new ItemStack(ModItems.SPECIAL_FABRIC.get()),
                new ItemStack(Items.STRING), new ItemStack(Items.RED_WOOL), new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.BLUE_WOOL),
                new ItemStack(Items.BIRCH_PLANKS), new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.CRIMSON_PLANKS)));
        CraftingInput input = CraftingInput.of(3, 3, grid);
        RecipeManager recipes = start.server.getRecipeManager();
        ItemStack made = recipes.getRecipeFor(RecipeType.CRAFTING, input, start.server.overworld()).orElseThrow().value().assemble(input);
        assertTrue(made.is(ModItems.NUOVO_TAILORING_STATION.get()) && made.getCount() == 1);
        // Swapping only the fabric for paper must match no recipe, so no other recipe accepts this
        // layout with an ordinary item in that cell.
        grid.set(1, new ItemStack(Items.PAPER));
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), start.server.overworld()).isEmpty());
    }
}
