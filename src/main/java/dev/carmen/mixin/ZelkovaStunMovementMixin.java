/*
 * Rewrites the movement vector passed into each entity's move call, letting
 * ZelkovaStatusEffects.movement reshape it for living entities before any motion is applied.
 */
package dev.carmen.mixin;

import dev.carmen.combat.ZelkovaStatusEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
abstract class ZelkovaStunMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 carmen$stunMovement(Vec3 movement) {
        // The cast through Object lets the mixin test its own target type; non-living entities
        // keep their vector unchanged.
        return (Object)this instanceof LivingEntity living
                ? ZelkovaStatusEffects.movement(living, movement)
                : movement;
    }
}
