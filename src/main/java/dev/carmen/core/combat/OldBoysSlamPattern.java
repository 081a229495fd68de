/*
 * Gives the crater depth at a horizontal offset from a slam's center, shaped as a bowl that is
 * deepest in the middle.
 */
package dev.carmen.core.combat;

public final class OldBoysSlamPattern {
    public static int depthAt(double dx, double dz, double radius, int centerDepth, double yawDegrees) {
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(radius)
                || !Double.isFinite(yawDegrees) || radius <= 0.0D || centerDepth < 1 || centerDepth > 16)
            throw new IllegalArgumentException("Invalid slam crater geometry");
        double distance = Math.hypot(dx, dz);
        if (distance > radius) return 0;
        double normalized = distance / radius;
        // Example: center depth 4, radius 4 and distance 2 give 4 × 0.75 = 3. Points at the rim
        // still get a depth of 1.
        return Math.clamp((int) Math.round(centerDepth * (1.0D - normalized * normalized)), 1, centerDepth);
    }

    private OldBoysSlamPattern() {}
}
