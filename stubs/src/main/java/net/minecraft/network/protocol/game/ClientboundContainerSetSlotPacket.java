// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one slot of a client's menu set to the server's stack.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) implements Packet<Object> {
}
