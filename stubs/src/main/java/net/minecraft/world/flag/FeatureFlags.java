// Stand-in for Minecraft's FeatureFlags: the vanilla feature set (everything is enabled in the stand-in).
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet("vanilla");

    private FeatureFlags() {}
}
