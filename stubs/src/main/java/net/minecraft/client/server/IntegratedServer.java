// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client, on a save in the client's saves folder.
package net.minecraft.client.server;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean paused;

    public IntegratedServer(Minecraft minecraft, String levelId) {
        super(minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId));
    }

    /** Follows the client's pause at the start of each tick; while paused the levels do not tick. */
    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        paused = Minecraft.getInstance().isPaused();
        if (!paused) super.tickServer(hasTimeLeft);
    }
}
