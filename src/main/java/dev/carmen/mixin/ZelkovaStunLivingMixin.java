/*
 * Makes a stunned living entity count as immobile and stops it from jumping. Both checks go
 * through ZelkovaStatusEffects.isStunned.
 */
package dev.carmen.mixin;

import dev.carmen.combat.ZelkovaStatusEffects;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class ZelkovaStunLivingMixin {
    @Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
    private void carmen$stunAi(CallbackInfoReturnable<Boolean> callback) {
        if (ZelkovaStatusEffects.isStunned((LivingEntity) (Object) this)) {
            // Vanilla reads isImmobile to drop an entity's own steering and jump input while still
            // running its physics.
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void carmen$stunJump(CallbackInfo callback) {
        // A separate guard for jumps that are triggered directly rather than gated by the
        // immobility check.
        if (ZelkovaStatusEffects.isStunned((LivingEntity) (Object) this)) callback.cancel();
    }
}
