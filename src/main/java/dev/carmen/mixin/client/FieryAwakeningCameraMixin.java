/*
 * Adjusts the first-person camera during the fiery awakening scene, but only when the local player
 * is the camera entity and FieryAwakeningCamera reports the scene active. One hook lowers the eye
 * while the camera is aligned with its entity. The other edits the extracted render state so that
 * only the scene's own motion is shown.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.FieryAwakeningCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class FieryAwakeningCameraMixin {
    @Shadow private Vec3 position;
    @Shadow protected abstract void setPosition(Vec3 pos);

    // Lowers the eye position while the awakening scene is active.
    @Inject(
        method = "alignWithEntity",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/Camera;detached:Z", opcode = Opcodes.PUTFIELD)
    )
    private void carmen$kneelingEye(float partialTicks, CallbackInfo callback) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getCameraEntity() == mc.player && FieryAwakeningCamera.active(mc.player)) {
            // Only the y coordinate changes, e.g. a cameraDrop of 0.5 moves an eye at y 65.62 down
            // to 65.12.
            setPosition(position.subtract(0.0, FieryAwakeningCamera.cameraDrop(), 0.0));
        }
    }

    // Suppresses hurt flinch and view bobbing during the scene.
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void carmen$authoredMotionOnly(CameraRenderState state, float partialTicks, CallbackInfo callback) {
        Minecraft mc = Minecraft.getInstance();
        // The camera entity check leaves the render state untouched while spectating another
        // entity.
        if (mc.getCameraEntity() == mc.player && FieryAwakeningCamera.active(mc.player)) {
            state.entityRenderState.preventFlinch = true;
            state.entityRenderState.bob = 0F;
        }
    }
}
