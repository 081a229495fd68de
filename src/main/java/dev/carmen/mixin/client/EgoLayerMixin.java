/*
 * Wraps each render layer submission inside LivingEntityRenderer.submit so that EgoRenderer can
 * veto single layers on every entity draw. For each layer call, the entity's render state and the
 * layer go to EgoRenderer.allowLayer. When it answers true, the original submit runs with the same
 * arguments; otherwise nothing is submitted for that layer.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.EgoRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntityRenderer.class)
abstract class EgoLayerMixin {
    /**
     * The layer receives the same state object that the outer submit was given, typed there as
     * LivingEntityRenderState, which is why the cast at the veto call holds.
     */
    @WrapOperation(
        method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/EntityRenderState;FF)V"
        )
    )
    private void carmen$formLayers(
        RenderLayer<?, ?> layer,
        PoseStack pose,
        SubmitNodeCollector collector,
        int light,
        EntityRenderState state,
        float yRot,
        float xRot,
        Operation<Void> original
    ) {
        // A layer EgoRenderer refuses is skipped for this draw only; the renderer keeps it.
        if (EgoRenderer.allowLayer((LivingEntityRenderState) state, layer)) {
            // Arguments are forwarded untouched, so the pose, light and rotations match what the
            // layer would have received without the wrap.
            original.call(layer, pose, collector, light, state, yRot, xRot);
        }
    }
}
