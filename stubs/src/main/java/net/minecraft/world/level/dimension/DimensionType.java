// Stand-in for Minecraft's DimensionType: the fixed properties of a kind of dimension.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttribute;

/**
 * Keeps a few dimension fields with optional codec defaults; attributes are always empty after
 * decoding, and an unknown skybox name throws from valueOf instead of giving a decoding error.
 */
public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, double coordinateScale, int minY, int height,
        float ambientLight, Skybox skybox, Map<EnvironmentAttribute<?>, Object> attributes) {
    /** A dimension type file: its flags, scale, height range, light and sky (environment values are not read). */
    public static final Codec<DimensionType> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("has_fixed_time", false).forGetter(DimensionType::hasFixedTime),
            Codec.BOOL.optionalFieldOf("has_skylight", true).forGetter(DimensionType::hasSkyLight),
            Codec.DOUBLE.optionalFieldOf("coordinate_scale", 1.0D).forGetter(DimensionType::coordinateScale),
            Codec.INT.optionalFieldOf("min_y", -64).forGetter(DimensionType::minY),
            Codec.INT.optionalFieldOf("height", 384).forGetter(DimensionType::height),
            Codec.FLOAT.optionalFieldOf("ambient_light", 0.0F).forGetter(DimensionType::ambientLight),
            Codec.STRING.xmap(name -> Skybox.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                    skybox -> skybox.name().toLowerCase(java.util.Locale.ROOT)).optionalFieldOf("skybox", Skybox.OVERWORLD)
                    .forGetter(DimensionType::skybox))
            .apply(instance, (fixedTime, skyLight, scale, minY, height, ambient, skybox) ->
                    new DimensionType(fixedTime, skyLight, scale, minY, height, ambient, skybox, Map.of())));
    public static final DimensionType OVERWORLD = new DimensionType(false, true, 1.0D, -64, 384, 0.0F, Skybox.OVERWORLD,
            Map.of());

    /** The overworld type, keyed as the overworld's. */
    public static Holder<DimensionType> defaultHolder() {
        return new Holder.Reference<>(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")),
                OVERWORLD);
    }

    /** How far one block here goes in the destination. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }

    public enum Skybox {
        NONE, OVERWORLD, END
    }
}
