package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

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
}
