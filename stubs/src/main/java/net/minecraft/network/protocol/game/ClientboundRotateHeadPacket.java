// Stand-in for Minecraft's ClientboundRotateHeadPacket: how an entity a client sees turns its head.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRotateHeadPacket(int id, float yHeadRot) implements Packet<Object> {
}
