/*
 * Renders a NihilStatueEntity as the static statue clip for its girl kind, named by actorKey plus
 * "_statue". extractRenderState interpolates the yaw and builds the draw at time 0 with full
 * alpha. submit rotates by the negated yaw and passes the draw to NihilRenderResources.submit,
 * which draws nothing when the clip is not loaded.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.NihilStatueEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/** Renders the static statue clip matching the statue's girl kind. */
public final class NihilStatueRenderer extends EntityRenderer<NihilStatueEntity, NihilStatueRenderer.State> {
    public static final class State extends EntityRenderState {
        /**
         * draw is null when the statue clip is missing or no reload has applied yet.
         */
        NihilRenderResources.Draw draw; float yaw;
    }
    public NihilStatueRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public State createRenderState() { return new State(); }
    @Override protected boolean shouldShowName(NihilStatueEntity entity, double distance) { return false; }
    @Override public void extractRenderState(NihilStatueEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        state.draw = NihilRenderResources.draw(
                NihilActorRenderer.actorKey(entity.girlKind()) + "_statue", 0D, 1F);
    }
    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                                 CameraRenderState camera) {
        if (!state.isInvisible) {
            pose.pushPose();
            // The yaw is negated so that the model turns the same way as the entity's rotation.
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            NihilRenderResources.submit(state.draw, pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Runs after the pose is popped, so the base renderer's extras are not rotated by the
        // statue yaw.
        super.submit(state, pose, collector, camera);
    }
}
