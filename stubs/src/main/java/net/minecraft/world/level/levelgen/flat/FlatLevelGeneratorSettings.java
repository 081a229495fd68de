// Stand-in for Minecraft's FlatLevelGeneratorSettings: the layers and biome of a superflat world.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<BlockState> layers;

    private FlatLevelGeneratorSettings(Holder<Biome> biome, List<BlockState> layers) {
        this.biome = biome;
        this.layers = layers;
    }

    /** Plains over bedrock, two dirt and grass, from the level's minimum Y. */
    public static FlatLevelGeneratorSettings getDefault(Registry<Biome> biomes, Registry<StructureSet> structureSets,
            Registry<PlacedFeature> features) {
        // The other two registries are ignored, and a missing plains entry gives a new
        // unregistered biome, unlike Minecraft, which looks plains up and throws.
        Holder<Biome> plains = biomes.get(Biomes.PLAINS).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> new Holder.Reference<>(Biomes.PLAINS, new Biome()));
        return new FlatLevelGeneratorSettings(plains, List.of(Blocks.BEDROCK.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public List<BlockState> getLayers() {
        return layers;
    }
}
