// Stand-in for Minecraft's EnvironmentAttributeSystem: a level's environment values, from its dimension type.
package net.minecraft.world.attribute;

import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final DimensionType type;

    public EnvironmentAttributeSystem(DimensionType type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) {
        return (V) type.attributes().getOrDefault(attribute, attribute.defaultValue());
    }

    /** The value at a position: the same over the whole dimension here (no biome overrides). */
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 position, Sampler sampler) {
        return getDimensionValue(attribute);
    }

    /** Blends values between positions; none is used here. */
    public interface Sampler {
    }
}
