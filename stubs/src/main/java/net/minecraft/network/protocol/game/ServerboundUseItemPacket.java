// Stand-in for Minecraft's ServerboundUseItemPacket: the client using the item in a hand, with its rotation then.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, float yRot, float xRot) implements Packet<Object> {
}
