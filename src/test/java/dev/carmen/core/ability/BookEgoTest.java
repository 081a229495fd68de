/*
 * Tests the E.G.O. transformations cast from card 4 of the Abnormality Book, which needs every
 * page of the open set cast since the last E.G.O. `readyForEgo` equips a book open on a set and
 * marks all its pages as cast. The tests then cover the Crimson Scar form's strike, healing block
 * and lethal-hit exit, its model swap and health bar on a joined client, and casting and striking
 * with real mouse clicks. They also cover the Magical Girls form's hold, movement lock and burst,
 * cleanup of its swords when the player object is replaced, and which card each set may cast.
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.client.ClientWorld;
import dev.carmen.client.HudOverlaysTest;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.network.CrimsonScarNetwork;
import dev.carmen.network.MagicalGirlsNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The book E.G.O. transformations cast from card 4, and their inputs. */
public class BookEgoTest {
    /** A book open on the given set, with every page of it unlocked and cast since the last E.G.O. */
    public static ServerPlayer readyForEgo(CarmenStart start, int set) {
        ServerPlayer player = start.player;
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        // Selecting the set on the book stack decides which form card 4 casts.
        AbnormalityPages.select(book, set);
        String id = AbnormalityPages.SETS.get(set).id();
        // The player's unlocks are set to the same set id, so the selected set is also unlocked.
        AbnormalityBookAbilitiesTest.equipBook(player, book, id);
        // Progress starts with no cooldown and the value 15 for the set, meaning every page has
        // been cast, which is what card 4 checks.
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of(id, 15)));
        return player;
    }

    @Test
    void crimsonScarStrikesWithItsScytheBlocksHealingAndEndsInsteadOfDying() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.server.overworld();
        ServerPlayer player = readyForEgo(start, 0);
        // Health 15 is the value the lethal hit below must give back.
        player.setHealth(15.0F);
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, 0, 2);

        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        assertTrue(CrimsonScarTransformation.active(player));
        // Casting the E.G.O. uses up the page record, so the progress matches a fresh record after
        // the cast.
        assertEquals(AbnormalityBookProgress.EMPTY.castEgo("scars"), player.getData(ModAttachments.ABNORMALITY_BOOK));
        // The attack input is sent with -1 as its entity id; 30 ticks then let the scythe swing
        // reach the cow 2 blocks ahead.
        NetworkRegistry.deliverToServer(player, new CrimsonScarNetwork.Input(0, false, -1, 0, 0));
        AbilityFixture.ticks(start, 30);
        assertTrue(cow.getHealth() < cow.getMaxHealth());
        float health = player.getHealth();
        player.heal(4.0F);
        // Healing while in the form changes nothing.
        assertEquals(health, player.getHealth());

        // A lethal hit ends the form and gives back the health from before it.
        player.hurtServer(level, player.damageSources().generic(), 1000.0F);
        assertFalse(CrimsonScarTransformation.active(player));
        assertTrue(player.isAlive());
        assertEquals(15.0F, player.getHealth());
    }

    /**
     * On the joined client, the form's Red Wolf model replaces the vanilla player model (RenderPlayerEvent.Pre),
     * and its HUD bar reads the health the server sends.
     */
    @Test
    void crimsonScarSwapsThePlayerModelAndShowsItsHealthOnTheClient() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = Minecraft.getInstance().player;
        ServerPlayer player = readyForEgo(start, 0);
        // Before casting, drawing the local player uses the `entity_cutout_no_cull` render type,
        // which the vanilla model produces here.
        assertTrue(ClientWorld.draw(local).vertices.containsKey("entity_cutout_no_cull"));
        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        Map<String, Integer> drawn = ClientWorld.draw(local).vertices;
        assertFalse(drawn.containsKey("entity_cutout_no_cull"));
        // After casting, that render type is gone but something is still drawn, showing the model
        // was replaced and not hidden.
        assertFalse(drawn.isEmpty());

        // The bar is 182 px at 200 health: 10 health fills 9 px.
        player.setHealth(10.0F);
        assertTrue(HudOverlaysTest.hud().stream().anyMatch(bar -> bar.color() == 0xFFD74340 && bar.x1() - bar.x0() == 9));
    }

    /**
     * On the joined client, through the window's mouse callback: a click on the open cards' E.G.O
     * card goes to the screen and casts the form; then the attack button's click swings the
     * scythe and, once it is done, the use button's click fires the single shot on the server.
     */
    @Test
    void mouseClicksCastTheFormFromTheCardsAndStrikeWithIt() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = readyForEgo(start, 0);
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        mc.setWindowActive(true);
        mc.keyboardHandler.keyPress(window.handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_F, 0, 0));
        // The E.G.O. card is taken to be the last child the cards screen adds.
        AbstractWidget ego = (AbstractWidget) mc.screen.children().getLast();
        // `onMove` takes raw window pixels, so GUI-scaled widget coordinates are multiplied by
        // window width over scaled width; the +1 places the cursor just inside the card's corner.
        double scale = (double) window.getScreenWidth() / window.getGuiScaledWidth();
        mc.mouseHandler.onMove(window.handle(), (ego.getX() + 1) * scale, (ego.getY() + 1) * scale);
        click(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertTrue(CrimsonScarTransformation.active(player));

        // Once the form is on, the same left click goes to the form's attack instead of the
        // screen.
        click(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertEquals(RedWolfCombatRules.Attack.SCYTHE.ordinal(), player.getData(ModAttachments.CRIMSON_SCAR).attack());
        // Forty ticks let the scythe swing finish, since the use click is only taken when no
        // attack is running.
        AbilityFixture.ticks(start, 40);
        click(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertEquals(RedWolfCombatRules.Attack.SINGLE.ordinal(), player.getData(ModAttachments.CRIMSON_SCAR).attack());
    }

    /**
     * Sends a press followed by a release, the full click that the mouse handler's callback
     * receives from the window.
     */
    private static void click(Minecraft mc, int button) {
        mc.mouseHandler.onButton(mc.getWindow().handle(), button, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onButton(mc.getWindow().handle(), button, GLFW.GLFW_RELEASE, 0);
    }

    @Test
    void magicalGirlsWillLocksMovementThenBurstsAcrossTheArea() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.server.overworld();
        ServerPlayer player = readyForEgo(start, 1);
        // The cow stands 30 blocks away on the ground, to show the burst reaches across the area.
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 30, AbilityFixture.ground(player), 0);

        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        assertTrue(MagicalGirlsTransformation.active(player));
        // Input 4 starts the hold; after `HOLD_TICKS` of holding, movement locks.
        NetworkRegistry.deliverToServer(player, new MagicalGirlsNetwork.Input(4, false, false, 0, 0));
        AbilityFixture.ticks(start, MagicalGirlsTransformation.HOLD_TICKS);
        assertTrue(MagicalGirlsTransformation.movementLocked(player));
        // The remaining time is captured here so the spend over the next 61 ticks can be measured.
        int remaining = player.getData(ModAttachments.MAGICAL_GIRLS).remaining();
        AbilityFixture.ticks(start, 61);
        // Exactly one burst payload reaches the client within those 61 ticks.
        assertEquals(1, AbilityFixture.sent(player, MagicalGirlsNetwork.Burst.class));
        assertTrue(cow.isDeadOrDying());
        // The remaining time falls by one per tick for 61 ticks, plus the one-off `WILL_TIME_COST`
        // paid by the burst.
        assertEquals(remaining - 61 - MagicalGirlsTransformation.WILL_TIME_COST,
                player.getData(ModAttachments.MAGICAL_GIRLS).remaining());
    }

    /** A transformed player carried into a new player object, as on the way back from the End, leaves no swords behind. */
    @Test
    void aClonedMagicalGirlLeavesNoSwordsBehind() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = readyForEgo(start, 1);
        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        // One tick past `SWORD_COOLDOWN` is needed for the form to have summoned its swords.
        AbilityFixture.ticks(start, MagicalGirlsTransformation.SWORD_COOLDOWN + 1);
        List<NihilAuxiliaryEntity> swords = start.server.overworld().getEntitiesOfClass(
                NihilAuxiliaryEntity.class, player.getBoundingBox().inflate(16));
        assertFalse(swords.isEmpty());
        // `respawn` creates a new player object, as happens on return from the End.
        start.server.getPlayerList().respawn(player);
        // One tick lets the removal of the old player's swords take effect.
        start.tick();
        assertTrue(swords.stream().allMatch(NihilAuxiliaryEntity::isRemoved));
    }

    @Test
    void theEgoCardNeedsEveryPageCastSinceTheLastOne() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = readyForEgo(start, 0);
        // The value 7 for the scars set falls short of the 15 that card 4 needs, so the cast below
        // is refused.
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 7)));
        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        assertFalse(CrimsonScarTransformation.active(player));
        // The Nihil form is not the scars set's card.
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 15)));
        // Magical Girls is refused while the scars set is open, and the refusal does not consume
        // the page record, since the Crimson Scar cast below still succeeds.
        assertFalse(MagicalGirlsTransformation.cast(player));
        AbnormalityBookAbilitiesTest.cast(player, 0, 4, 0, 0);
        assertTrue(CrimsonScarTransformation.active(player));
    }
}
