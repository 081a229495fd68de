/*
 * Routes knockback through HostileKnockback at three levels. The knockback call inside hurtServer
 * goes to damageKnockback together with the damage source. Every knockback invocation is wrapped
 * by invocation, and the final setDeltaMovement inside knockback passes through velocity. A
 * damage-driven knockback meets all three in that order, provided damageKnockback runs its
 * callback.
 */
package dev.carmen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.carmen.combat.HostileKnockback;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
abstract class HostileKnockbackMixin {
    @WrapOperation(
            method = "hurtServer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;knockback(DDD)V")
    )
    private void carmen$damageKnockback(
            LivingEntity entity,
            double strength,
            double x,
            double z,
            Operation<Void> original,
            ServerLevel level,
            DamageSource damageSource,
            float amount
    ) {
        // The callback replays the original call with its captured strength and direction.
        // damageKnockback can decide whether the knockback happens and what surrounds it, but it
        // cannot change those values.
        HostileKnockback.damageKnockback(
                entity,
                damageSource,
                () -> original.call(entity, strength, x, z)
        );
    }

    @WrapMethod(method = "knockback")
    private void carmen$knockbackInvocation(
            double strength,
            double x,
            double z,
            Operation<Void> original
    ) {
        // Because the whole method is wrapped, this covers knockback from every caller, not only
        // from damage.
        HostileKnockback.invocation((LivingEntity) (Object) this, () -> original.call(strength, x, z));
    }

    @WrapOperation(
            method = "knockback",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setDeltaMovement(DDD)V")
    )
    private void carmen$horizontalImpulse(
            LivingEntity entity,
            double x,
            double y,
            double z,
            Operation<Void> original
    ) {
        // The vector vanilla computed for the new velocity is replaced by whatever velocity
        // returns, all three components included.
        Vec3 movement = HostileKnockback.velocity(
                entity,
                new Vec3(x, y, z)
        );
        original.call(entity, movement.x, movement.y, movement.z);
    }
}
