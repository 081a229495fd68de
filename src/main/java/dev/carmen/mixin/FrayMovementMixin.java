/*
 * Changes player travel while IntoTheFray is in play: a dash freezes the player for that travel
 * call, and the active state discards movement input.
 */
package dev.carmen.mixin;

import dev.carmen.combat.IntoTheFray;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class FrayMovementMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void carmen$frayFlight(Vec3 input, CallbackInfo callback) {
        Player player = (Player) (Object) this;
        // Cancelling skips the whole travel step, including the move it would perform. Velocity is
        // cleared so that nothing carries into the next tick.
        if (IntoTheFray.dashing(player)) {
            player.setDeltaMovement(Vec3.ZERO);
            callback.cancel();
        }
    }

    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 carmen$frayInput(Vec3 input) {
        Player player = (Player) (Object) this;
        if (!IntoTheFray.active(player)) return input;
        // During selection, horizontal velocity is cleared but vertical velocity is kept, so the
        // player still rises or falls while input is ignored.
        if (IntoTheFray.selecting(player)) {
            player.setDeltaMovement(0.0D, player.getDeltaMovement().y, 0.0D);
        }
        return Vec3.ZERO;
    }
}
