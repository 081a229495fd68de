/*
 * Lets the ender dragon accept the silence effect and any effect BossDebuffSupport accepts. Those
 * effects are routed straight to the Mob implementation of addEffect instead of the dragon's own,
 * and all other effects fall through to the dragon's normal handling.
 */
package dev.carmen.mixin;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderDragon.class)
abstract class BlackSilenceDragonMixin extends Mob {
    protected BlackSilenceDragonMixin(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Inject(method = "addEffect", at = @At("HEAD"), cancellable = true)
    private void carmen$allowSilence(
            MobEffectInstance effect,
            Entity source,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (effect.is(ModEffects.SILENCE) || BossDebuffSupport.isSupported(effect)) {
            // super here resolves to Mob, the class this mixin extends, so the call bypasses the
            // override in EnderDragon. Its boolean result becomes the value addEffect returns.
            callback.setReturnValue(super.addEffect(effect, source));
        }
    }
}
