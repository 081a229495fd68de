/*
 * Caps how far the mouse can turn the player's yaw while an Allas charge is moving. The interval
 * passed into turnPlayer is stored first. The yaw argument of the later LocalPlayer.turn call is
 * then passed through AllasChargeLook.limitYawInput with the charge's speed ratio and that
 * interval, while pitch (argument index 1) is left alone.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.AllasChargeLook;
import dev.carmen.combat.AllasCharge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class AllasChargeLookMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * Written at the head of each turnPlayer call and read by the ModifyArg later in the same
     * call, so both injections must stay on that one method.
     */
    @Unique private double carmen$mouseSeconds;

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void carmen$captureMouseInterval(double seconds, CallbackInfo callback) {
        carmen$mouseSeconds = seconds;
    }

    @ModifyArg(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), index = 0)
    private double carmen$limitChargeYaw(double input) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.isPaused() || !AllasCharge.isMoving(player)) return input;
        // Fractional game time as whole ticks plus the partial tick, e.g. tick 1200 a quarter of
        // the way into the next tick gives 1200.25.
        double tick = player.level().getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return AllasChargeLook.limitYawInput(input, AllasCharge.speedRatio(player, tick), carmen$mouseSeconds);
    }
}
