/*
 * After the local player applies its movement input, clears jumping and both strafe and forward
 * impulses while AllasCharge.isMoving is true, so keys cannot steer or hop during the charge.
 */
package dev.carmen.mixin.client;

import dev.carmen.combat.AllasCharge;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
abstract class AllasChargeInputMixin {
    @Inject(method = "applyInput", at = @At("RETURN"))
    private void carmen$chargeInput(CallbackInfo callback) {
        var player = (LocalPlayer)(Object)this;
        if (AllasCharge.isMoving(player)) {
            player.setJumping(false);
            player.xxa = 0;
            player.zza = 0;
        }
    }
}
