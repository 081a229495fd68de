// Stand-in for Minecraft's EnvironmentAttribute: a named environment value (sky colour, light...) with its default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<V> {
    private final String id;
    private final V defaultValue;

    EnvironmentAttribute(String id, V defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public V defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
