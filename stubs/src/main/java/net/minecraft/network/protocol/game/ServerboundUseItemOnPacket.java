// Stand-in for Minecraft's ServerboundUseItemOnPacket: the client using a hand on a block face.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult) implements Packet<Object> {
}
