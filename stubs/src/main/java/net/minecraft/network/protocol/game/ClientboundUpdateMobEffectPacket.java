// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect added to or changed on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public record ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend)
        implements Packet<Object> {
}
