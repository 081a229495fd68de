package dev.carmen.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.SegmentedAvatar;
import dev.carmen.client.WigSkinClip;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
abstract class SegmentedPartMixin {
    @Shadow @Final private List<ModelPart.Cube> cubes;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void carmen$jointCubes(
        PoseStack.Pose pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        int color,
        CallbackInfo ci
    ) {
        ModelPart part = (ModelPart)(Object)this;
        // Each answers true only when it drew the part's cubes itself, which then skips the
        // vanilla cubes. The wig clip (head and hat) is asked first, as it wraps the segments in
        // SegmentedModelMixin; the two never claim the same part.
        if (WigSkinClip.compile(part, cubes, pose, buffer, light, overlay, color)
                || SegmentedAvatar.compile(part, cubes, pose, buffer, light, overlay, color)) ci.cancel();
    }
}
