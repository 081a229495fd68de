// Stand-in for Minecraft's NoiseBasedChunkGenerator, the overworld's: the superflat layers on land, and in ocean biomes the sea over the bottom layer up to sea level.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class NoiseBasedChunkGenerator extends FlatLevelSource {
    private final int seaLevel;

    /** The land's layers, from the level's minimum Y; the sea's surface is level with the land's top. */
    public NoiseBasedChunkGenerator(BiomeSource biomes, FlatLevelGeneratorSettings land, int minY) {
        super(biomes, land);
        seaLevel = minY + land.getLayers().size();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk) {
        super.fillFromNoise(blender, randomState, structures, chunk);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            if (!biomeSource.getNoiseBiome((chunk.getPos().getMinBlockX() + x) >> 2, 0, (chunk.getPos().getMinBlockZ() + z) >> 2,
                    randomState.sampler()).is(Biomes.OCEAN)) continue;
            for (int y = chunk.getMinY() + 1; y < seaLevel; y++) chunk.setBlockState(pos.set(x, y, z), Blocks.WATER.defaultBlockState());
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }
}
