// Stand-in for Minecraft's RenderType: a named render setup that geometry is submitted under.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
