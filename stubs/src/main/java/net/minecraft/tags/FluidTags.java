// Stand-in for Minecraft's FluidTags: the fluid tags that the mod tests.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(
            ResourceKey.<Fluid>createRegistryKey(Identifier.withDefaultNamespace("fluid")), Identifier.withDefaultNamespace("water"));

    private FluidTags() {
    }
}
