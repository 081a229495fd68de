/*
 * Finds a baton's root and tip from its mesh vertices and records a time-sampled trail of
 * world-space baton sections in a TrailHistory. anchors is static and shares no state with the
 * rest of the class. advance is called once per frame with a local and a world section. Movement
 * is judged from the local sections, while the emitted samples blend the previous and current
 * world sections at a fixed step of SAMPLES_PER_SECOND. The previous-call fields carry state from
 * one call to the next, so the first call emits no samples, and snapshot returns whatever the
 * history holds.
 */
package dev.carmen.client.trail;

import java.util.List;

/**
 * Trailing history for Argalia's two-point wand.
 *
 * <p>The baton segment is read from the supplied mesh vertices along their principal axis,
 * with the end nearer the palm taken as the root.</p>
 */
public final class ArgaliaBatonTrail {
    public static final double LIFETIME = 0.6;
    public static final double SAMPLES_PER_SECOND = 120.0;

    private final TrailHistory history = new TrailHistory();
    private TrailHistory.Section previousLocal;
    private TrailHistory.Section previousWorld;
    private double previousTime;
    private boolean sampling;

    public record Anchors(TrailProfile.Point root, TrailProfile.Point tip) {}

    /**
     * The centroid, the farthest vertex pair (as a seed axis) and power iteration give the
     * principal axis; the extreme projections on it become the two ends, and the end nearer the
     * palm is the root. Example: vertices (0,0,0) and (2,0,0) with palm (3,0,0) give ends (0,0,0)
     * and (2,0,0); the first is 9 away squared against 1, so root (2,0,0), tip (0,0,0).
     */
    public static Anchors anchors(List<TrailProfile.Point> vertices, TrailProfile.Point palm) {
        if (vertices.size() < 2) throw new IllegalArgumentException("Missing baton mesh");
        TrailProfile.Point centre = new TrailProfile.Point(0, 0, 0);
        for (TrailProfile.Point point : vertices) centre = centre.add(point);
        centre = centre.scale(1.0 / vertices.size());

        TrailProfile.Point axis = null;
        double farthest = 0;
        // Every ordered pair is compared, so this step is quadratic in the vertex count.
        for (TrailProfile.Point first : vertices)
            for (TrailProfile.Point second : vertices) {
                double separation = first.distanceSquared(second);
                if (separation > farthest) { farthest = separation; axis = second.subtract(first); }
            }
        // A mesh whose vertices all coincide leaves no usable direction.
        if (axis == null || farthest < 1.0E-8) throw new IllegalArgumentException("Degenerate baton mesh");
        axis = axis.normalized();
        // Refine the axis by power iteration over the vertex spread around the centre.
        for (int iteration = 0; iteration < 24; iteration++) {
            TrailProfile.Point next = new TrailProfile.Point(0, 0, 0);
            for (TrailProfile.Point point : vertices) {
                TrailProfile.Point offset = point.subtract(centre);
                // Summing offset times its projection on the axis multiplies the axis by the
                // unnormalised spread matrix of the vertices.
                next = next.add(offset.scale(dot(offset, axis)));
            }
            axis = next.normalized();
        }

        double lower = Double.POSITIVE_INFINITY;
        double upper = Double.NEGATIVE_INFINITY;
        for (TrailProfile.Point vertex : vertices) {
            double coordinate = dot(vertex.subtract(centre), axis);
            lower = Math.min(lower, coordinate);
            upper = Math.max(upper, coordinate);
        }
        TrailProfile.Point first = centre.add(axis.scale(lower));
        TrailProfile.Point second = centre.add(axis.scale(upper));
        // When both ends are equally far from the palm, the lower-projection end becomes the root.
        return first.distanceSquared(palm) > second.distanceSquared(palm)
                ? new Anchors(second, first) : new Anchors(first, second);
    }

    public void advance(double time, TrailHistory.Section local, TrailHistory.Section world) {
        // Movement needs all four sections and a root or tip shift in local space above 1e-4, the
        // square root of the 1e-8 threshold.
        boolean moving = local != null && world != null && previousLocal != null && previousWorld != null
                && (local.root().distanceSquared(previousLocal.root()) > 1.0E-8
                || local.tip().distanceSquared(previousLocal.tip()) > 1.0E-8);
        // A fresh strip starts whenever sampling stops, and again on the first moving call after a
        // pause, so no ribbon bridges the gap.
        if (!moving || !sampling) history.breakStrip();
        // These locals hold the values from before this call for the callback, because the fields
        // are overwritten below.
        double previousTime = this.previousTime;
        TrailHistory.Section previousWorld = this.previousWorld;
        history.advance(time, 1.0 / SAMPLES_PER_SECOND, LIFETIME, now -> {
            if (!moving) return null;
            // Example: previous time 1.0, current time 1.1 and sample time 1.05 give a blend of
            // 0.5. A time that did not advance uses the current world section.
            double blend = time <= previousTime ? 1.0 : Math.clamp((now - previousTime) / (time - previousTime), 0.0, 1.0);
            return new TrailHistory.Section(previousWorld.root().lerp(world.root(), blend),
                    previousWorld.tip().lerp(world.tip(), blend), 0, now / LIFETIME);
        });
        this.previousLocal = local;
        this.previousWorld = world;
        this.previousTime = time;
        // This records whether this call moved, which decides at the next call whether the strip
        // continues.
        this.sampling = moving;
    }

    public List<TrailHistory.Sample> snapshot() { return history.snapshot(); }

    private static double dot(TrailProfile.Point first, TrailProfile.Point second) {
        return first.x() * second.x() + first.y() * second.y() + first.z() * second.z();
    }
}
