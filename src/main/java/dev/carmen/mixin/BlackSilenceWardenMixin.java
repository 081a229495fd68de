/*
 * Applies the same suppression to the warden's separate canTargetEntity check. That check takes
 * any Entity rather than only living ones, so a suppressed target is refused there too.
 */
package dev.carmen.mixin;

import dev.carmen.combat.BlackSilenceCombat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Warden.class)
abstract class BlackSilenceWardenMixin {
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void carmen$maskAnger(Entity target, CallbackInfoReturnable<Boolean> callback) {
        if (BlackSilenceCombat.suppresses((Warden) (Object) this, target)) {
            // Returning false at HEAD means none of the warden's own target rules are consulted.
            callback.setReturnValue(false);
        }
    }
}
