// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: where an entity a client sees now is and how it faces.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, float yRot, float xRot, boolean onGround) implements Packet<Object> {
    public ClientboundEntityPositionSyncPacket(Entity entity) {
        this(entity.getId(), entity.position(), entity.getYRot(), entity.getXRot(), entity.onGround());
    }
}
