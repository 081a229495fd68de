package dev.carmen.core.combat;

/** A straight attack channel of finite length and round cross-section: a capsule around a segment. */
public final class FiniteAttackChannel {
    /**
     * True when the box comes within radius of the segment from a to b, ends included. The squared
     * distance from a point on the segment to a convex box is convex along the segment, so a
     * ternary search finds its minimum.
     */
    public static boolean hits(double ax, double ay, double az, double bx, double by, double bz, double radius,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!Double.isFinite(ax + ay + az + bx + by + bz + radius + minX + minY + minZ + maxX + maxY + maxZ)
                || radius < 0 || minX > maxX || minY > maxY || minZ > maxZ)
            return false;
        double low = 0, high = 1;
        for (int i = 0; i < 100; i++) {
            double first = low + (high - low) / 3, second = high - (high - low) / 3;
            if (distanceSquared(ax, ay, az, bx, by, bz, first, minX, minY, minZ, maxX, maxY, maxZ)
                    <= distanceSquared(ax, ay, az, bx, by, bz, second, minX, minY, minZ, maxX, maxY, maxZ))
                high = second;
            else
                low = first;
        }
        double best = Math.min(distanceSquared(ax, ay, az, bx, by, bz, (low + high) / 2, minX, minY, minZ, maxX, maxY, maxZ),
                Math.min(distanceSquared(ax, ay, az, bx, by, bz, 0, minX, minY, minZ, maxX, maxY, maxZ),
                        distanceSquared(ax, ay, az, bx, by, bz, 1, minX, minY, minZ, maxX, maxY, maxZ)));
        return best <= radius * radius + 1.0e-9;
    }

    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz, double t,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double x = ax + (bx - ax) * t, y = ay + (by - ay) * t, z = az + (bz - az) * t;
        double dx = Math.max(Math.max(minX - x, 0), x - maxX);
        double dy = Math.max(Math.max(minY - y, 0), y - maxY);
        double dz = Math.max(Math.max(minZ - z, 0), z - maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    private FiniteAttackChannel() {}
}
