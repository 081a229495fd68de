// Stand-in for Minecraft's EnumProperty: a block state property over some enum constants.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, List<T> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, List<T> values) {
        return new EnumProperty<>(name, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
