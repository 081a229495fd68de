// Stand-in for Minecraft's StateDefinition: the properties of a block and its cached states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Makes each state on its first request instead of all at creation as Minecraft does, and its
 * builder accepts repeated properties, which Minecraft's builder rejects.
 */
public class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    /** The state with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        return (S) state(values);
    }

    synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        @SuppressWarnings("unchecked")
        StateDefinition<Block, BlockState> self = (StateDefinition<Block, BlockState>) this;
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(owner, new LinkedHashMap<>(values), self));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>((Block) owner, properties);
        }
    }
}
