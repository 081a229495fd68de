// Stand-in for Minecraft's PositionMoveRotation: a position, motion and rotation sent in a teleport.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /** The change as a teleport applies it: each relative part is added to the current value instead of replacing it. */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change, Set<Relative> relatives) {
        Vec3 at = current.position, motion = current.deltaMovement;
        return new PositionMoveRotation(
                change.position.add(part(relatives, Relative.X, at.x), part(relatives, Relative.Y, at.y), part(relatives, Relative.Z, at.z)),
                change.deltaMovement.add(part(relatives, Relative.DELTA_X, motion.x), part(relatives, Relative.DELTA_Y, motion.y),
                        part(relatives, Relative.DELTA_Z, motion.z)),
                change.yRot + (float) part(relatives, Relative.Y_ROT, current.yRot),
                change.xRot + (float) part(relatives, Relative.X_ROT, current.xRot));
    }

    private static double part(Set<Relative> relatives, Relative relative, double current) {
        return relatives.contains(relative) ? current : 0.0;
    }
}
