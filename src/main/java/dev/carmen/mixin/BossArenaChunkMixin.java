/*
 * Blocks chunk-level block writes that BossArenaProtection rejects for the chunk's level, position
 * and new state. Protected arena blocks therefore cannot be changed by any path through
 * LevelChunk.setBlockState.
 */
package dev.carmen.mixin;

import dev.carmen.boss.BossArenaProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class BossArenaChunkMixin {
    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void carmen$protectArenaColumn(
            BlockPos pos,
            BlockState state,
            int flags,
            CallbackInfoReturnable<BlockState> callback
    ) {
        if (BossArenaProtection.protectsWrite(((LevelChunk) (Object) this).getLevel(), pos, state)) {
            // Returning null is the same result setBlockState gives when nothing changed, so
            // callers such as Level.setBlock treat the write as not having happened.
            callback.setReturnValue(null);
        }
    }
}
