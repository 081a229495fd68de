package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.network.FieryInvitationSceneNetwork;
import dev.carmen.registry.ModWorldgen;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.entity.player.Input;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The client fades the library scene to black, acknowledges the blackout with a Ready, and
 * holds movement input while the scene moves.
 */
class FieryInvitationSceneClientTest {
    @AfterEach
    void leave() {
        Minecraft.getInstance().options.keyUp.setDown(false);
    }

    @Test
    void blackoutIsAcknowledgedAndTheSceneMovesOn() throws InterruptedException {
        CarmenStart start = CarmenStart.boot(true);
        start.player.teleportTo(start.server.getLevel(ModWorldgen.FIERY_INVITATION_ARENA), -58.5, 65.0, 0.5, Set.of(), 0.0F, 0.0F, true);
        LocalPlayer local = start.join(ModWorldgen.FIERY_INVITATION_ARENA);
        start.dispatch("/carmen arena fiery p2");
        assertEquals(1, stages(start).getLast());
        assertTrue(FieryInvitationSceneClient.transitioning());
        Minecraft.getInstance().options.keyUp.setDown(true);
        local.aiStep();
        assertEquals(Input.EMPTY, local.input.keyPresses);

        // Until the client acknowledges the blackout, the scene waits.
        FieryInvitationSceneClient.renderFinal(new GuiRenderState());
        start.tick();
        assertEquals(1, stages(start).getLast());
        // The fade takes 0.45 s; the Ready goes once two frames were fully black.
        Thread.sleep(500);
        for (int frame = 0; frame < 2; frame++) FieryInvitationSceneClient.renderFinal(new GuiRenderState());
        start.tick();
        assertEquals(2, stages(start).getLast());
    }

    /** The stages of the scene states the server sent the player. */
    private static List<Integer> stages(CarmenStart start) {
        return AbilityFixture.payloads(start.player, FieryInvitationSceneNetwork.State.class).stream()
                .map(FieryInvitationSceneNetwork.State::stage).toList();
    }
}
