// Stand-in for Minecraft's EntityReference: a reference to an entity by its UUID, holding the entity when known.
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private final T entity;

    private EntityReference(UUID uuid, T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) { return new EntityReference<>(entity.getUUID(), entity); }
    public static <T extends Entity> EntityReference<T> of(UUID uuid) { return new EntityReference<>(uuid, null); }

    public UUID getUUID() { return uuid; }
    public boolean matches(Entity other) { return other != null && uuid.equals(other.getUUID()); }
    /**
     * Built from a UUID alone this gives null, unlike Minecraft, which looks the entity up by UUID
     * in a level.
     */
    public T getEntity() { return entity != null && !entity.isRemoved() ? entity : null; }

    @Override public boolean equals(Object o) { return o instanceof EntityReference<?> other && uuid.equals(other.uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
}
