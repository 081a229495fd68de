// Stand-in for Minecraft's EnvironmentAttributes: the environment values this mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color", 0x78A7FF);
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color", 0xC0D8FF);
    public static final EnvironmentAttribute<Integer> CLOUD_COLOR = new EnvironmentAttribute<>("visual/cloud_color", 0xFFFFFF);
    public static final EnvironmentAttribute<Integer> AMBIENT_LIGHT_COLOR =
            new EnvironmentAttribute<>("visual/ambient_light_color", 0x0A0A0A);
    public static final EnvironmentAttribute<Integer> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("visual/sky_light_color", 0xFFFFFF);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("visual/sky_light_factor", 1.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("gameplay/sky_light_level", 15.0F);

    private EnvironmentAttributes() {
    }
}
