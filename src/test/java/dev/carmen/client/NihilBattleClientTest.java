/*
 * Drives a Nihil performance on the server and follows the client's copy of its scene state, read
 * through NihilBattleClient.state(). The player is placed in the arena and uses one of two
 * performance items. The phase is checked right after use and again 110 ticks later. Two
 * hand-built stop packets then check that the client ignores a stop carrying another session's id
 * and clears its state only for its own session.
 */
package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The client follows the Nihil performance's scene state, and only its own session's stop ends it. */
class NihilBattleClientTest {
    @Test
    void sceneStateFollowsThePerformanceUntilItsOwnStop() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        player.snapTo(8.5, 64.0, 8.5, 0.0F, 0.0F);
        start.join(ModWorldgen.NIHIL_ARENA);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_PERFORMANCE.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Read straight after useItem, the client already holds a PREPARING state.
        NihilBattleNetwork.State state = NihilBattleClient.state();
        assertEquals(NihilBattleNetwork.ScenePhase.PREPARING, state.phase());
        AbilityFixture.ticks(start, 110);
        assertEquals(NihilBattleNetwork.ScenePhase.GIRLS, NihilBattleClient.state().phase());

        state = NihilBattleClient.state();
        // This is a copy of the current state with a random session id; assertSame then checks
        // that the client kept the very instance it had, not merely an equal copy.
        PacketDistributor.sendToPlayer(player, stopped(state, UUID.randomUUID()));
        assertSame(state, NihilBattleClient.state());
        PacketDistributor.sendToPlayer(player, stopped(state, state.session()));
        assertNull(NihilBattleClient.state());
    }

    /**
     * Copies every component of the given state except the session, and sets the final component
     * to true to make it a stop.
     */
    private static NihilBattleNetwork.State stopped(NihilBattleNetwork.State state, UUID session) {
        return new NihilBattleNetwork.State(session, state.center(), state.phase(), state.phaseStartTick(),
                state.defeatedMask(), state.brokenStatuesMask(), state.girlDeathTicks(), state.mechanismStage(),
                state.lightChangedTick(), state.mechanismLightOn(), state.courageHeart(), true);
    }
}
