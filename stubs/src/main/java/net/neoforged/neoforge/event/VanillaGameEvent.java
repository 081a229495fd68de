// Stand-in for NeoForge's event posted when a level emits a game event (eat, step...), with its cause.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Holder<GameEvent> vanillaEvent;
    private final Entity cause;

    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Entity cause) {
        this.vanillaEvent = vanillaEvent;
        this.cause = cause;
    }

    public Holder<GameEvent> getVanillaEvent() {
        return vanillaEvent;
    }

    public Entity getCause() {
        return cause;
    }
}
