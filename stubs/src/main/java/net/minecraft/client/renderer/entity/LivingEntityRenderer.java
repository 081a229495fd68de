// Stand-in for Minecraft's LivingEntityRenderer: a model renderer with layers; submitting poses the model and runs the layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    /**
     * The shadow radius is dropped in this stub, while the game keeps it for the entity's shadow.
     */
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = Mth.wrapDegrees(entity.getYHeadRot() - state.bodyRot);
        state.xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.scale = entity.getScale();
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        itemModelResolver.updateForLiving(state.headItem, entity.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD),
                net.minecraft.world.item.ItemDisplayContext.HEAD, entity);
    }

    /** Turns and scales the pose, poses the model, submits it under its render type, then runs each layer. */
    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Only the body turn is applied here, while the game also tilts dying entities and turns
        // sleeping ones.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        scale(state, pose);
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        RenderType type = getRenderType(state, !state.isInvisible, false, state.outlineColor != 0);
        if (type != null) {
            int overlay = OverlayTexture.pack(0, OverlayTexture.v(state.hasRedOverlay));
            collector.submitCustomGeometry(pose, type, (matrix, buffer) -> {
                PoseStack drawn = new PoseStack();
                drawn.last().pose().set(matrix.pose());
                drawn.last().normal().set(matrix.normal());
                model.renderToBuffer(drawn, buffer, state.lightCoords, overlay, -1);
            });
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }

    /**
     * The translucent and glowing flags are ignored here, so a hidden body gives null, while the
     * game gives a translucent or outline type.
     */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? model.renderType(getTextureLocation(state)) : null;
    }

    protected void scale(S state, PoseStack pose) {
    }
}
