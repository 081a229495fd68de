// Stand-in for Minecraft's Heightmap: per column of a chunk, one above the highest block of a kind.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(heights, chunk.getMinY());
    }

    public int getFirstAvailable(int x, int z) {
        return heights[x + z * 16];
    }

    /** Records a block change in column (x, z); true when the column's height moved. */
    public boolean update(int x, int y, int z, BlockState state) {
        int index = x + z * 16;
        int height = heights[index];
        if (type.isOpaque.test(state)) {
            if (y + 1 <= height) return false;
            heights[index] = y + 1;
            return true;
        }
        if (y + 1 != height) return false;
        int below = y - 1;
        while (below >= chunk.getMinY() && !type.isOpaque.test(chunk.getBlockState(new BlockPos(x, below, z)))) below--;
        heights[index] = below + 1;
        return true;
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        /**
         * Leaves count here just as for MOTION_BLOCKING, unlike Minecraft, whose
         * MOTION_BLOCKING_NO_LEAVES leaves leaf blocks out.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state) || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.getCollisionShape(null, BlockPos.ZERO).isEmpty();
        }
    }
}
