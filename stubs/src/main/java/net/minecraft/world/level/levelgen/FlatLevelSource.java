// Stand-in for Minecraft's FlatLevelSource: a generator that stacks fixed layers from the bottom.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * Stacks its layers from the chunk's bottom across every column.
 */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        this(new FixedBiomeSource(settings.getBiome()), settings);
    }

    protected FlatLevelSource(BiomeSource biomes, FlatLevelGeneratorSettings settings) {
        super(biomes);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        // Throws, so this generator cannot be encoded; Minecraft's has a codec.
        throw new UnsupportedOperationException("Flat generators are not written to data here");
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk) {
        List<BlockState> layers = settings.getLayers();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.size(); i++) {
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                chunk.setBlockState(pos.set(x, chunk.getMinY() + i, z), layers.get(i));
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk) {}
    @Override public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    @Override public void spawnOriginalMobs(WorldGenRegion level) {}
    @Override public int getGenDepth() { return 384; }
    @Override public int getSeaLevel() { return -63; }
    @Override public int getMinY() { return 0; }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Counts every layer, air included, for any heightmap type; Minecraft stops at the top
        // layer that type sees, so [stone, air] gives minY + 2 here, minY + 1 there.
        return level.getMinY() + settings.getLayers().size();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < settings.getLayers().size() && i < column.length; i++) column[i] = settings.getLayers().get(i);
        return new NoiseColumn(level.getMinY(), column);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState random, BlockPos pos) {
    }
}
