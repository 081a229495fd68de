/*
 * Suppresses a player's fall damage while OldBoysSlamFall.immune reports true.
 */
package dev.carmen.mixin;

import dev.carmen.combat.OldBoysSlamFall;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class OldBoysSlamFallDamageMixin {
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void carmen$onlyThisLanding(double fallDistance, float damageMultiplier, DamageSource damageSource, CallbackInfoReturnable<Boolean> callback) {
        if (OldBoysSlamFall.immune((Player) (Object) this)) {
            // The body of causeFallDamage is skipped entirely, and the call reports that no damage
            // was taken.
            callback.setReturnValue(false);
        }
    }
}
