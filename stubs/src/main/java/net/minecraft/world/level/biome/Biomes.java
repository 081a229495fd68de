// Stand-in for Minecraft's Biomes: the vanilla biome keys this mod names.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers each key as it is created, so bootstrap hands over exactly these twelve; the game's
 * Biomes names far more, and its biomes carry climate and spawn data that the empty Biome given
 * here lacks.
 */
public final class Biomes {
    private static final List<ResourceKey<Biome>> VANILLA = new ArrayList<>();
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> WARM_OCEAN = key("warm_ocean");
    public static final ResourceKey<Biome> LUKEWARM_OCEAN = key("lukewarm_ocean");
    public static final ResourceKey<Biome> DEEP_LUKEWARM_OCEAN = key("deep_lukewarm_ocean");
    public static final ResourceKey<Biome> COLD_OCEAN = key("cold_ocean");
    public static final ResourceKey<Biome> DEEP_COLD_OCEAN = key("deep_cold_ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> DEEP_FROZEN_OCEAN = key("deep_frozen_ocean");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        VANILLA.add(key);
        return key;
    }

    /** Hands each vanilla biome to the host, which fills the biome registry with them. */
    public static void bootstrap(BiConsumer<ResourceKey<Biome>, Biome> register) {
        VANILLA.forEach(key -> register.accept(key, new Biome()));
    }
}
