// Stand-in for NeoForge's client mod-bus event in which key mappings are registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping keyMapping) {
        keyMappings.add(keyMapping);
    }

    /** The key mappings registered, for the host to add to its options. */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
