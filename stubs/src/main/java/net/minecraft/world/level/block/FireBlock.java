// Stand-in for Minecraft's FireBlock: the ordinary fire block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Its tick does nothing, so fire never spreads, ages or burns out, unlike the game's.
 */
public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }
}
