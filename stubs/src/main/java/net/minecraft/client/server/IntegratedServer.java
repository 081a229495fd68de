// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client.
package net.minecraft.client.server;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean paused;

    /** Follows the client's pause at the start of each tick; while paused the levels do not tick. */
    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        paused = Minecraft.getInstance().isPaused();
        if (!paused) super.tickServer(hasTimeLeft);
    }
}
