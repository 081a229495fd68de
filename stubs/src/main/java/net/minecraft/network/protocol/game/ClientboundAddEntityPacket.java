// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity a client starts seeing, by type, id and UUID, where it is and how it faces.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, Vec3 position, float yRot, float xRot, float yHeadRot)
        implements Packet<Object> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getType(), entity.position(), entity.getYRot(), entity.getXRot(), entity.getYHeadRot());
    }
}
