// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client, on a save in the client's saves folder.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Minecraft minecraft, String levelId) {
        super(minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId));
    }
}
