// Stand-in for Minecraft's ClientboundRespawnPacket: the client's player is put into a new level of this dimension.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) implements Packet<Object> {
}
