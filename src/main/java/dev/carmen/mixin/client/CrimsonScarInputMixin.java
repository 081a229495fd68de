/*
 * Filters raw key events before any KeyMapping updates, asking CrimsonScarClient.blocked about
 * each key.
 */
package dev.carmen.mixin.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.client.CrimsonScarClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Drops presses and clicks of keys that CrimsonScarClient currently blocks.
@Mixin(KeyMapping.class)
abstract class CrimsonScarInputMixin {
    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void carmen$formKeys(InputConstants.Key key, boolean down, CallbackInfo callback) {
        // Only presses are dropped; releases of a blocked key still pass, so a key held when
        // blocking starts is not left stuck down.
        if (down && CrimsonScarClient.blocked(key)) callback.cancel();
    }

    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void carmen$formClicks(InputConstants.Key key, CallbackInfo callback) {
        // A click has no release phase, so every click on a blocked key is discarded.
        if (CrimsonScarClient.blocked(key)) callback.cancel();
    }
}
