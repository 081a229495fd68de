// Stand-in for Minecraft's BaseFireBlock: fire, which needs a solid block beneath it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties) {
        super(properties.noCollision());
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    /** Fire survives on a block whose collision reaches the top of its cell. */
    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).getCollisionShape(level, below).toAabbs().stream()
                .anyMatch(box -> box.maxY >= 1.0D);
    }
}
