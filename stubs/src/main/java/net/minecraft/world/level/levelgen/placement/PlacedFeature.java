// Stand-in for Minecraft's PlacedFeature: a decoration placed in the world (a registry entry type; none exist here).
package net.minecraft.world.level.levelgen.placement;

public record PlacedFeature() {
}
