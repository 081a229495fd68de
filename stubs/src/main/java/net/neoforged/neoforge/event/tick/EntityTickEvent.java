// Stand-in for NeoForge's entity tick events, posted before and after an entity ticks.
package net.neoforged.neoforge.event.tick;

import net.neoforged.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) {
        super(entity);
    }

    /** Cancelling skips the entity's tick. */
    public static class Pre extends EntityTickEvent implements ICancellableEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
