// Stand-in for NeoForge's client mod-bus event in which client-side handlers are attached to payloads sent to clients.
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class RegisterClientPayloadHandlersEvent extends Event {
    public RegisterClientPayloadHandlersEvent() {
        NetworkRegistry.resetClientHandlers();
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.registerClientHandler(type, handler);
    }
}
