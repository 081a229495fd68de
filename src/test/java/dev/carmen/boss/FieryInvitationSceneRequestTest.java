/*
 * Tests the /carmen arena fiery command, which swaps the scene of a library slot in the Fiery
 * Invitation arena. A helper teleports the booted player to one fixed spot at a chosen height.
 * With it, one test collects the three refusals in order. Another answers each State payload with
 * a Ready until a P2 swap completes, and a third leaves a scene with two viewers unanswered until
 * it times out.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.network.FieryInvitationSceneNetwork;
import dev.carmen.registry.ModWorldgen;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** /carmen arena fiery swaps a library slot's scene through the client's staged acknowledgements. */
class FieryInvitationSceneRequestTest {
    /**
     * Puts the booted player at x -58.5, z 0.5 in the Fiery Invitation arena at height y. The
     * tests treat 65 as on the bridge and 90 as off it, going by the refusals they expect.
     */
    private static ServerLevel arena(CarmenStart start, double y) {
        ServerLevel arena = start.server.getLevel(ModWorldgen.FIERY_INVITATION_ARENA);
        start.player.teleportTo(arena, -58.5, y, 0.5, Set.of(), 0.0F, 0.0F, true);
        return arena;
    }

    @Test
    void requestsAreRefusedOutsideTheBridgeOrForTheSceneShown() {
        CarmenStart start = CarmenStart.boot(false);
        // This first dispatch runs while the player is still in the overworld, so it gives the
        // dimension refusal. The keys are copied so later refusals can be appended in order.
        List<String> refusals = new ArrayList<>(AbilityFixture.keys(start.dispatch("/carmen arena fiery p2")));
        arena(start, 90.0);
        refusals.addAll(AbilityFixture.keys(start.dispatch("/carmen arena fiery p2")));
        arena(start, 65.0);
        // At height 65 the player is on the bridge, so the request passes the position checks.
        // Asking for p1 is then refused because that scene is the one already shown there.
        refusals.addAll(AbilityFixture.keys(start.dispatch("/carmen arena fiery p1")));
        // The list order is the order of the three dispatches: wrong dimension, off the bridge,
        // already shown.
        assertEquals(List.of("message.carmen.fiery_scene_dimension", "message.carmen.fiery_scene_bridge",
                "message.carmen.fiery_scene_already"), refusals);
    }

    @Test
    void aStartedSceneMovesTheViewerIntoTheBurningLibraryOnceAcknowledged() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel arena = arena(start, 65.0);
        ServerPlayer player = start.player;
        // The player stands at -58.5, 0.5, which is block column -59, 0, so this is the slot the
        // command acts on.
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(-59, 0);
        assertEquals(List.of("message.carmen.fiery_scene_started"), AbilityFixture.keys(start.dispatch("/carmen arena fiery p2")));
        // Starting the scene freezes the player exactly where they stand, and frozenPosition
        // reports that position until the scene ends.
        assertEquals(player.position(), FieryInvitationSceneManager.frozenPosition(player));

        // The client answers each state it is sent, as its scene handler does once the screen is ready.
        int read = 0;
        // The loop runs for up to 100 ticks and ends once the slot's transition is gone, which
        // means the swap has completed.
        for (int tick = 0; tick < 100 && FieryInvitationSceneManager.transitionAt(arena, center) != null; tick++) {
            // payloads returns every State sent to the player so far, which is why only the part
            // from read onward is answered.
            var states = AbilityFixture.payloads(player, FieryInvitationSceneNetwork.State.class);
            for (var state : states.subList(read, states.size()))
                if (state.stage() != 0)
                    NetworkRegistry.deliverToServer(player, new FieryInvitationSceneNetwork.Ready(state.transitionId(), state.stage()));
            read = states.size();
            // The tick comes after the answers, so the server handles them before the next State
            // can be sent.
            start.tick();
        }
        // The destination slot is worked out from where the player now stands, since finishing the
        // scene moved them into it.
        BossArenaLayout.Center destination = BossArenaLayout.nearestCenter(player.blockPosition().getX(), player.blockPosition().getZ());
        assertEquals(FieryInvitationSceneManager.Scene.P2, FieryInvitationSceneManager.sceneAt(arena, destination));
        // Only the horizontal position changes: the player stays at the height of 65.
        assertEquals(65.0, player.getY());
        assertNull(FieryInvitationSceneManager.frozenPosition(player));
        // start.messages returns only what was sent since the last read, so the started message
        // from earlier is not in this list.
        assertEquals(List.of("message.carmen.fiery_scene_finished"), AbilityFixture.keys(start.messages()));
    }

    /** A scene no client answers times out: every viewer on the bridge is disconnected and the change dropped. */
    @Test
    void aTimedOutSceneDisconnectsEveryViewer() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel arena = arena(start, 65.0);
        // A second player logs in on the same bridge, so the scene has two viewers.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("carmen:second".getBytes(StandardCharsets.UTF_8)), "Second");
        // The second player is built directly in the arena. Constructing the packet listener gives
        // them a connection before placeNewPlayer joins them to the server.
        ServerPlayer second = new ServerPlayer(start.server, arena, profile, ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(start.server, new Connection(PacketFlow.SERVERBOUND), second,
                CommonListenerCookie.createInitial(profile, false));
        // This is two blocks east of the first player at the same height, so the second player is
        // on the same bridge.
        second.snapTo(-56.5, 65.0, 0.5, 0.0F, 0.0F);
        start.server.getPlayerList().placeNewPlayer(second);
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(-59, 0);
        start.dispatch("/carmen arena fiery p2");
        // Neither client answers, so the scene times out.
        for (int tick = 0; tick < 2_500 && FieryInvitationSceneManager.transitionAt(arena, center) != null; tick++) start.tick();
        assertNull(FieryInvitationSceneManager.transitionAt(arena, center));
        // An empty player list shows that both viewers were disconnected, not just the one who ran
        // the command.
        assertEquals(List.of(), start.server.getPlayerList().getPlayers());
    }
}
