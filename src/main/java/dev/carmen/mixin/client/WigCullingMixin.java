/*
 * Grows the vanilla culling box of living entities by the distance that
 * WigRenderer.cullingInflation reports, after the vanilla box has been computed.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.WigRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
abstract class WigCullingMixin {
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void carmen$wigCulling(Entity entity, CallbackInfoReturnable<AABB> callback) {
        // A worn wig reaching past the body keeps the entity drawn while only the wig is in view.
        if (!(entity instanceof LivingEntity living)) return;
        // Zero or less leaves the box as it is. inflate grows every side by this distance, so 0.5
        // turns a 0.6-wide box into 1.6.
        double inflation = WigRenderer.cullingInflation(living);
        if (inflation > 0) callback.setReturnValue(callback.getReturnValue().inflate(inflation));
    }
}
