/*
 * Raises a living entity's step height to at least one block while AllasCharge reports it moving,
 * so the charge can step up full-block ledges.
 */
package dev.carmen.mixin;

import dev.carmen.combat.AllasCharge;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class AllasChargeStepMixin {
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void carmen$chargeStep(CallbackInfoReturnable<Float> callback) {
        if (AllasCharge.isMoving((LivingEntity) (Object) this)) {
            // Math.max keeps any larger step height already in place: 0.6 becomes 1.0, while 1.5
            // stays 1.5.
            callback.setReturnValue(Math.max(1.0F, callback.getReturnValueF()));
        }
    }
}
