package dev.carmen.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The client self-check waits for the title screen, checks the terrain renderer against the
 * expected one, then stops the client. Its flag is read once, when the client is constructed, and
 * a whole client tick polls GLFW (absent here), so its tick listener is called as the bus would.
 */
class ClientStartupVerificationTest {
    @Test
    void theCheckWaitsForTheTitleScreenRefusesAnUnexpectedRendererThenStopsTheClient() throws Exception {
        CarmenStart.boot(true);
        Method listener = ClientStartupVerification.class.getDeclaredMethod("tick", ClientTickEvent.Post.class);
        listener.setAccessible(true);
        Minecraft mc = Minecraft.getInstance();
        mc.screen = null;
        for (int tick = 0; tick < 40; tick++) listener.invoke(null, new ClientTickEvent.Post());
        assertTrue(mc.isRunning());

        mc.screen = new TitleScreen();
        System.setProperty("carmen.verifyClientStartup.sodium", "true");
        try {
            for (int tick = 0; tick < 19; tick++) listener.invoke(null, new ClientTickEvent.Post());
            var failure = assertThrows(InvocationTargetException.class, () -> listener.invoke(null, new ClientTickEvent.Post()));
            assertEquals("Startup check loaded an unexpected terrain renderer", failure.getCause().getMessage());
        } finally {
            System.clearProperty("carmen.verifyClientStartup.sodium");
        }
        assertTrue(mc.isRunning());
        listener.invoke(null, new ClientTickEvent.Post());
        assertFalse(mc.isRunning());
        mc.screen = null;
    }
}
