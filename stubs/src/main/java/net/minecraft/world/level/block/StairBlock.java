// Stand-in for Minecraft's StairBlock: a lower half slab with a raised half on the facing side.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Has only a facing property, so every stair takes the bottom straight shape; the game's half,
 * corner shape and waterlogged properties are absent.
 */
public class StairBlock extends Block {
    public StairBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape step = switch (state.getValue(HorizontalDirectionalBlock.FACING)) {
            case EAST -> box(8, 8, 0, 16, 16, 16);
            case WEST -> box(0, 8, 0, 8, 16, 16);
            case SOUTH -> box(0, 8, 8, 16, 16, 16);
            default -> box(0, 8, 0, 16, 16, 8);
        };
        return Shapes.or(box(0, 0, 0, 16, 8, 16), step);
    }
}
