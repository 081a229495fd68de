package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.CarnivalCombatRules;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Tailor invitation (job E.49): three Carnival guests, each leaving a special fabric, and all three must fall. */
class TailorInvitationTest {
    @Test
    void invitationBringsThreeGuestsWhoseFallWinsAndLeavesThreeFabrics() {
        BossFixture f = new BossFixture();
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.TAILOR_INVITATION.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.TAILOR_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.tailor_preparing"));
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        List<CarnivalEntity> guests = BossChallengeManager.tailorBattle(f.player.getUUID()).actors();
        assertEquals(3, guests.size());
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
        assertEquals(3, BossFixture.dropped(arena, ModItems.SPECIAL_FABRIC.get()));
    }

    /** L.80: on the joined client, each of the guests' three attacks draws its trail at its hit. */
    @Test
    void eachGuestAttackDrawsItsTrailMidAttack() {
        BossFixture f = new BossFixture(true);
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.TAILOR_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        Map<CarnivalCombatRules.Attack, Integer> trails = new EnumMap<>(CarnivalCombatRules.Attack.class);
        for (int wait = 0; wait < 4000 && trails.size() < 3; wait++) {
            f.tick(1);
            for (CarnivalEntity guest : BossChallengeManager.tailorBattle(f.player.getUUID()).actors()) {
                CarnivalEntity copy = (CarnivalEntity) ClientWorld.level().getEntity(guest.getId());
                if (copy.attackId() > 0 && ClientWorld.level().getGameTime() == copy.attackStartTick() + copy.attack().hitTick()) {
                    trails.put(copy.attack(), ClientWorld.draw(copy).vertices.getOrDefault("carmen_carnival_trails", 0));
                }
            }
        }
        assertEquals(3, trails.size());
        trails.forEach((attack, vertices) -> assertTrue(vertices > 0, attack.toString()));
    }

    /** The guests' fabric crafts the tailoring station (its shaped recipe), and nothing ordinary takes its place. */
    @Test
    void specialFabricCraftsTheTailoringStation() {
        CarmenStart start = CarmenStart.boot(false);
        List<ItemStack> grid = new ArrayList<>(List.of(new ItemStack(Items.SHEARS), new ItemStack(ModItems.SPECIAL_FABRIC.get()),
                new ItemStack(Items.STRING), new ItemStack(Items.RED_WOOL), new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.BLUE_WOOL),
                new ItemStack(Items.BIRCH_PLANKS), new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.CRIMSON_PLANKS)));
        CraftingInput input = CraftingInput.of(3, 3, grid);
        RecipeManager recipes = start.server.getRecipeManager();
        ItemStack made = recipes.getRecipeFor(RecipeType.CRAFTING, input, start.server.overworld()).orElseThrow().value().assemble(input);
        assertTrue(made.is(ModItems.NUOVO_TAILORING_STATION.get()) && made.getCount() == 1);
        grid.set(1, new ItemStack(Items.PAPER));
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), start.server.overworld()).isEmpty());
    }
}
