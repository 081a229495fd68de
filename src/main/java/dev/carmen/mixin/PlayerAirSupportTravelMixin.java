/*
 * Calls PlayerAirSupport.prepareMovement at both ends of every player travel step.
 */
package dev.carmen.mixin;

import dev.carmen.combat.PlayerAirSupport;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class PlayerAirSupportTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"))
    private void carmen$beforeSupportedTravel(Vec3 input, CallbackInfo callback) {
        PlayerAirSupport.prepareMovement((Player) (Object) this);
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void carmen$afterSupportedGravity(Vec3 input, CallbackInfo callback) {
        // The second call sees the state that travel leaves behind, after the tick's movement and
        // gravity have been applied.
        PlayerAirSupport.prepareMovement((Player) (Object) this);
    }
}
