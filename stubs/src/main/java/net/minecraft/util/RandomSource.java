// Stand-in for Minecraft's RandomSource: a seeded random number generator.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    /**
     * Seeds from System.nanoTime() alone; Minecraft mixes nanoTime with a changing unique seed.
     */
    static RandomSource create() {
        return new LegacyRandomSource(System.nanoTime());
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
