/*
 * Draws each player's benevolence cast effect in two render phases of the same frame. extract runs
 * during level render-state extraction. It turns each player's recorded start tick into elapsed
 * seconds and keeps players who are alive, not spectating and inside the 4-second window. For each
 * of them it stores the effects with the eye position, yaw and pitch under the FRAME key. submit
 * later reads that list and places each effect at the eye position relative to the camera, turned
 * to the player's view, at full brightness. If extraction stored nothing, submit finds null and
 * draws nothing.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BenevolenceRayRenderer {

    private record Draw(List<NihilRenderResources.Draw> effects, Vec3 origin, float yaw, float pitch) {
    }

    /**
     * Key under which extract hands the frame's draw list to submit through the level render
     * state.
     */
    private static final ContextKey<List<Draw>> FRAME =
            new ContextKey<>(NihilRenderResources.id("benevolence_ray"));

    public static void register() {
        NeoForge.EVENT_BUS.addListener(BenevolenceRayRenderer::extract);
        NeoForge.EVENT_BUS.addListener(BenevolenceRayRenderer::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        var result = new ArrayList<Draw>();
        float partial = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        // Adding the partial tick gives a fractional clock, so the effect advances smoothly
        // between game ticks.
        double clock = (double) event.getLevel().getGameTime() + partial;

        for (var player : event.getLevel().players()) {
            long start = player.getData(ModAttachments.BENEVOLENCE_STARTED_AT);
            // ticks to seconds
            double time = (clock - start) * 0.05;
            double duration = 4.0;

            // A negative start tick or a time outside [0, 4) seconds skips the player, as do dead
            // or spectating players.
            if (start < 0L || time < 0.0D || time >= duration
                    || !player.isAlive() || player.isSpectator()) {
                continue;
            }

            var effects = NihilVisuals.playerCast(time, 1.0F, duration);
            if (!effects.isEmpty()) {
                result.add(new Draw(effects, player.getEyePosition(partial),
                        player.getViewYRot(partial), player.getViewXRot(partial)));
            }
        }

        // An immutable copy is stored, so the list read by submit cannot change after extraction.
        event.getRenderState().setRenderData(FRAME, List.copyOf(result));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        var draws = event.getLevelRenderState().getRenderData(FRAME);
        if (draws == null) {
            return;
        }

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (var draw : draws) {
            // Geometry is drawn relative to the camera, so the eye position is shifted by the
            // camera position first.
            Vec3 delta = draw.origin.subtract(camera);
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(delta.x, delta.y, delta.z);
            // The yaw is negated to match the Y-axis rotation direction, and pitch is then applied
            // about the already turned X axis, so this order matters.
            pose.mulPose(Axis.YP.rotationDegrees(-draw.yaw));
            pose.mulPose(Axis.XP.rotationDegrees(draw.pitch));

            for (var effect : draw.effects) {
                // full-bright packed light
                NihilRenderResources.submit(effect, pose, event.getSubmitNodeCollector(),
                        15728880, OverlayTexture.NO_OVERLAY);
            }

            // Popping restores the pose, so the next player's translation does not stack on this
            // one.
            pose.popPose();
        }
    }

    private BenevolenceRayRenderer() {
    }
}
