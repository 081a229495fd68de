/*
 * Stores bursts received from the server, keyed by id, and draws each one as the "burst" mechanism
 * effect at its position and yaw. The packet handler, the client tick listener and the logout
 * listener share BURSTS and `level`. Whenever the current client level differs from the recorded
 * one, the map is cleared, so bursts do not carry over between worlds. Drawing happens in two
 * phases: extract samples each burst at the partial-tick game time into an immutable list on the
 * level render state, and submit later reads that list and draws it.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.core.model.MagicalGirlsWillPlayback;
import dev.carmen.network.MagicalGirlsNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Magical Girls bursts received from the server, each drawn for 68 ticks. */
final class MagicalGirlsBurstClient {
    /**
     * Key under which extract hands its per-frame draw list to submit.
     */
    private static final ContextKey<List<Draw>> FRAME =
            new ContextKey<>(NihilRenderResources.id("magical_girls_bursts"));
    private static final Map<UUID, MagicalGirlsNetwork.Burst> BURSTS = new HashMap<>();
    private static ClientLevel level;

    static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent e) -> e.register(MagicalGirlsNetwork.Burst.TYPE,
                (packet, context) -> {
            ClientLevel current = Minecraft.getInstance().level;
            // A level change seen here, before the tick listener has caught up, still drops bursts
            // from the old world.
            if (current != level) { BURSTS.clear(); level = current; }
            // putIfAbsent keeps the first packet for a repeated id, so a duplicate does not
            // restart its timing.
            if (current != null) BURSTS.putIfAbsent(packet.id(), packet);
        }));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> { BURSTS.clear(); level = null; });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            ClientLevel current = Minecraft.getInstance().level;
            if (current != level) { BURSTS.clear(); level = current; }
            // Expires a burst once more than BURST_TICKS game ticks have passed since its stamp. A
            // burst at exactly BURST_TICKS is kept for one more tick, and extract's own window
            // hides it.
            if (current != null) BURSTS.values().removeIf(b -> current.getGameTime() - b.tick() > MagicalGirlsWillPlayback.BURST_TICKS);
        });
        NeoForge.EVENT_BUS.addListener(MagicalGirlsBurstClient::extract);
        NeoForge.EVENT_BUS.addListener(MagicalGirlsBurstClient::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent e) {
        ArrayList<Draw> draws = new ArrayList<>();
        // Adds the partial tick so the effect animates smoothly between game ticks.
        double tick = (double) e.getLevel().getGameTime()
                + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // When the render level is not the recorded one, an empty list is still stored, so submit
        // has nothing left over to draw.
        if (e.getLevel() == level) {
            for (MagicalGirlsNetwork.Burst burst : BURSTS.values()) {
                // Converts ticks to seconds at 0.05 s per tick. Example: 30.5 ticks after the
                // stamp gives 1.525 s.
                double seconds = (tick - burst.tick()) * 0.05;
                // Skips bursts stamped in the future and any past the effect window that tick
                // cleanup has not removed yet.
                if (seconds < 0 || seconds >= MagicalGirlsWillPlayback.BURST_TICKS * 0.05) continue;
                NihilRenderResources.Draw effect = NihilVisuals.mechanism("burst", seconds);
                if (effect != null) draws.add(new Draw(burst, effect));
            }
        }
        e.getRenderState().setRenderData(FRAME, List.copyOf(draws));
    }

    private static void submit(SubmitCustomGeometryEvent e) {
        List<Draw> draws = e.getLevelRenderState().getRenderData(FRAME);
        // Null when extract stored nothing for this render state.
        if (draws == null) return;
        for (Draw draw : draws) {
            // Positions are made camera-relative because the pose stack is centred on the camera.
            Vec3 delta = draw.event.position().subtract(e.getLevelRenderState().cameraRenderState.pos);
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            pose.translate(delta.x, delta.y, delta.z);
            pose.mulPose(Axis.YP.rotationDegrees(-draw.event.yaw()));
            // Full-bright packed light.
            NihilRenderResources.submit(draw.effect, pose, e.getSubmitNodeCollector(),
                    15728880,
                    OverlayTexture.NO_OVERLAY);
            // Popped per draw so one burst's translation and yaw do not carry into the next.
            pose.popPose();
        }
    }

    private record Draw(MagicalGirlsNetwork.Burst event, NihilRenderResources.Draw effect) {}

    private MagicalGirlsBurstClient() {}
}
