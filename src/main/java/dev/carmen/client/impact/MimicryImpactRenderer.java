/*
 * Registers the slam renderer and a strike payload handler that passes each received strike to the
 * slam renderer first and then to the charged-slash renderer.
 */
package dev.carmen.client.impact;

import dev.carmen.client.MimicryChargedSlashRenderer;
import dev.carmen.network.MimicryStrikeNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

public final class MimicryImpactRenderer {
    public static void register(IEventBus bus) {
        MimicrySlamRenderer.register(bus);
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(
            MimicryStrikeNetwork.Strike.TYPE, (payload, context) -> {
                MimicrySlamRenderer.receive(payload);
                MimicryChargedSlashRenderer.receive(payload);
            }));
    }

    private MimicryImpactRenderer() {}
}
