/*
 * Gives boss combat and Durandal parrying a chance to intercept projectile impacts. Through
 * ParryProjectileAccess it also offers a way to reset a projectile's owner-clearance state.
 */
package dev.carmen.mixin;

import dev.carmen.boss.BossCombatEvents;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.ParryProjectileAccess;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
abstract class ProjectileParryMixin implements ParryProjectileAccess {
    @Shadow
    private boolean leftOwner;

    @Shadow
    private boolean leftOwnerChecked;

    @Override
    public void carmen$resetParryOwner() {
        // Clearing both flags makes the projectile treat itself as not yet clear of its owner and
        // check that again. Vanilla uses this check to stop a projectile from hitting its owner
        // right after launch.
        this.leftOwner = false;
        this.leftOwnerChecked = false;
    }

    @Inject(method = "hitTargetOrDeflectSelf", at = @At("HEAD"), cancellable = true)
    private void carmen$skipDeflectedContact(HitResult hitResult, CallbackInfoReturnable<ProjectileDeflection> callback) {
        // BossCombatEvents is asked first, and Durandal only when it declines. A true from either
        // one skips the normal hit and reports an aim deflection.
        if (BossCombatEvents.interceptImpact((Projectile) (Object) this, hitResult)
                || DurandalParry.interceptImpact((Projectile) (Object) this, hitResult)) {
            callback.setReturnValue(ProjectileDeflection.AIM_DEFLECT);
        }
    }
}
