package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.entity.RatEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rat hunt: a timed minute in the library with six rats kept alive around the player. */
class RatHuntTest {
    @Test
    void basicInvitationKeepsSixRatsUntilTheMinuteEnds() {
        BossFixture f = new BossFixture();
        f.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        f.player.setHealth(1000.0F);
        f.use(ModItems.BASIC_INVITATION.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.FIERY_INVITATION_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.rats_started"));
        RatHuntBattle hunt = BossChallengeManager.ratHunt(f.player.getUUID());
        assertEquals(BossChallengeSession.Phase.FIGHTING, BossChallengeManager.session(f.player.getUUID()).phase());
        assertEquals(6, hunt.rats().size());
        RatEntity rat = hunt.rats().getFirst();
        rat.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100.0F);
        assertFalse(rat.isAlive());
        f.tick(1);
        assertEquals(6, hunt.rats().stream().filter(Entity::isAlive).count(), "a slain rat is replaced");
        // A rat walks at the pace of a player on foot.
        RatEntity chaser = hunt.rats().stream().filter(Entity::isAlive).findFirst().orElseThrow();
        chaser.getMoveControl().setWantedPosition(f.player.getX(), f.player.getY(), f.player.getZ(), 1.0);
        chaser.getMoveControl().tick();
        assertEquals(f.player.getSpeed(), chaser.getSpeed(), 1.0E-6F);
        f.tick(RatHuntRules.DURATION_TICKS - 1);
        assertEquals(ModWorldgen.FIERY_INVITATION_ARENA, f.player.level().dimension());
        // Surviving the minute is the win: the player goes straight home.
        f.tick(1);
        assertTrue(f.keys().contains("message.carmen.rats_completed"));
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
        assertEquals(0, BossChallengeManager.activeCount());
        assertTrue(hunt.rats().isEmpty());
    }

    /** The hunt's own in-world checks pass, the rats' pace against a fresh player's walking speed among them. */
    @Test
    void theRatsVerificationPasses() {
        BossFixture f = new BossFixture();
        assertEquals("The Call of Carmen runtime verification: PASS (assertions: encounters=34).",
                f.start.dispatch("/carmen verify rats").getFirst().getString());
    }
}
