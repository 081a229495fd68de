// Stand-in for Minecraft's Biome: a biome kind, known by its registry holder.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class Biome {
    /** A biome holder written as its id; reading makes a holder under that id. */
    public static final Codec<Holder<Biome>> CODEC = ResourceKey.codec(Registries.BIOME).xmap(
            key -> new Holder.Reference<>(key, new Biome()),
            holder -> holder.unwrapKey().orElseThrow());
}
