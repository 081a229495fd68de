// Stand-in for Minecraft's MultiNoiseBiomeSource with the overworld preset: its climate reduced to continentalness, plains on a continent around the origin and ocean past its coast.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public class MultiNoiseBiomeSource extends BiomeSource {
    /** Blocks from the origin to the coast. */
    public static final int COAST = 1024;
    private final Holder<Biome> land;
    private final Holder<Biome> ocean;

    public MultiNoiseBiomeSource(Registry<Biome> biomes) {
        land = biomes.getOrThrow(Biomes.PLAINS);
        ocean = biomes.getOrThrow(Biomes.OCEAN);
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return Set.of(land, ocean);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return (long) x * x + (long) z * z > (long) (COAST >> 2) * (COAST >> 2) ? ocean : land;
    }
}
