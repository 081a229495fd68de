/*
 * Moves the camera by a vector that LongShengJiuZiCamera computes from the aligned position and
 * the partial tick.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.LongShengJiuZiCamera;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Shifts the camera by the jump offset after it has been aligned with its entity.
@Mixin(Camera.class)
abstract class LongShengJiuZiCameraMixin {
    @Shadow private Vec3 position;
    @Shadow protected abstract void setPosition(Vec3 pos);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void carmen$guandaoJump(float partialTicks, CallbackInfo callback) {
        Vec3 offset = LongShengJiuZiCamera.offset(position, partialTicks);
        // A zero offset leaves the position alone; otherwise it is added on all axes, e.g. (0,
        // 1.5, 0) raises an eye at y 70 to 71.5.
        if (offset.lengthSqr() > 0) setPosition(position.add(offset));
    }
}
