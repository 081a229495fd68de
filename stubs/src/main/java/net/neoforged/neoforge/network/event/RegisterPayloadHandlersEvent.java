// Stand-in for NeoForge's mod-bus event in which payload types are registered; posting it starts a fresh registration.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {
        NetworkRegistry.reset();
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
