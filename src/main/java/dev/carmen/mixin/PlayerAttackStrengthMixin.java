/*
 * Lets MeleeResolver override parts of a player's vanilla attack while it is resolving one for
 * that player. A non-null resolving strength silences server-side sounds and also replaces the
 * attack charge. A non-null resolving source replaces the attack's damage source. When both are
 * null, the player behaves as in vanilla.
 */
package dev.carmen.mixin;

import dev.carmen.combat.MeleeResolver;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class PlayerAttackStrengthMixin {
    @Inject(method = "playServerSideSound", at = @At("HEAD"), cancellable = true)
    private void carmen$actionAttackSound(SoundEvent soundEvent, CallbackInfo callback) {
        // This check is keyed on the strength rather than the source, and it cancels every
        // server-side sound the player plays during that time, not only attack sounds.
        if (MeleeResolver.resolvingStrength((Player) (Object) this) != null) {
            callback.cancel();
        }
    }

    @Inject(method = "createAttackSource", at = @At("HEAD"), cancellable = true)
    private void carmen$actionDamageSource(ItemStack weapon, CallbackInfoReturnable<DamageSource> callback) {
        DamageSource resolving = MeleeResolver.resolvingSource((Player) (Object) this);
        if (resolving != null) {
            callback.setReturnValue(resolving);
        }
    }

    @Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
    private void carmen$rangeAttackCharge(float partialTick, CallbackInfoReturnable<Float> callback) {
        Float strength = MeleeResolver.resolvingStrength((Player) (Object) this);
        // The fixed strength replaces the cooldown-based charge, so the attack is scaled as if it
        // were charged to that amount.
        if (strength != null) {
            callback.setReturnValue(strength);
        }
    }
}
