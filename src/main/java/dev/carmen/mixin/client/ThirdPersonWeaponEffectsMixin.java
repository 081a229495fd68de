/*
 * Wraps the held item submission in ItemInHandLayer.submitArmWithItem to add weapon effects in
 * third person. Any holder that is not an avatar is passed straight through. For avatars,
 * MimicryFormRenderer first gets the chance to draw in place of the item. After that,
 * MuzzleFlashRenderer, MookChargeRenderer, LongShengJiuZiChargeRenderer, YangSwordSmoke and
 * FuriosoMist each submit, in that order, using the pose stack that positioned the item.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.FuriosoMist;
import dev.carmen.client.LongShengJiuZiChargeRenderer;
import dev.carmen.client.MimicryFormRenderer;
import dev.carmen.client.YangSwordSmoke;
import dev.carmen.client.mook.MookChargeRenderer;
import dev.carmen.client.muzzle.MuzzleFlashRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// The third-person counterpart of the first-person weapon effects, drawn at the held item's pose.
@Mixin(ItemInHandLayer.class)
abstract class ThirdPersonWeaponEffectsMixin {
    @WrapOperation(
        method = "submitArmWithItem",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"
        )
    )
    private void carmen$weaponEffects(
        ItemStackRenderState item,
        PoseStack pose,
        SubmitNodeCollector collector,
        int light,
        int overlay,
        int outlineColor,
        Operation<Void> original,
        @Local(argsOnly = true) HumanoidRenderState state,
        @Local(argsOnly = true) ItemStack stack,
        @Local(argsOnly = true) HumanoidArm arm
    ) {
        // Only player-shaped entities carry the effects; every other holder draws its item as usual.
        if (!(state instanceof AvatarRenderState avatar)) {
            original.call(item, pose, collector, light, overlay, outlineColor);
            return;
        }
        // As in first person, a drawn Mimicry form replaces the main-hand item, and the other
        // effects are drawn over whatever was drawn.
        if (!MimicryFormRenderer.thirdPerson(avatar, arm, pose, collector, light, overlay)) {
            // A false answer means nothing took the item's place, so the vanilla item is drawn.
            original.call(item, pose, collector, light, overlay, outlineColor);
        }
        // These run after the item and share its pose, so each effect is placed relative to the
        // held item for that arm.
        MuzzleFlashRenderer.thirdPerson(avatar, arm, pose, collector);
        MookChargeRenderer.thirdPerson(avatar, arm, pose, collector);
        // Only this renderer is handed the held stack; the others work from the avatar and the
        // arm.
        LongShengJiuZiChargeRenderer.thirdPerson(avatar, stack, arm, pose, collector);
        YangSwordSmoke.thirdPerson(avatar, arm, pose, collector);
        FuriosoMist.thirdPerson(avatar, arm, pose, collector);
    }
}
