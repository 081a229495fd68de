// Stand-in for Minecraft's BlockEntity: extra state kept for one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only the position and state, fixed at creation, with no type, level or saving.
 */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private final BlockState blockState;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
