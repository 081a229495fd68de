/*
 * Makes a living entity's canAttack return false for any attacker and target pair that
 * BlackSilenceCombat.suppresses flags. Otherwise the vanilla check decides.
 */
package dev.carmen.mixin;

import dev.carmen.combat.BlackSilenceCombat;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class BlackSilenceTargetMixin {
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void carmen$maskTarget(LivingEntity target, CallbackInfoReturnable<Boolean> callback) {
        if (BlackSilenceCombat.suppresses((LivingEntity) (Object) this, target)) {
            // Returning false at HEAD skips vanilla's own target checks for this pair.
            callback.setReturnValue(false);
        }
    }
}
