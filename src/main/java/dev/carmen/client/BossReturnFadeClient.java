/*
 * Draws a full-screen colour overlay when the player returns from a boss fight. A State packet
 * either begins the fade for a session at the current time or marks that session returned. Each
 * GUI frame, renderFinal asks BossReturnFade for a colour, telling it whether the player stands in
 * a loaded overworld chunk with no loading screen shown, and fills the screen when the colour has
 * alpha. Logging out, or rendering without a connection, clears the fade.
 */
package dev.carmen.client;

import dev.carmen.core.vfx.BossReturnFade;
import dev.carmen.network.BossReturnFadeNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BossReturnFadeClient {

    private static final BossReturnFade FADE = new BossReturnFade();

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(BossReturnFadeNetwork.State.TYPE,
                (payload, context) -> {
                    if (payload.returned()) {
                        FADE.returned(payload.session());
                    } else {
                        FADE.begin(payload.session(), seconds());
                    }
                }));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> FADE.clear());
    }

    public static void renderFinal(GuiRenderState state) {
        var mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            FADE.clear();
            return;
        }

        // ready is false until the player is in the overworld with its own chunk loaded and no
        // loading screen, which lets the fade hold until arrival is visible.
        boolean ready = mc.player != null && mc.level != null
                && mc.level.dimension().equals(Level.OVERWORLD)
                && !(mc.screen instanceof LevelLoadingScreen)
                && mc.level.hasChunkAt(mc.player.blockPosition());
        int color = FADE.color(seconds(), ready);
        // Alpha sits in the top 8 bits of the ARGB colour, so zero alpha means there is nothing to
        // draw.
        if (color >>> 24 == 0) {
            return;
        }

        var graphics = new GuiGraphicsExtractor(mc, state, 0, 0);
        graphics.nextStratum();
        graphics.fill(0, 0, mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(), color);
    }

    private static double seconds() {
        // System.nanoTime is monotonic and independent of game ticks, so fade timing keeps
        // advancing while the world loads.
        return System.nanoTime() / 1_000_000_000.0D;
    }

    private BossReturnFadeClient() {
    }
}
