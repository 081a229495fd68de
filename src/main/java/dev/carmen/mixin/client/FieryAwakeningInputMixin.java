/*
 * Lets two cinematic handlers, FieryAwakeningInput and NihilHappinessClient, claim key events
 * before KeyMapping updates; an event that either handler claims is cancelled.
 */
package dev.carmen.mixin.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.client.FieryAwakeningInput;
import dev.carmen.client.NihilHappinessClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Both handlers see every key state change; neither is short-circuited.
@Mixin(KeyMapping.class)
abstract class FieryAwakeningInputMixin {
    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void carmen$consumeCinematicState(InputConstants.Key key, boolean down, CallbackInfo callback) {
        // Both results are stored before testing, so each handler sees the state change even when
        // the other claims it; joining the two calls with || would skip NihilHappinessClient
        // whenever the fiery handler returns true.
        boolean fiery = FieryAwakeningInput.set(key, down);
        boolean nihil = NihilHappinessClient.set(key, down);
        if (nihil || fiery) callback.cancel();
    }

    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void carmen$consumeCinematicClick(InputConstants.Key key, CallbackInfo callback) {
        // Here the || short-circuits, so when FieryAwakeningInput claims a click,
        // NihilHappinessClient.click is not called.
        if (FieryAwakeningInput.click(key) || NihilHappinessClient.click(key)) callback.cancel();
    }
}
