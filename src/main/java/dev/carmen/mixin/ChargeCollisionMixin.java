/*
 * Exposes Entity's collide method through ChargeCollisionAccess, so charge code can get the
 * collision-adjusted movement vector for an entity.
 */
package dev.carmen.mixin;

import dev.carmen.combat.ChargeCollisionAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
abstract class ChargeCollisionMixin implements ChargeCollisionAccess {
    @Override
    @Invoker("collide")
    public abstract Vec3 carmen$chargeCollision(Vec3 movement);
}
