package dev.carmen.combat;

import net.minecraft.world.phys.Vec3;

/// Exposes a collision query for a requested charge movement.
public interface ChargeCollisionAccess {
    Vec3 carmen$chargeCollision(Vec3 requested);
}
