/*
 * Brackets Player.travel with the dodge logic. beginTravel may replace the movement input vector
 * before vanilla uses it, and endTravel runs when travel returns, so the two calls pair up around
 * each travel of the player.
 */
package dev.carmen.mixin;

import dev.carmen.core.ability.ActiveDodge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class ActiveDodgeTravelMixin {
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 carmen$dodgeInput(Vec3 input) {
        return ActiveDodge.beginTravel((Player) (Object) this, input);
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void carmen$dodgeEnd(Vec3 input, CallbackInfo ci) {
        // Runs at each normal return of travel, after vanilla has applied the input that
        // beginTravel returned.
        ActiveDodge.endTravel((Player) (Object) this);
    }
}
