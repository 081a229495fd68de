/*
 * Hooks humanoid model posing. While HumanoidActions marks the render state active, the vanilla
 * attack swing pose is skipped. After every setupAnim the model is passed in turn to
 * HumanoidActions, SegmentedAvatar and WigSkinClip so each can adjust the pose.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.HumanoidActions;
import dev.carmen.client.SegmentedAvatar;
import dev.carmen.client.WigSkinClip;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
abstract class HumanoidGripMixin {
    @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
    private void carmen$replaceSweep(HumanoidRenderState state, CallbackInfo ci) {
        if (HumanoidActions.active(state)) ci.cancel();
    }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void carmen$restingGrip(HumanoidRenderState state, CallbackInfo ci) {
        // Running at the tail lets these calls override the finished vanilla pose, and each later
        // call sees what the earlier ones changed.
        HumanoidActions.restingGrip((HumanoidModel<?>)(Object)this, state);
        SegmentedAvatar.setup((HumanoidModel<?>)(Object)this, state);
        WigSkinClip.setup((HumanoidModel<?>)(Object)this, state);
    }
}
