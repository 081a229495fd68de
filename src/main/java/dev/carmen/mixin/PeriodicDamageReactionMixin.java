/*
 * Keeps bleeding and burning damage from behaving like a hit. For those two damage types
 * hurtServer still deals damage, but its writes to the hurt timers, the invulnerability window and
 * the last-hurt amount are skipped. No damage event or hurt sound goes out for them either. All
 * four hooks share carmen$quiet, so a damage type added there is silenced everywhere at once.
 */
package dev.carmen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.FerventEmotions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
abstract class PeriodicDamageReactionMixin {
    /**
     * True only for the two periodic damage types, which are the only ones that skip the wrapped
     * steps below.
     */
    private static boolean carmen$quiet(DamageSource damageSource) {
        return damageSource.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)
                || damageSource.is(FerventEmotions.BURNING_DAMAGE);
    }

    @WrapOperation(
            method = "hurtServer",
            at = {
                    @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;hurtTime:I", opcode = Opcodes.PUTFIELD),
                    @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;hurtDuration:I", opcode = Opcodes.PUTFIELD),
                    @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;invulnerableTime:I", opcode = Opcodes.PUTFIELD)
            }
    )
    private void carmen$preserveHitTimers(LivingEntity entity, int value, Operation<Void> original, ServerLevel level, DamageSource damageSource, float amount) {
        // Without this, a bleed tick would open the invulnerability window, and a real hit landing
        // inside that window would be reduced or ignored.
        if (!carmen$quiet(damageSource)) {
            original.call(entity, value);
        }
    }

    @WrapOperation(
            method = "hurtServer",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;lastHurt:F", opcode = Opcodes.PUTFIELD)
    )
    private void carmen$preservePreviousHit(LivingEntity entity, float value, Operation<Void> original, ServerLevel level, DamageSource damageSource, float amount) {
        // lastHurt is the threshold that later hits inside the window are measured against. For
        // example, a 1-point bleed tick would normally set it to 1 and start a window, so a
        // 6-point hit soon after would deal only 5. With both writes skipped, that hit deals the
        // full 6.
        if (!carmen$quiet(damageSource)) {
            original.call(entity, value);
        }
    }

    @WrapOperation(
            method = "hurtServer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;broadcastDamageEvent(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;)V")
    )
    private void carmen$noBloodHitAnimation(ServerLevel level, Entity entity, DamageSource damageSource, Operation<Void> original) {
        // The damage event drives the client-side hurt animation, so periodic ticks stay visually
        // quiet.
        if (!carmen$quiet(damageSource)) {
            original.call(level, entity, damageSource);
        }
    }

    @WrapOperation(
            method = "hurtServer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;playHurtSound(Lnet/minecraft/world/damagesource/DamageSource;)V")
    )
    private void carmen$noBloodHitSound(LivingEntity entity, DamageSource damageSource, Operation<Void> original) {
        // Likewise, no hurt sound plays for these damage types.
        if (!carmen$quiet(damageSource)) {
            original.call(entity, damageSource);
        }
    }
}
