/*
 * Tests whether a blade volume swept from point a to point b overlaps an entity box. A vertical
 * span check comes first. Then a separating-axis test in the XZ plane uses five axes: world X and
 * Z, the blade's right and forward directions from yaw, and the normal of the a-to-b segment. Any
 * axis where the two projections do not overlap means no hit.
 */
package dev.carmen.core.combat;

/** Separating-axis test between an oriented blade swept segment and an entity AABB. */
public final class SweptAttackBox {
    public static boolean hits(double yaw, double reach, double width, double height,
                               double ax, double ay, double az,
                               double bx, double by, double bz,
                               double minX, double minY, double minZ,
                               double maxX, double maxY, double maxZ) {
        // The blade's vertical span runs from the lower endpoint up to the higher endpoint plus
        // height. Boxes that only touch at an edge count as a miss.
        if (maxY <= Math.min(ay, by) || minY >= Math.max(ay, by) + height) return false;

        double yawRadians = Math.toRadians(yaw);
        // At yaw 0, forward is +Z and right is +X; at yaw 90, forward is -X and right is +Z.
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double rightX = forwardZ;
        double rightZ = -forwardX;
        double[][] axes = {
                {1, 0}, {0, 1}, {rightX, rightZ}, {forwardX, forwardZ},
                {bz - az, ax - bx}
        };
        double centerX = (minX + maxX) / 2;
        double centerZ = (minZ + maxZ) / 2;
        double extentX = (maxX - minX) / 2;
        double extentZ = (maxZ - minZ) / 2;
        for (double[] axis : axes) {
            double x = axis[0];
            double z = axis[1];
            // A zero-length sweep makes the segment-normal axis zero, so that axis is skipped.
            if (Math.abs(x) + Math.abs(z) < 1.0e-12) continue;
            double a = ax * x + az * z;
            double b = bx * x + bz * z;
            // Reach extends the projected interval on the forward side only, while width spreads
            // it evenly on both sides of the segment.
            double front = (forwardX * x + forwardZ * z) * reach;
            double side = Math.abs(rightX * x + rightZ * z) * width / 2;
            double min = Math.min(a, b) + Math.min(0, front) - side;
            double max = Math.max(a, b) + Math.max(0, front) + side;
            double center = centerX * x + centerZ * z;
            double radius = extentX * Math.abs(x) + extentZ * Math.abs(z);
            if (center + radius < min || center - radius > max) return false;
        }
        return true;
    }

    private SweptAttackBox() {}
}
