package dev.carmen.core.vfx;

/** Data-driven Mook slash appearance. */
public record MookSlashProfile(String texture, int durationTicks, double minLength, double maxLength,
        double lengthScale, double thicknessRatio) {
    public MookSlashProfile {
        if (texture == null || !texture.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png")
                || texture.contains("..") || durationTicks < 2 || durationTicks > 12
                || !Double.isFinite(minLength) || !Double.isFinite(maxLength) || minLength < .5
                || maxLength < minLength || maxLength > 8 || !Double.isFinite(lengthScale)
                || lengthScale < .5 || lengthScale > 3 || !Double.isFinite(thicknessRatio)
                || thicknessRatio < .02 || thicknessRatio > .25)
            throw new IllegalArgumentException("Invalid Mook closing slash profile");
    }

    /** The longest Mook dimension governs the line, with a deliberate safe ceiling. */
    public double length(double width, double height) {
        // Example: width .6, height 1.8 and scale 1.2 give 2.16, which is then clamped into
        // minLength..maxLength.
        return Math.clamp(Math.max(width, height) * lengthScale, minLength, maxLength);
    }

    /** Quadratic fade after a one-tick emission, fully gone at exact expiry. */
    public double opacity(double age) {
        if (age < 0 || age >= durationTicks) return 0;
        // The fade runs from age 1 to durationTicks. Validation keeps durationTicks at 2 or more,
        // so the divisor is at least 1.
        double t = Math.clamp((age - 1) / (durationTicks - 1), 0, 1);
        return 1 - t * t;
    }

    /** Near-distance ray thickness; perspective makes the far end read thinner. */
    public double thickness(double age) {
        return thicknessRatio * (1 - .75 * Math.clamp(age / durationTicks, 0, 1));
    }

    /** The closed, nonclipping ray/AABB exit distance from a center anchor. */
    public static double surfaceDistance(double dx, double dy, double dz, double width, double height) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction has no exit, so the distance is 0.
        if (len < 1e-8) return 0;
        // The ray leaves through whichever face it hits first. X and Z share width, so the
        // footprint is square. Example: dx = 1 with width .6 gives .3.
        return Math.min(Math.min(axisDistance(dx / len, width), axisDistance(dz / len, width)),
                axisDistance(dy / len, height));
    }

    private static double axisDistance(double component, double size) {
        // An axis the ray runs parallel to is never crossed.
        return Math.abs(component) < 1e-8 ? Double.POSITIVE_INFINITY : size / (2 * Math.abs(component));
    }
}
