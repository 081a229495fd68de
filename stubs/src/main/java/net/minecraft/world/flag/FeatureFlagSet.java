// Stand-in for Minecraft's FeatureFlagSet: a named set of enabled features.
package net.minecraft.world.flag;

public record FeatureFlagSet(String name) {
}
