// Stand-in for NeoForge's events posted when the client's pause state is about to change or has changed.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPauseChangeEvent extends Event {
    private final boolean paused;

    protected ClientPauseChangeEvent(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public static class Pre extends ClientPauseChangeEvent {
        public Pre(boolean paused) {
            super(paused);
        }
    }
}
