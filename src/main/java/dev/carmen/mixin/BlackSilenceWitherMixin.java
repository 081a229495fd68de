/*
 * Lets the wither accept the silence effect and any effect BossDebuffSupport accepts. Those
 * effects are routed straight to the Monster-side implementation of addEffect instead of the
 * wither's own, and all other effects fall through to the wither's normal handling.
 */
package dev.carmen.mixin;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WitherBoss.class)
abstract class BlackSilenceWitherMixin extends Monster {
    protected BlackSilenceWitherMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Inject(method = "addEffect", at = @At("HEAD"), cancellable = true)
    private void carmen$allowSilence(
            MobEffectInstance effect,
            Entity source,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (effect.is(ModEffects.SILENCE) || BossDebuffSupport.isSupported(effect)) {
            // super here resolves through Monster, the class this mixin extends, so the call
            // bypasses the override in WitherBoss. Its boolean result becomes the value addEffect
            // returns.
            callback.setReturnValue(super.addEffect(effect, source));
        }
    }
}
