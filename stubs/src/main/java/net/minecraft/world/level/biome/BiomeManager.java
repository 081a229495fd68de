// Stand-in for Minecraft's BiomeManager: a generator's carver hook takes it; nothing here reads it.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
