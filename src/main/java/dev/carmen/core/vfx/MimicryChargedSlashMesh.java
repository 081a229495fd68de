/*
 * Builds a deterministic quad mesh for a charged strike: a flat arc for stages 0 and 1, or a
 * tapering, twisted column for stage 2. build validates its inputs, derives a phase from the seed
 * and a fade from the age, then hands off to arc or thrust, which lay out strips of quads and send
 * each corner through arcVertex or axisVertex. Every corner passes through vertex, which mirrors x
 * for the left hand, and every quad gets white with an alpha from argb. Each quad carries a layer
 * that selects its texture region.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;

/** Deterministic meshes for charged Mimicry strike energy. */
public final class MimicryChargedSlashMesh
{
    /**
     * Ages from 0 up to but not including this many ticks produce geometry.
     */
    public static final int LIFETIME_TICKS = 11;
    /**
     * Upper bound for one mesh and the list's starting capacity: arc emits 192 quads and thrust
     * 360.
     */
    public static final int MAX_QUADS = 384;

    private static final int ARC_SEGMENTS = 28;
    private static final int AXIS_SEGMENTS = 16;

    /** Texture crop used by a mesh layer. */
    private record PaintRegion(double minU, double maxU, double minV, double maxV) {}

    /**
     * Pixel crops of a 512 by 128 image given as 0..1 fractions; the body crop backs layer 0 and
     * the ribbon crop backs layers 1 and 2.
     */
    private static final PaintRegion BODY_PAINT = new PaintRegion(
        9.0D / 512.0D,
        505.0D / 512.0D,
        7.0D / 128.0D,
        121.0D / 128.0D
    );
    private static final PaintRegion RIBBON_PAINT = new PaintRegion(
        21.0D / 512.0D,
        499.0D / 512.0D,
        11.0D / 128.0D,
        115.0D / 128.0D
    );

    public record Vertex(double x, double y, double z, float u, float v) {}

    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int layer, int color) {}

    /**
     * An age outside the lifetime returns an empty list rather than throwing, while bad geometry
     * throws, and stage 2 with zero length also returns empty. Stage 0 bends the arc at radius
     * length, stage 1 at radius radius, and stage 2 uses both for the column's width and length.
     */
    public static List<Quad> build(
        int stage,
        double radius,
        double length,
        double offset,
        double degrees,
        double ageTicks,
        long seed,
        boolean leftHand
    )
    {
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0D || ageTicks >= LIFETIME_TICKS) return List.of();
        if (stage < 0 || stage > 2
            || !Double.isFinite(radius) || radius <= 0.0D
            || !Double.isFinite(length) || length < 0.0D
            || !Double.isFinite(offset) || offset < 0.0D
            || !Double.isFinite(radius + length + offset)
            || !Double.isFinite(degrees) || degrees < 0.0D || degrees > 360.0D
            || (stage == 1 && degrees == 0.0D))
        {
            throw new IllegalArgumentException("Invalid charged Mimicry strike geometry");
        }
        if (stage == 2 && length == 0.0D) return List.of();
        // The low 16 bits of the seed map to a phase in [0, 2π), so seeds sharing those bits give
        // identical meshes.
        var phase = (seed & 0xFFFFL) * Math.PI * 2.0D / 65_536.0D;
        // Full strength for the first two ticks, then falling to 0 at LIFETIME_TICKS: at age 6.5,
        // (4.5 / 9)^1.35 is about 0.39; both branches give 1 at age 2, so there is no jump.
        var fade = ageTicks <= 2.0D ? 1.0D : Math.pow((LIFETIME_TICKS - ageTicks) / 9.0D, 1.35D);
        var quads = new ArrayList<Quad>(MAX_QUADS);
        if (stage == 2) thrust(quads, radius, length, ageTicks, phase, fade, leftHand);
        else arc(
            quads,
            stage,
            stage == 0 ? length : radius,
            Math.toRadians(degrees * 0.5D),
            ageTicks,
            fade,
            leftHand
        );
        return List.copyOf(quads);
    }

    private static void arc(
        ArrayList<Quad> quads,
        int stage,
        double radius,
        double halfArc,
        double ageTicks,
        double fade,
        boolean leftHand
    )
    {
        // Four radial bands of the body, spanning 20% to 100% of the radius once arcVertex applies
        // its width, each cut into 28 segments along the arc.
        var radialLayers = new double[] {0.0D, 0.30D, 0.50D, 0.68D, 1.0D};
        for (var layer = 0; layer < radialLayers.length - 1; ++layer)
        {
            for (var i = 0; i < ARC_SEGMENTS; ++i)
            {
                var t0 = i / (double) ARC_SEGMENTS;
                var t1 = (i + 1) / (double) ARC_SEGMENTS;
                arcQuad(quads, stage, radius, halfArc, ageTicks, leftHand, t0, t1, radialLayers[layer],
                    radialLayers[layer + 1], 0, fade * 0.96D);
            }
        }
        // Two ribbon strokes laid over the body.
        for (var edge = 0; edge < 2; ++edge)
        {
            // The inner stroke covers radial 0.16 to 0.64 and the outer 0.52 to 0.93, overlapping
            // in between.
            var edgeStart = edge == 0 ? 0.16D : 0.52D;
            var edgeEnd = edge == 0 ? 0.64D : 0.93D;
            for (var i = 0; i < ARC_SEGMENTS; ++i)
            {
                var t0 = i / (double) ARC_SEGMENTS;
                var t1 = (i + 1) / (double) ARC_SEGMENTS;
                arcQuad(quads, stage, radius, halfArc, ageTicks, leftHand, t0, t1, edgeStart, edgeEnd,
                    1, fade * 0.94D);
            }
        }
        // Layer 2 adds two shorter accents in a narrow radial band, over 12% to 40% and 59% to 85%
        // of the arc's length, at lower alpha.
        for (var side = 0; side < 2; ++side)
        {
            var t0 = side == 0 ? 0.12D : 0.59D;
            var t1 = side == 0 ? 0.40D : 0.85D;
            for (var i = 0; i < 12; ++i)
            {
                var start = t0 + (t1 - t0) * i / 12.0D;
                var end = t0 + (t1 - t0) * (i + 1) / 12.0D;
                arcQuad(quads, stage, radius, halfArc, ageTicks, leftHand, start, end, 0.49D, 0.65D,
                    2, fade * 0.65D);
            }
        }
    }

    private static void arcQuad(
        ArrayList<Quad> quads,
        int stage,
        double radius,
        double halfArc,
        double ageTicks,
        boolean leftHand,
        double t0,
        double t1,
        double radial0,
        double radial1,
        int layer,
        double alpha
    )
    {
        // Body quads take v from their radial band so the body texture spans the whole width;
        // ribbon and accent quads stretch the full v range over their own band.
        var v0 = layer == 0 ? radial0 : 0.0D;
        var v1 = layer == 0 ? radial1 : 1.0D;
        quads.add(new Quad(
            arcVertex(stage, radius, halfArc, ageTicks, t0, radial0, v0, layer, leftHand),
            arcVertex(stage, radius, halfArc, ageTicks, t1, radial0, v0, layer, leftHand),
            arcVertex(stage, radius, halfArc, ageTicks, t1, radial1, v1, layer, leftHand),
            arcVertex(stage, radius, halfArc, ageTicks, t0, radial1, v1, layer, leftHand),
            layer,
            argb(alpha)
        ));
    }

    private static Vertex arcVertex(
        int stage,
        double radius,
        double halfArc,
        double ageTicks,
        double t,
        double radial,
        double v,
        int layer,
        boolean leftHand
    )
    {
        // Small ripple travelling along the arc over time.
        var ripple = 0.065D * Math.sin(Math.PI * t) * Math.sin(ageTicks * 0.20D);
        // sin(πt) is zero at t 0 and 1, so the tips stay fixed while the middle sways with age.
        var travel = t + ripple;
        var width = 0.20D + 0.80D * radial;
        double x;
        double y;
        double z;
        if (stage == 0)
        {
            // Stage 0 lies in the x = 0 plane and sweeps from +halfArc at t 0 to -halfArc at t 1,
            // measured from +z, so 120 degrees runs from 60 on the +y side to 60 on the -y side.
            var angle = (1.0D - 2.0D * travel) * halfArc;
            x = 0.0D;
            y = radius * width * Math.sin(angle);
            z = radius * width * Math.cos(angle);
        }
        else
        {
            // Stage 1 sweeps across x from -halfArc to +halfArc at a height near 1.15 that shifts
            // by up to 0.23 with the angle and bulges by 0.12 at the middle.
            var angle = (2.0D * travel - 1.0D) * halfArc;
            var side = radius * width;
            x = side * Math.sin(angle);
            y = 1.15D + 0.23D * Math.sin(angle) + 0.12D * Math.sin(Math.PI * travel);
            z = side * Math.cos(angle);
        }
        var region = layer == 0 ? BODY_PAINT : RIBBON_PAINT;
        // u follows t rather than the rippled travel, so the texture stays pinned while the
        // geometry ripples.
        var u = region.minU() + (region.maxU() - region.minU()) * t;
        var atlasV = region.minV() + (region.maxV() - region.minV()) * v;
        return vertex(x, y, z, u, atlasV, leftHand);
    }

    private static void thrust(
        ArrayList<Quad> quads,
        double radius,
        double length,
        double ageTicks,
        double phase,
        double fade,
        boolean leftHand
    )
    {
        // Twelve 30-degree facets close the circle, each split into 16 rings; branch numbers run 0
        // to 11 here, 12 to 17 for ribbons, 18 to 20 for sheets and 21 to 22 for strokes, and
        // axisVertex uses them to vary each strip.
        var facets = 12;
        var rings = AXIS_SEGMENTS;
        // Faceted vortex column.
        for (var facet = 0; facet < facets; ++facet)
        {
            var angle0 = Math.PI * facet / (facets / 2.0D);
            var angle1 = Math.PI * (facet + 1) / (facets / 2.0D);
            for (var ring = 0; ring < rings; ++ring)
            {
                var t0 = ring / (double) rings;
                var t1 = (ring + 1) / (double) rings;
                axisQuad(quads, radius * 0.94D, length, t0, t1, angle0, angle1, facet, ageTicks, phase, 0,
                    fade * 0.90D, leftHand);
            }
        }
        // Six bright ribbons sweep around the faceted column.
        for (var ribbon = 0; ribbon < 6; ++ribbon)
        {
            // Ribbons sit every 60 degrees, each about 45 degrees wide (2 × 0.39 rad), turned
            // slightly by the phase.
            var centre = Math.PI * ribbon / 3.0D + phase * 0.08D;
            var halfWidth = 0.39D;
            for (var ring = 0; ring < rings; ++ring)
            {
                var t0 = ring / (double) rings;
                var t1 = (ring + 1) / (double) rings;
                axisQuad(quads, radius, length, t0, t1, centre - halfWidth, centre + halfWidth, 12 + ribbon,
                    ageTicks, phase, 1, fade * 0.95D, leftHand);
            }
        }
        // Three sheets spanning the column for depth.
        for (var sheet = 0; sheet < 3; ++sheet)
        {
            var centre = Math.PI * sheet / 3.0D + phase * 0.06D;
            for (var ring = 0; ring < rings; ++ring)
            {
                var t0 = ring / (double) rings;
                var t1 = (ring + 1) / (double) rings;
                // Edges half a turn apart put each sheet's two sides on opposite walls, so the
                // strip passes through the column's middle.
                axisQuad(quads, radius * 0.90D, length, t0, t1, centre, centre + Math.PI, 18 + sheet, ageTicks,
                    phase, 1, fade * 0.82D, leftHand);
            }
        }
        // Two short forward strokes mark the direction.
        for (var spoke = 0; spoke < 2; ++spoke)
        {
            var centre = spoke * Math.PI + phase * 0.08D + 0.24D;
            for (var ring = 0; ring < 12; ++ring)
            {
                // The strokes cover only 25% to 90% of the length.
                var t0 = 0.25D + 0.65D * ring / 12.0D;
                var t1 = 0.25D + 0.65D * (ring + 1) / 12.0D;
                axisQuad(quads, radius * 0.985D, length, t0, t1, centre - 0.13D, centre + 0.13D, 21 + spoke,
                    ageTicks, phase, 2, fade * 0.65D, leftHand);
            }
        }
    }

    private static void axisQuad(
        ArrayList<Quad> quads,
        double radius,
        double length,
        double s0,
        double s1,
        double angle0,
        double angle1,
        int branch,
        double ageTicks,
        double phase,
        int layer,
        double alpha,
        boolean leftHand
    )
    {
        // Corners a and b lie on angle0 with v 0 and d and c on angle1 with v 1; listing them as
        // a, b, d, c takes the corners round the quad's edge.
        var centre = (angle0 + angle1) * 0.5D;
        var a = axisVertex(radius, length, s0, angle0, centre, branch, ageTicks, phase, 0.0D, leftHand);
        var b = axisVertex(radius, length, s1, angle0, centre, branch, ageTicks, phase, 0.0D, leftHand);
        var d = axisVertex(radius, length, s1, angle1, centre, branch, ageTicks, phase, 1.0D, leftHand);
        var c = axisVertex(radius, length, s0, angle1, centre, branch, ageTicks, phase, 1.0D, leftHand);
        quads.add(new Quad(a, b, d, c, layer, argb(alpha)));
    }

    private static Vertex axisVertex(
        double radius,
        double length,
        double t,
        double angle,
        double centre,
        int branch,
        double ageTicks,
        double phase,
        double v,
        boolean leftHand
    )
    {
        // split varies with branch and phase; necking shortens each strip to 80% to 97% of the
        // length, except branches 0 and 12, which keep full length.
        var split = Math.sin(branch * 2.17D + phase * 0.67D);
        var necking = branch == 0 || branch == 12
            ? 1.0D
            : 0.80D + 0.17D * split * split;
        double profile;
        // The radius stays full for the first 34% of the length, then tapers to 0 at the tip; at t
        // 0.67 profile is 0.5^0.88, about 0.54.
        if (t <= 0.34D) profile = 1.0D;
        else profile = Math.pow(Math.max(0.0D, (1.0D - t) / 0.66D), 0.88D);
        // The branches twist along their length while each cross-section
        // breathes, producing a vortex rather than a solid tube.
        var counterTwist = Math.sin(t * Math.PI) * (0.13D + ageTicks * 0.015D) + phase * 0.04D;
        var wobble = Math.sin(angle * 2.7D + t * 8.4D + phase - ageTicks * 0.20D);
        var breathing = 1.0D - 0.16D * wobble * wobble * Math.sin(Math.PI * t);
        var visibleRadius = radius * profile * breathing;
        // As profile shrinks, flare pulls the corners toward the strip's centre angle, down to 72%
        // of its width at the tip, and splay shifts the narrowing section off axis by up to 7% of
        // the radius.
        var flare = 1.0D - 0.28D * (1.0D - profile);
        var sectionAngle = centre + (angle - centre) * flare + counterTwist;
        var splayAngle = centre + 0.40D * split + phase * 0.04D;
        var splay = radius * (0.035D + 0.035D * split * split) * (1.0D - profile);
        var x = visibleRadius * Math.cos(sectionAngle) + splay * Math.cos(splayAngle);
        var y = visibleRadius * Math.sin(sectionAngle) + splay * Math.sin(splayAngle);
        var z = length * t * necking;
        // u runs from 0.03 to 0.94 along the length, while v is 0 or 1 across the strip.
        return vertex(x, y, z, 0.03D + 0.91D * t, v, leftHand);
    }

    private static Vertex vertex(double x, double y, double z, double u, double v, boolean leftHand)
    {
        // The left-hand mesh is the right-hand one mirrored in x, with nothing else changed.
        return new Vertex(leftHand ? -x : x, y, z, (float) u, (float) v);
    }

    private static int argb(double alpha)
    {
        // Alpha is clamped to 0..1 and stored in the top byte over white, so 0.96 gives 245, or
        // 0xF5FFFFFF.
        var a = (int) Math.round(255.0D * Math.clamp(alpha, 0.0D, 1.0D));
        return a << 24 | 0x00FFFFFF;
    }

    private MimicryChargedSlashMesh() {}
}
