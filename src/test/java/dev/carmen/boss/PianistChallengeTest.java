package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** The Pianist, entered with a bloodstained score and timed by the music clock. */
class PianistChallengeTest {
    private long nanos;

    @Test
    void scoreAdmitsToThePianistWhoAppearsWithTheFirstWaveAndDropsItsDisc() {
        BossFixture f = new BossFixture("fire_suppression");
        f.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        f.player.setHealth(1000.0F);
        BossChallengeManager.withPianistClockForVerification(() -> nanos, () -> {
            f.use(ModItems.BLOODSTAINED_SCORE.get());
            ServerLevel arena = f.player.level();
            assertEquals(ModWorldgen.PIANIST_ARENA, arena.dimension());
            assertTrue(f.keys().contains("message.carmen.pianist_preparing"));
            // The player waits beside the centre on a quadrant of the other colour than the first wave.
            PianistBattleTimeline timeline = BossChallengeManager.pianistTimeline(f.player.getUUID());
            PianistBattleTimeline.Wave first = timeline.waves().getFirst();
            int quadrant = 0;
            while (timeline.initialLayout().color(quadrant) == first.color()) quadrant++;
            f.player.setPos((quadrant & 1) == 0 ? -1.0 : 1.0, 65.0, (quadrant & 2) == 0 ? -1.0 : 1.0);
            // Seven and a half seconds after entry, as the first wave sets out from the edge, the Pianist appears, still untouchable.
            tick(f, 149);
            assertNull(BossChallengeManager.actor(f.player.getUUID()));
            tick(f, 1);
            PianistBossEntity pianist = assertInstanceOf(PianistBossEntity.class, BossChallengeManager.actor(f.player.getUUID()));
            assertFalse(pianist.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 10.0F));
            // The music starts ten seconds after entry; the first wave then reaches the player.
            tick(f, 50);
            assertEquals(BossChallengeSession.Phase.FIGHTING, BossChallengeManager.session(f.player.getUUID()).phase());
            while (BossChallengeManager.pianistSeconds(f.player.getUUID()) < first.arrivalSeconds() + 0.1) tick(f, 1);
            assertTrue(f.player.getHealth() < 1000.0F);
            pianist.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 2000.0F);
            tick(f, 1);
            assertTrue(PlayerDataManager.get(f.player).hasDefeatedBoss("carmen:pianist"));
            assertEquals(1, BossFixture.dropped(arena, ModItems.PIANIST_DISC.get()));
            assertEquals(BossChallengeSession.Phase.VICTORY_COUNTDOWN, BossChallengeManager.session(f.player.getUUID()).phase());
        });
    }

    private void tick(BossFixture f, int ticks) {
        for (int i = 0; i < ticks; i++) {
            nanos += 50_000_000L;
            f.tick(1);
        }
    }
}
