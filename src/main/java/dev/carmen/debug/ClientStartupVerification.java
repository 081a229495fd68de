/*
 * Listens to client ticks and, once the title screen has been up for 20 ticks with no overlay,
 * checks that the terrain renderer matches whether Sodium is loaded. When Sodium is loaded, it
 * also checks that each Sodium adapter target class resolves; it then logs a pass and stops the
 * client. Any mismatch, or 1200 ticks passing first, throws instead.
 */
package dev.carmen.debug;

import dev.carmen.client.FieryInvitationTerrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.LoggerFactory;

/**
 * Waits for the title screen, checks that the expected terrain renderer (and the
 * Sodium adapter targets, when Sodium is loaded) are in place, then stops the client.
 */
public final class ClientStartupVerification {
    /**
     * Every tick counts towards the 1200-tick limit, about one minute at 20 ticks per second.
     */
    private static int ticks;
    /**
     * Counts ticks on the title screen with no overlay; it is never reset, so these ticks need not
     * be consecutive.
     */
    private static int menuTicks;
    private static boolean complete;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientStartupVerification::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        if (complete) return;
        if (++ticks > 1200) {
            throw new IllegalStateException("Client startup verification timed out before the title screen");
        }
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
        // The checks run on the 20th qualifying tick.
        if (++menuTicks < 20) return;

        boolean sodium = ModList.get().isLoaded("sodium");
        // Boolean.getBoolean is true only when the carmen.verifyClientStartup.sodium system
        // property reads "true", so leaving it unset expects a vanilla renderer.
        if (sodium != Boolean.getBoolean("carmen.verifyClientStartup.sodium")) {
            throw new IllegalStateException("Startup check loaded an unexpected terrain renderer");
        }
        // FieryInvitationTerrain must be the level renderer exactly when Sodium is loaded.
        if ((mc.levelRenderer instanceof FieryInvitationTerrain) != sodium) {
            throw new IllegalStateException("Optional Sodium terrain bridge was not selected correctly");
        }
        if (sodium) {
            for (String name : List.of(
                    "client.render.SodiumWorldRenderer",
                    "client.render.chunk.RenderSectionManager",
                    "client.render.chunk.RenderSection",
                    "client.render.chunk.lists.ChunkRenderList",
                    "client.world.LevelSlice",
                    "client.render.chunk.compile.pipeline.BlockRenderer")) {
                try {
                    // Each target name is resolved under the net.caffeinemc.mods.sodium package;
                    // the first missing class throws with the lookup failure as the cause.
                    Class.forName("net.caffeinemc.mods.sodium." + name);
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException("Missing Sodium adapter target " + name, exception);
                }
            }
        }
        // Set before stopping, so any tick that still arrives returns at once.
        complete = true;
        LoggerFactory.getLogger(ClientStartupVerification.class).info(
                "Carmen client startup verification PASS: renderer={}, title screen and resources ready; world/visual checks not performed",
                sodium ? "Sodium " + ModList.get().getModContainerById("sodium").orElseThrow()
                        .getModInfo().getVersion() : "vanilla");
        mc.stop();
    }

    private ClientStartupVerification() {}
}
