/*
 * Runs the sweeper hunt through its phases with BossFixture ticks. Using the midnight cleanup item
 * sends the player to the sweeper arena. The intro passes with no sweepers, the full population
 * spawns on the next tick, and one killed sweeper drops its fluid. The loot window then clears the
 * field and sends the player back to the overworld. A second test, with a joined client, waits for
 * a sweeper to reach its hit tick and checks that the sweeper's client copy draws its trail.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.core.boss.SweeperHuntRules;
import dev.carmen.entity.SweeperEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The sweeper hunt: intro, sixteen sweepers that drop their loot, a loot window, then home. */
class SweeperHuntTest {
    @Test
    void midnightCleanupRunsTheHuntAndTheLootWindow() {
        BossFixture f = new BossFixture();
        // The player holds the centre of the deck through the whole hunt: the sweepers' blows neither hurt nor push.
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        // A knockback resistance of 1.0 cancels all knockback, so the player stays where the
        // arrival put them.
        f.player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        f.use(ModItems.MIDNIGHT_CLEANUP.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.SWEEPER_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.sweepers_started"));
        SweeperHuntBattle hunt = BossChallengeManager.sweeperHunt(f.player.getUUID());
        // The deck under the arrival is rebuilt as barrier through the arena's write permit.
        assertTrue(arena.getBlockState(BlockPos.containing(f.player.position()).below()).is(Blocks.BARRIER));
        f.tick(SweeperHuntRules.INTRO_TICKS);
        assertTrue(hunt.sweepers().isEmpty(), "no sweeper during the intro");
        // After exactly INTRO_TICKS no sweeper exists, and one more tick spawns all POPULATION of
        // them.
        f.tick(1);
        assertEquals(SweeperHuntRules.POPULATION, hunt.sweepers().size());
        SweeperEntity sweeper = hunt.sweepers().getFirst();
        // The sweeper is dead and its single SWEEPER_FLUID drop is on the ground at once, with no
        // tick between the hit and the count.
        sweeper.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 1000.0F);
        assertFalse(sweeper.isAlive());
        assertEquals(1, BossFixture.dropped(arena, ModItems.SWEEPER_FLUID.get()));
        f.tick(SweeperHuntRules.DURATION_TICKS);
        assertTrue(hunt.sweepers().isEmpty(), "the loot window clears the sweepers");
        f.tick(SweeperHuntRules.LOOT_TICKS);
        assertTrue(f.keys().contains("message.carmen.sweepers_completed"));
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
    }

    /** On the joined client, a sweeper mid-swing draws its red trail. */
    @Test
    void aSwingingSweeperDrawsItsRedTrail() {
        BossFixture f = new BossFixture(true);
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.MIDNIGHT_CLEANUP.get());
        SweeperHuntBattle hunt = BossChallengeManager.sweeperHunt(f.player.getUUID());
        // INTRO_TICKS + 1 is the first tick with sweepers, as the first test shows.
        f.tick(SweeperHuntRules.INTRO_TICKS + 1);
        SweeperEntity swinging = null;
        for (int wait = 0; wait < 600 && swinging == null; wait++) {
            f.tick(1);
            // A sweeper counts only on the exact game tick swingStartedAt() + HIT_TICK, and a
            // negative swingStartedAt() is excluded. The wait ends on the first match or after 600
            // ticks.
            swinging = hunt.sweepers().stream().filter(s -> s.swingStartedAt() >= 0
                    && s.level().getGameTime() == s.swingStartedAt() + SweeperHuntRules.HIT_TICK).findFirst().orElse(null);
        }
        // The server entity's id finds its client copy, which is the one ClientWorld.draw renders.
        assertTrue(ClientWorld.draw(ClientWorld.level().getEntity(swinging.getId())).vertices.getOrDefault("carmen_sweeper_trail", 0) > 0);
    }
}
