/*
 * Draws a golden charge effect on each player during a charged punch. Each frame, extract builds
 * draws from every player's ability timing and adds each position to a per-player history. It
 * stores the finished list in the level render state. submit then reads that list back and renders
 * each draw relative to the camera, turned by the player's locked yaw. A history is dropped as
 * soon as its player has no ability.
 */
package dev.carmen.client;

import com.mojang.math.Axis;

import dev.carmen.core.model.NihilAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NihilPlayerEffects {
    private record Draw(NihilRenderResources.Draw draw, Vec3 position, float yaw) {}

    /**
     * Weak keys let players that are no longer referenced elsewhere drop out without an explicit
     * removal.
     */
    private static final Map<Player, NihilVisuals.History> HISTORIES = new WeakHashMap<>();
    private static final ContextKey<List<Draw>> FRAME = new ContextKey<>(NihilRenderResources.id("nihil_player_effects"));

    private NihilPlayerEffects() {}

    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(NihilPlayerEffects::extract);
        NeoForge.EVENT_BUS.addListener(NihilPlayerEffects::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        var result = new ArrayList<Draw>();
        var minecraft = Minecraft.getInstance();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double tick = (double) event.getLevel().getGameTime() + partial;
        for (var player : event.getLevel().players()) {
            var ability = NihilHappinessClient.ability(player);
            // Dropping the history here means the next punch starts with an empty trail.
            if (ability == null) { HISTORIES.remove(player); continue; }
            // Elapsed seconds since the punch started, in partial ticks × 0.05.
            double time = (tick - ability.startTick()) * 0.05;
            var appearance = NihilRenderResources.get("greed_charged_punch");
            var effect = NihilRenderResources.draw("greed_golden_charge", time, 1);
            // Missing resources skip the player for this frame without creating a history.
            if (appearance == null || effect == null) continue;
            var body = new NihilRenderResources.Draw(appearance, NihilAssets.sample(appearance.model(), time), List.of(), 1, null, null);
            var history = HISTORIES.computeIfAbsent(player, ignored -> new NihilVisuals.History());
            var position = player.getPosition(partial);
            history.add(time, ability.startTick(), position, ability.lockedYaw());
            var draw = NihilVisuals.playerEffects(effect, body, history, player.getMainArm() == HumanoidArm.LEFT);
            if (draw != null) result.add(new Draw(draw, position, ability.lockedYaw()));
        }
        // An immutable copy is stored, so submit renders a fixed snapshot of this frame.
        event.getRenderState().setRenderData(FRAME, List.copyOf(result));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        var draws = event.getLevelRenderState().getRenderData(FRAME);
        // Null when extract stored nothing for this render state.
        if (draws == null) return;
        var camera = event.getLevelRenderState().cameraRenderState.pos;
        for (var draw : draws) {
            // Positions are made camera-relative because the pose stack is rendered with the
            // camera at the origin.
            var offset = draw.position.subtract(camera);
            var pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(offset.x, offset.y, offset.z);
            // Turns the effect about +Y by the negated locked yaw so it faces the punch direction.
            pose.mulPose(Axis.YP.rotationDegrees(-draw.yaw));
            // full-bright packed light
            NihilRenderResources.submit(draw.draw, pose, event.getSubmitNodeCollector(), 15728880, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }
}
