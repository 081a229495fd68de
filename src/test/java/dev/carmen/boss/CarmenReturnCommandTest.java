package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** B.10: /carmen_return withdraws from a running hunt and brings the player home; with nothing to leave it says so. */
class CarmenReturnCommandTest {
    private static List<String> keys(List<Component> messages) {
        return messages.stream().map(m -> m.getContents() instanceof TranslatableContents t ? t.getKey() : m.getString()).toList();
    }

    @Test
    void returnLeavesARunningHuntAndIsRefusedWithoutOne() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        assertEquals(List.of("message.carmen.ricardo_arena_return_unavailable"), keys(start.dispatch("/carmen_return")));

        player.snapTo(8.5, 64.0, 8.5, 0.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HUNTING_BOUNTY.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(ModWorldgen.RED_WOLF_ARENA, player.level().dimension());
        // Withdraw as soon as the hunt is running.
        for (int tick = 0; tick < 200 && BossChallengeManager.session(player.getUUID()).phase()
                != BossChallengeSession.Phase.FIGHTING; tick++) start.tick();
        start.messages();

        assertEquals(List.of(), keys(start.dispatch("/carmen_return")));
        for (int tick = 0; tick < 60; tick++) start.tick();
        assertSame(start.server.overworld(), player.level());
        assertEquals(new Vec3(8.5, 64.0, 8.5), player.position());
        assertNull(BossChallengeManager.session(player.getUUID()));
        // Withdrawing is a defeat: the spent bounty is not refunded.
        assertEquals(1, player.getInventory().countItem(ModItems.HUNTING_BOUNTY.get()));
        assertEquals(List.of("message.carmen.boss_defeat.red_wolf"), keys(start.messages()));
    }
}
