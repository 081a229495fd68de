/*
 * Keeps fire from acting inside protected arena levels. A fire tick there removes the fire block
 * instead of running, and the burn-out check that can burn away or ignite the block on a face is
 * skipped. Outside protected levels, vanilla fire behaviour runs unchanged.
 */
package dev.carmen.mixin;

import dev.carmen.boss.BossArenaProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireBlock.class)
public abstract class BossArenaFireMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void carmen$extinguishArenaFire(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            RandomSource random,
            CallbackInfo callback
    ) {
        if (!BossArenaProtection.protectedLevel(level)) {
            return;
        }

        // Removing the fire before cancelling means it neither spreads nor ages. The false
        // argument is removeBlock's isMoving flag.
        level.removeBlock(pos, false);
        callback.cancel();
    }

    @Inject(method = "checkBurnOut", at = @At("HEAD"), cancellable = true)
    private void carmen$preventArenaBurning(
            Level level,
            BlockPos pos,
            int chance,
            RandomSource random,
            int age,
            Direction face,
            CallbackInfo callback
    ) {
        // checkBurnOut is the step that may replace or set fire to the neighbouring block, so
        // cancelling it leaves that block intact even if fire exists there.
        if (BossArenaProtection.protectedLevel(level)) {
            callback.cancel();
        }
    }
}
