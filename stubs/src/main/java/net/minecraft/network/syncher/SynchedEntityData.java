// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor, telling the entity of changes.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final Entity owner;
    private final Map<EntityDataAccessor<?>, Object> values;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    /** One value as the tracker sends it to clients. */
    public record DataValue<T>(EntityDataAccessor<T> accessor, T value) {
    }

    private SynchedEntityData(Entity owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /** A new accessor id for the class, after every id its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> type, EntityDataSerializer<T> serializer) {
        int id = nextId(type);
        NEXT_IDS.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> type) {
        Integer next = NEXT_IDS.get(type);
        if (next != null) return next;
        return type.getSuperclass() == null ? 0 : nextId(type.getSuperclass());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown data id " + accessor.id());
        return (T) values.get(accessor);
    }

    /** Stores a changed value, marks it to be sent and tells the owner. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(get(accessor), value)) {
            values.put(accessor, accessor.serializer().copy(value));
            dirty.add(accessor);
            owner.onSyncedDataUpdated(accessor);
        }
    }

    /** The values changed since the last call, for the clients that see the entity. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> packed = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : dirty) packed.add(value(accessor));
        dirty.clear();
        return packed;
    }

    /** Every value, for a client that starts seeing the entity (which is told only of those that differ from its own). */
    public List<DataValue<?>> getNonDefaultValues() {
        return values.keySet().stream().<DataValue<?>>map(this::value).toList();
    }

    private <T> DataValue<T> value(EntityDataAccessor<T> accessor) {
        return new DataValue<>(accessor, get(accessor));
    }

    /** Client side: takes the received values; the owner is told of those that changed. */
    public void assignValues(List<DataValue<?>> received) {
        for (DataValue<?> value : received) assign(value);
    }

    private <T> void assign(DataValue<T> value) {
        set(value.accessor(), value.value());
    }

    public static class Builder {
        private final Entity owner;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor, accessor.serializer().copy(value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
