// Stand-in for Minecraft's ClientboundUpdateAttributesPacket: an entity's synced attributes, each its base value and modifiers.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> values) implements Packet<Object> {
    /** The instances as they stand now. */
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this(entityId, instances.stream().map(i -> new AttributeSnapshot(i.getAttribute(), i.getBaseValue(), i.getModifiers())).toList());
    }

    public record AttributeSnapshot(Holder<Attribute> attribute, double base, Collection<AttributeModifier> modifiers) {
    }
}
