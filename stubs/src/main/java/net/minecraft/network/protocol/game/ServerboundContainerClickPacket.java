// Stand-in for Minecraft's ServerboundContainerClickPacket: a click on a menu slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput) implements Packet<Object> {
}
