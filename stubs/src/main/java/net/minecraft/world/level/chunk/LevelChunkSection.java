// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one chunk section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets one cell (coordinates within the section) and returns what was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        BlockState previous = getBlockState(x, y, z);
        states[index] = state;
        if (!previous.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
