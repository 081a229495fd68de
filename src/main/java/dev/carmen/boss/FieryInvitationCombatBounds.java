/*
 * Clamps a desired move target into a fixed rectangle around the anchor, shrunk by the mover's
 * half width so its box stays inside, and never below the anchor's height.
 */
package dev.carmen.boss;

import net.minecraft.world.phys.Vec3;

final class FieryInvitationCombatBounds {
    static Vec3 destination(Vec3 anchor, Vec3 desired, double halfWidth) {
        double minX = anchor.x - 108.0D + halfWidth;
        double maxX = anchor.x + 108.0D - halfWidth;
        double minZ = anchor.z + -84.0D + halfWidth;
        double maxZ = anchor.z + 83.0D + 1.0D - halfWidth;
        return new Vec3(Math.clamp(desired.x, minX, maxX), Math.max(anchor.y, desired.y), Math.clamp(desired.z, minZ, maxZ));
    }
    private FieryInvitationCombatBounds() {}
}
