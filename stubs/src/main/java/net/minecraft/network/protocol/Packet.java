// Stand-in for Minecraft's Packet: a message between client and server (kept in memory here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
