// Stand-in for Minecraft's EntityDimensions: width, height and eye height of an entity type.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight) {
    public AABB makeBoundingBox(Vec3 pos) {
        double half = width / 2.0F;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + height, pos.z + half);
    }
}
