/*
 * Passes each living entity's fall check through OldBoysSlamFall.checkLanding. That method
 * receives the ground state and a callback that runs vanilla checkFallDamage with its original
 * arguments, and it decides whether and when that callback runs.
 */
package dev.carmen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.carmen.combat.OldBoysSlamFall;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
abstract class OldBoysSlamLandingMixin {
    @WrapMethod(method = "checkFallDamage")
    private void carmen$slamBeforeFallDamage(double movementY, boolean onGround, BlockState state, BlockPos pos, Operation<Void> original) {
        OldBoysSlamFall.checkLanding((LivingEntity) (Object) this, onGround, () -> original.call(movementY, onGround, state, pos));
    }
}
