// Stand-in for NeoForge's frame events; Pre is posted before each rendered frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {
        public Pre(DeltaTracker partialTick) {
        }
    }
}
