// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
