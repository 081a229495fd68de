// Stand-in for Minecraft's Climate: holds the noise sampler type that biome lookups take.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** The climate noise of a level (no noise is sampled here). */
    public record Sampler() {
    }
}
