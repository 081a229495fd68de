/*
 * Adds the boss return fade and the fiery invitation scene to the GUI render state once per GUI
 * extraction, each through its own renderFinal call.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.BossReturnFadeClient;
import dev.carmen.client.FieryInvitationSceneClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.GameRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Appends the full-screen overlays after the GUI render state has been fully extracted.
@Mixin(GameRenderer.class)
abstract class BossReturnFadeGuiMixin {
    @Shadow @Final private GameRenderState gameRenderState;

    @Inject(method = "extractGui(Lnet/minecraft/client/DeltaTracker;ZZ)V", at = @At("TAIL"))
    private void carmen$returnFade(DeltaTracker deltaTracker, boolean shouldRenderLevel, boolean resourcesLoaded, CallbackInfo ci) {
        // Runs on every extraction regardless of shouldRenderLevel or resourcesLoaded, so each
        // renderFinal must decide for itself whether to draw anything.
        BossReturnFadeClient.renderFinal(gameRenderState.guiRenderState);
        // The invitation scene is submitted after the fade, so swapping these two calls changes
        // which overlay is added last.
        FieryInvitationSceneClient.renderFinal(gameRenderState.guiRenderState);
    }
}
