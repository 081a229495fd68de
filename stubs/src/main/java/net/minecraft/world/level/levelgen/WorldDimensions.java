// Stand-in for Minecraft's WorldDimensions: the dimensions a world is made with, and whether they are experimental.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Lifecycle;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    /** The dimensions with the registry's others, judged stable only if every one of them is. */
    public Complete bake(Registry<LevelStem> existing) {
        Lifecycle lifecycle = Lifecycle.stable();
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : dimensions.entrySet()) {
            lifecycle = lifecycle.add(checkStability(entry.getKey(), entry.getValue()));
        }
        return new Complete(existing, lifecycle);
    }

    /** The vanilla dimensions are stable; any other dimension is experimental. */
    private static Lifecycle checkStability(ResourceKey<LevelStem> key, LevelStem dimension) {
        return key.identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? Lifecycle.stable() : Lifecycle.experimental();
    }

    public record Complete(Registry<LevelStem> dimensions, Lifecycle lifecycle) {
    }
}
