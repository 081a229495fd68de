/*
 * Wraps every model draw in two scopes, with WigSkinClip outermost, SegmentedAvatar inside it and
 * the vanilla renderToBuffer call at the centre. Each drawModel gets the model and a callback for
 * the next layer inward, so it can act around the inner draw.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.SegmentedAvatar;
import dev.carmen.client.WigSkinClip;

import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Model.class)
abstract class SegmentedModelMixin {
    @WrapMethod(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V")
    private void carmen$jointScope(
        PoseStack pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        int color,
        Operation<Void> original
    ) {
        Model<?> model = (Model<?>)(Object)this;
        WigSkinClip.drawModel(
            model,
            () -> SegmentedAvatar.drawModel(
                model,
                () -> original.call(pose, buffer, light, overlay, color)
            )
        );
    }
}
