// Stand-in for Minecraft's PacketFlow: which way packets travel on a connection.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND
}
