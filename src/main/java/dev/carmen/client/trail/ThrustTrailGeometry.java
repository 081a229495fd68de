/*
 * Builds the mesh for a thrust trail as tapered cones of quads. mesh splits the time-ordered
 * samples into runs that share a strip id, newest first, and hands each run's oldest and newest
 * sample to append. append fixes an axis, a base point a, a point b, a radius and a cross-section
 * frame. vertex then places each corner on rings spaced by STATIONS, shrinking the radius to zero
 * at b and fading alpha by an age interpolated between the two samples. The result is an immutable
 * list of quads, each with one face normal.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.List;

public final class ThrustTrailGeometry {
    private static final int SIDES = 8;
    public static final int MAX_STRIPS = 8;
    /**
     * Fractions of the a-to-b span where the rings sit; spacing is tighter near both ends, and the
     * 8 stations give 7 bands of quads.
     */
    private static final double[] STATIONS = {0.0, 0.10, 0.25, 0.45, 0.65, 0.82, 0.94, 1.0};
    /**
     * 8 sides times 7 bands, so each drawn strip adds 56 quads.
     */
    public static final int QUADS_PER_STRIP = SIDES * (STATIONS.length - 1);
    /**
     * Used as the origin so distanceSquared against it gives a vector's squared length.
     */
    private static final TrailProfile.Point ZERO = new TrailProfile.Point(0.0, 0.0, 0.0);
    /**
     * u is the station fraction along the span, v the fraction around the ring from 0 to 1, and
     * alpha the final opacity.
     */
    public record Vertex(
            TrailProfile.Point position,
            double u,
            double v,
            float alpha) {}
    public record Quad(
            Vertex a,
            Vertex b,
            Vertex c,
            Vertex d,
            TrailProfile.Point normal) {}

    /**
     * Same as the full overload with no lunge, so the tail cap is just shape.maxTail().
     */
    public static List<Quad> mesh(List<TrailHistory.Sample> samples, TrailProfile.Thrust shape,
                                  TrailProfile.Layer layer, double now, double lifetime) {
        return mesh(samples, shape, layer, now, lifetime, 0.0);
    }

    public static List<Quad> mesh(List<TrailHistory.Sample> samples, TrailProfile.Thrust shape,
                                  TrailProfile.Layer layer, double now, double lifetime,
                                  double lungeDistance) {
        // Lunge widens the tail clamp, so a NaN, infinite or negative value is rejected before any
        // strip is built.
        if (!Double.isFinite(lungeDistance) || lungeDistance < 0) throw new IllegalArgumentException("Invalid thrust lunge distance");
        ArrayList<Quad> result = new ArrayList<>();
        int end = samples.size() - 1;
        int strips = 0;
        // Walks back from the newest sample; strips past the eighth, counted from the newest, are
        // dropped.
        while (end >= 0 && strips < MAX_STRIPS) {
            int start = end;
            while (start > 0 && samples.get(start - 1).strip() == samples.get(end).strip()) start--;
            append(result, samples.get(start), samples.get(end), shape, layer, now, lifetime, lungeDistance);
            end = start - 1;
            strips++;
        }
        return List.copyOf(result);
    }

    private static void append(List<Quad> output, TrailHistory.Sample oldest, TrailHistory.Sample head,
                               TrailProfile.Thrust shape, TrailProfile.Layer layer, double now,
                               double lifetime, double lungeDistance) {
        double fade = TrailHistory.alpha(now, head.birth(), lifetime);
        // rise is a smoothstep of head.u over 0 to 0.18: u 0.09 gives 0.5, u 0.045 gives about
        // 0.156, and u at or above 0.18 gives 1.
        double rise = Math.clamp(head.u() / 0.18, 0.0, 1.0);
        rise = rise * rise * (3.0 - 2.0 * rise);
        // Nothing is drawn once the head has faded out, while rise is zero, or when root and tip
        // are closer than 1e-4, so there is no axis.
        if (fade <= 0.0 || rise <= 0.0
                || head.root().distanceSquared(head.tip()) < 1e-8) return;
        TrailProfile.Point axis = head.tip().subtract(head.root()).normalized();
        TrailProfile.Point axisRoot = head.root();
        TrailProfile.Point oldestAxisRoot = oldest.root();
        TrailProfile.Point axisTip = head.tip();
        // Shaft-aligned shapes take the axis from the blade with its sideways part removed,
        // sideways being the root-to-orientation direction; when centered, the axis also starts at
        // the orientation points instead of the roots.
        if (shape.shaftAligned()) {
            if (head.orientation() == null) return;
            TrailProfile.Point lateral = head.orientation().subtract(head.root()).normalized();
            if (shape.centeredOnOrientation()) {
                if (oldest.orientation() == null) return;
                axisRoot = head.orientation();
                oldestAxisRoot = oldest.orientation();
            }
            TrailProfile.Point blade = head.tip().subtract(axisRoot);
            double across = blade.x() * lateral.x() + blade.y() * lateral.y()
                    + blade.z() * lateral.z();
            TrailProfile.Point forward = blade.subtract(lateral.scale(across));
            // Skip when the blade points only sideways and has no forward part.
            if (forward.distanceSquared(ZERO) < 1e-8) return;
            axis = forward.normalized();
            axisTip = axisRoot.add(forward);
        }
        // tail is how far the head's axis root has moved ahead of the oldest one's along the axis,
        // clamped to 0..maxTail+lunge; with 0.6 ahead, maxTail 0.5 and no lunge, the root is
        // pushed 0.5 back.
        TrailProfile.Point behind = axisRoot.subtract(oldestAxisRoot);
        double tail = Math.clamp(behind.x() * axis.x() + behind.y() * axis.y() + behind.z() * axis.z(),
                0.0, shape.maxTail() + lungeDistance);
        TrailProfile.Point root = axisRoot.subtract(axis.scale(tail));
        TrailProfile.Point tip = axisTip.add(axis.scale(shape.tipExtension()));
        // The layer's two fractions pick a sub-span of root-to-tip as the cone's base a and its
        // point b.
        TrailProfile.Point a = root.lerp(tip, layer.rootFraction());
        TrailProfile.Point b = root.lerp(tip, layer.tipFraction());

        // The reference must not be nearly parallel to the axis or the cross product would vanish,
        // so a near-vertical axis uses z instead of y.
        TrailProfile.Point reference = Math.abs(axis.y()) < 0.95
                ? new TrailProfile.Point(0, 1, 0) : new TrailProfile.Point(0, 0, 1);
        TrailProfile.Point right = axis.cross(reference).normalized();
        TrailProfile.Point up = right.cross(axis).normalized();
        if (shape.flat()) {
            // Flat ribbons take their width direction from the orientation point,
            // projected off the axis; the thickness is scaled down by the ratio.
            if (head.orientation() == null) return;
            TrailProfile.Point lateral = head.orientation().subtract(head.root());
            double along = lateral.x() * axis.x() + lateral.y() * axis.y()
                    + lateral.z() * axis.z();
            right = lateral.subtract(axis.scale(along)).normalized();
            // Skip when the orientation point lies on the axis and leaves no sideways direction to
            // normalize.
            if (right.distanceSquared(ZERO) < 0.5) return;
            up = right.cross(axis).normalized().scale(shape.thicknessRatio());
        }
        // Radius never drops below 0.001, even when a negative layer offset would make it smaller.
        double radius = Math.max(0.001, shape.radius() + layer.offset());
        // Rebuilds the cone from its half-angle. With radius 1 and length 1 the half-angle is 45
        // degrees; a 10 degree reduction leaves 40, slant is about 1.414, so a moves to about
        // 1.083 behind b and the radius becomes about 0.909.
        if (shape.openingAngleReduction() != 0.0 || shape.slantScale() != 1.0) {
            double length = Math.sqrt(a.distanceSquared(b));
            double halfAngle = Math.atan2(radius, length)
                    - Math.toRadians(shape.openingAngleReduction()) / 2.0;
            // A reduction of at least twice the base half-angle leaves no cone.
            if (halfAngle <= 0) throw new IllegalArgumentException("Thrust opening reduction collapses the cone");
            double slant = Math.hypot(length, radius) * shape.slantScale();
            a = b.subtract(axis.scale(slant * Math.cos(halfAngle)));
            radius = slant * Math.sin(halfAngle);
        }
        // A low rise shrinks the cone toward zero, and fading narrows it down to 70 percent of
        // full width.
        radius *= rise * (0.7 + 0.3 * fade);

        // Each band between consecutive stations gets one quad per side; on the last side, side +
        // 1 reaches SIDES, a full turn that lands on side 0's position.
        for (int ring = 1; ring < STATIONS.length; ring++) {
            for (int side = 0; side < SIDES; side++) {
                Vertex p = vertex(a, b, right, up, radius, ring - 1, side, oldest, head,
                        layer, now, lifetime, rise);
                Vertex q = vertex(a, b, right, up, radius, ring - 1, side + 1, oldest, head,
                        layer, now, lifetime, rise);
                Vertex r = vertex(a, b, right, up, radius, ring, side + 1, oldest, head,
                        layer, now, lifetime, rise);
                Vertex s = vertex(a, b, right, up, radius, ring, side, oldest, head,
                        layer, now, lifetime, rise);
                // The normal comes from the p-to-q and p-to-s edges; if they give no direction,
                // the p-to-r diagonal replaces p-to-q.
                TrailProfile.Point normal = q.position().subtract(p.position())
                        .cross(s.position().subtract(p.position())).normalized();
                if (normal.distanceSquared(ZERO) < 1e-8) {
                    normal = r.position().subtract(p.position())
                            .cross(s.position().subtract(p.position())).normalized();
                }
                output.add(new Quad(p, q, r, s, normal));
            }
        }
    }

    /**
     * Places one corner at fraction u between a and b, pushed out around the ring by radius times
     * (1 - u), so the cone closes to a point at b.
     */
    private static Vertex vertex(TrailProfile.Point a, TrailProfile.Point b,
                                 TrailProfile.Point right, TrailProfile.Point up, double radius,
                                 int ring, int side, TrailHistory.Sample oldest,
                                 TrailHistory.Sample head, TrailProfile.Layer layer,
                                 double now, double lifetime, double rise) {
        double u = STATIONS[ring];
        double v = side / (double) SIDES;
        // The layer rotation, in degrees, turns the whole ring.
        double angle = Math.PI * 2 * v + Math.toRadians(layer.thrustRotation());
        TrailProfile.Point radial = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
        TrailProfile.Point point = a.lerp(b, u).add(radial.scale(radius * (1 - u)));
        // Age is read from a birth time interpolated by u, so the base at a takes the oldest
        // sample's age and fades first.
        double birth = oldest.birth() + (head.birth() - oldest.birth()) * u;
        // Opacity also ramps up over the first tenth of the span: u 0.05 gives half.
        float alpha = (float) (layer.opacity() * rise * Math.min(1, u / 0.10)
                * TrailHistory.alpha(now, birth, lifetime));
        return new Vertex(point, u, v, alpha);
    }

    private ThrustTrailGeometry() {}
}
