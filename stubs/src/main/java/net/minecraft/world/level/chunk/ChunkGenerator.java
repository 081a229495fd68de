// Stand-in for Minecraft's ChunkGenerator: fills new chunks and answers column queries for a dimension.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Serialises generators by their registered codec and leaves the dimension work to subclasses; its
 * structure and decoration steps do nothing here.
 */
public abstract class ChunkGenerator {
    /** A generator written as its registered type id plus that type's own fields. */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator input) {
            Identifier type = BuiltInRegistries.CHUNK_GENERATOR.getKey(input.codec());
            if (type == null) return DataResult.error(() -> "Unregistered generator type: " + input);
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("type", ops.createString(type.toString()));
            return ((MapCodec<ChunkGenerator>) input.codec()).encode(input, ops, fields).map(map -> ops.createMap(
                    map.entrySet().stream().map(entry -> Pair.of(ops.createString(entry.getKey()), entry.getValue()))));
        }

        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<String, T> fields = new LinkedHashMap<>();
                entries.forEach(entry -> fields.put(ops.getStringValue(entry.getFirst()).getOrThrow(), entry.getSecond()));
                T type = fields.remove("type");
                if (type == null) return DataResult.error(() -> "Generator without a type");
                return ops.getStringValue(type).flatMap(id -> {
                    MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.getValue(Identifier.parse(id));
                    if (codec == null) return DataResult.error(() -> "Unknown generator type: " + id);
                    return codec.decode(ops, fields).map(generator -> (ChunkGenerator) generator);
                });
            });
        }
    };
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structures, RandomState randomState, long seed) {
        // Always builds a state with no structure sets, so no structures are placed, while
        // Minecraft's generator gathers the sets its biomes allow.
        return ChunkGeneratorStructureState.createForFlat(randomState, seed, biomeSource, java.util.stream.Stream.empty());
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk);

    public abstract void spawnOriginalMobs(WorldGenRegion level);

    /**
     * Empty here, so no features are placed; Minecraft's version decorates the chunk with its
     * biomes' features.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 64;
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    public abstract void addDebugScreenInfo(List<String> result, RandomState random, BlockPos pos);
}
