package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** /carmen_return withdraws from a running hunt and brings the player home; with nothing to leave it says so. */
class CarmenReturnCommandTest {
    @Test
    void returnLeavesARunningHuntAndIsRefusedWithoutOne() {
        BossFixture f = new BossFixture();
        CarmenStart start = f.start;
        ServerPlayer player = f.player;
        assertEquals(List.of("message.carmen.ricardo_arena_return_unavailable"), AbilityFixture.keys(start.dispatch("/carmen_return")));

        Vec3 home = player.position();
        f.use(ModItems.HUNTING_BOUNTY.get());
        assertEquals(ModWorldgen.RED_WOLF_ARENA, player.level().dimension());
        // Withdraw as soon as the hunt is running.
        for (int tick = 0; tick < 200 && BossChallengeManager.session(player.getUUID()).phase()
                != BossChallengeSession.Phase.FIGHTING; tick++) f.tick(1);
        start.messages();

        assertEquals(List.of(), AbilityFixture.keys(start.dispatch("/carmen_return")));
        f.tick(60);
        assertSame(start.server.overworld(), player.level());
        assertEquals(home, player.position());
        assertNull(BossChallengeManager.session(player.getUUID()));
        // Withdrawing is a defeat: the spent bounty is not refunded.
        assertEquals(1, player.getInventory().countItem(ModItems.HUNTING_BOUNTY.get()));
        assertEquals(List.of("message.carmen.boss_defeat.red_wolf"), f.keys());
    }
}
