// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities a client no longer sees, by id.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<Object> {
}
