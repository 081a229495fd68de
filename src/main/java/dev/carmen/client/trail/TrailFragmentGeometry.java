/*
 * Scatters small shard-like quads over the space swept between consecutive trail samples. Each
 * shard has a fixed phase across the swing and is emitted when that phase falls between two
 * adjacent samples' u values, with its birth time interpolated there. From that birth, the shard's
 * age, scaled by speed, moves it along the blade point's motion with a sideways deflection and
 * shrinks and fades it until profile.lifetime(). Per-shard offsets come from a hash of shard,
 * window and channel, so a shard keeps the same values every frame.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.List;

public final class TrailFragmentGeometry {
    /**
     * Total cap across all sample pairs; the newest pairs fill it first.
     */
    public static final int MAX_QUADS = 48;
    private static final TrailProfile.Point ZERO = new TrailProfile.Point(0.0, 0.0, 0.0);

    public static List<ThrustTrailGeometry.Quad> mesh(List<TrailHistory.Sample> samples,
                                                      TrailProfile.Fragments profile,
                                                      double now, double speed) {
        if (profile == null) return List.of();
        if (!Double.isFinite(speed) || speed <= 0 || !Double.isFinite(now)) {
            throw new IllegalArgumentException("Invalid fragment clock");
        }
        ArrayList<ThrustTrailGeometry.Quad> result = new ArrayList<>();
        // Pairs run newest first.
        for (int index = samples.size() - 1; index > 0 && result.size() < MAX_QUADS; index--) {
            TrailHistory.Sample a = samples.get(index - 1);
            TrailHistory.Sample b = samples.get(index);
            // Only pairs from the same strip and window, with rising birth and u, are used; this
            // also keeps the blend divisor positive.
            if (a.strip() != b.strip() || a.window() != b.window()
                    || b.birth() <= a.birth() || b.u() <= a.u()) continue;
            for (int shard = profile.count() - 1; shard >= 0 && result.size() < MAX_QUADS; shard--) {
                // Phases are spread evenly: with count 4 they are 0.125, 0.375, 0.625 and 0.875,
                // so a pair with u from 0.3 to 0.7 emits the shards at 0.625 and 0.375.
                double phase = (shard + 0.5) / profile.count();
                if (phase <= a.u() || phase > b.u()) continue;
                double blend = (phase - a.u()) / (b.u() - a.u());
                double birth = a.birth() + (b.birth() - a.birth()) * blend;
                // Age counts from the interpolated birth, scaled by speed; shards not yet born or
                // past their lifetime are skipped.
                double age = (now - birth) * speed;
                if (age < 0 || age >= profile.lifetime()) continue;
                double scatter = random(shard, b.window(), 0);
                // Each shard starts between 45 and 95 percent of the way from root to tip.
                double fraction = 0.45 + 0.50 * random(shard, b.window(), 1);
                TrailProfile.Point before = a.root().lerp(a.tip(), fraction);
                TrailProfile.Point after = b.root().lerp(b.tip(), fraction);
                TrailProfile.Point tangent = after.subtract(before).normalized();
                // A tangent that fails to normalize means the point did not move.
                if (tangent.distanceSquared(ZERO) < 0.5) continue;
                TrailProfile.Point axis = a.tip().subtract(a.root())
                        .lerp(b.tip().subtract(b.root()), blend).normalized();
                // The sideways direction tries the blade axis, then the orientation direction,
                // then world y or z, each with its part along the tangent removed, and takes the
                // first that normalizes.
                TrailProfile.Point side = perpendicular(axis, tangent);
                if (side.distanceSquared(ZERO) < 0.5 && a.orientation() != null && b.orientation() != null) {
                    side = perpendicular(a.orientation().subtract(a.root())
                            .lerp(b.orientation().subtract(b.root()), blend), tangent);
                }
                if (side.distanceSquared(ZERO) < 0.5) {
                    side = perpendicular(Math.abs(tangent.y()) < 0.95
                            ? new TrailProfile.Point(0, 1, 0) : new TrailProfile.Point(0, 0, 1), tangent);
                }
                // Scatter tilts the flight direction by up to 0.15 of the side vector either way
                // before renormalizing.
                TrailProfile.Point velocity = tangent.add(side.scale((scatter - 0.5) * 0.30)).normalized();
                TrailProfile.Point center = before.lerp(after, blend).add(velocity.scale(profile.speed() * age));
                double fade = TrailHistory.alpha(age, 0.0, profile.lifetime());
                // Size varies per shard from 0.75 to 1.25 times profile.size() and shrinks to 70
                // percent as the shard fades.
                double extent = profile.size() * (0.75 + 0.50 * random(shard, b.window(), 2))
                        * (0.70 + 0.30 * fade);
                // The quad spans 1.3 extents along the tangent but only 0.4 across it.
                TrailProfile.Point along = tangent.scale(extent * 0.65);
                TrailProfile.Point across = side.scale(extent * 0.20);
                TrailProfile.Point normal = tangent.cross(side).normalized();
                float alpha = (float) (profile.opacity() * fade);
                result.add(new ThrustTrailGeometry.Quad(
                        vertex(center.subtract(along).subtract(across), 0, 0, alpha),
                        vertex(center.add(along).subtract(across), 1, 0, alpha),
                        vertex(center.add(along).add(across), 1, 1, alpha),
                        vertex(center.subtract(along).add(across), 0, 1, alpha), normal));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Removes the part of value along axis and normalizes the rest; axis must have unit length for
     * the projection to be exact.
     */
    private static TrailProfile.Point perpendicular(TrailProfile.Point value, TrailProfile.Point axis) {
        return value.subtract(axis.scale(value.x() * axis.x() + value.y() * axis.y()
                + value.z() * axis.z())).normalized();
    }

    private static ThrustTrailGeometry.Vertex vertex(TrailProfile.Point point, double u, double v, float alpha) {
        return new ThrustTrailGeometry.Vertex(point, u, v, alpha);
    }

    /**
     * Integer multiply-and-xor mix of the three inputs; int overflow wraps, and clearing the sign
     * bit maps the result into 0 to 1 inclusive.
     */
    private static double random(int shard, int window, int channel) {
        int hash = (shard + 1) * 0x45d9f3b;
        hash ^= (window + 1) * 0x119de1f3;
        hash ^= (channel + 1) * 0x27d4eb2d;
        hash = (hash ^ (hash >>> 16)) * 0x45d9f3b;
        hash = (hash ^ (hash >>> 16)) * 0x45d9f3b;
        hash ^= hash >>> 16;
        return (hash & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
    }

    private TrailFragmentGeometry() {}
}
