// Stand-in for Minecraft's ServerboundAcceptTeleportationPacket: the client confirming a teleport id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundAcceptTeleportationPacket(int id) implements Packet<Object> {
}
