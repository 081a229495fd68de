// Stand-in for Minecraft's LegacyRandomSource: the seeded linear congruential generator.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    /**
     * Backed by java.util.Random, so calls from several threads at once never throw here, unlike
     * Minecraft's class, which does.
     */
    private final Random random;

    public LegacyRandomSource(long seed) {
        random = new Random(seed);
    }

    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
