/*
 * Gives NothingThereDisguise the first say over damage to villagers, before vanilla hurtServer
 * runs.
 */
package dev.carmen.mixin;

import dev.carmen.abnormality.NothingThereDisguise;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class NothingThereDisguiseDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void carmen$revealBeforeDamage(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> result) {
        if (!((Object) this instanceof Villager villager)) {
            return;
        }

        // A null answer lets vanilla damage go ahead as usual. Any non-null value cancels
        // hurtServer and becomes its result, so true reports the damage as applied and false
        // reports it as refused.
        Boolean applied = NothingThereDisguise.damage(villager, level, source, amount);
        if (applied != null) {
            result.setReturnValue(applied);
        }
    }
}
