/*
 * On the client only, zeroes the player's movement input for a travel call whenever
 * prepareMovement, given the current game time, returns true, so key input does not add to that
 * tick's motion.
 */
package dev.carmen.mixin;

import dev.carmen.combat.AllasCharge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
abstract class AllasChargeTravelMixin {
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 carmen$chargeMotion(Vec3 input) {
        Player player = (Player) (Object) this;
        // Server-side travel keeps its input untouched, and prepareMovement is never called there.
        if (!player.level().isClientSide()) return input;
        return AllasCharge.prepareMovement(player, player.level().getGameTime()) ? Vec3.ZERO : input;
    }
}
