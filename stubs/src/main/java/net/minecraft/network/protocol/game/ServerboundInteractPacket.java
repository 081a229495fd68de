// Stand-in for Minecraft's ServerboundInteractPacket: the client attacking an entity, or interacting with it with a hand at a point on it (relative to the entity).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public record ServerboundInteractPacket(int entityId, boolean attack, InteractionHand hand, Vec3 location) implements Packet<Object> {
}
