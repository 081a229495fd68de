// Stand-in for Minecraft's ClientboundSetHealthPacket: a player's health and food for its client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<Object> {
}
