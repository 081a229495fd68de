// Stand-in for NeoForge's client mod-bus event that collects the client's resource reload listeners, by id, in order.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null)
            throw new IllegalArgumentException("Duplicate reload listener " + id);
    }

    /** The listeners added, for the host to run over the client resources. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return listeners;
    }
}
