/*
 * Builds two quad lists for Argalia's eruption. The first is a flat ground warning whose opacity
 * grows over the preparation time. The second is a set of vertical fire columns that rise within a
 * few ticks and then fade over a fixed lifetime. Both walk each danger ring, given as an inner and
 * outer radius pair, and lay three layers of brush strokes around it with different phase offsets,
 * radii and opacities. polar places each corner around the origin and maps it into the body or
 * ribbon texture region. color packs opacity into the alpha byte of white. Ages outside the valid
 * range yield an empty list.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.boss.ArgaliaSecondPhaseRules;

import java.util.ArrayList;
import java.util.List;

/** Builds Argalia's ground warning and the rising fire columns over the danger rings. */
public final class ArgaliaEruptionMesh {
    /** Capacity hint for the warning mesh. */
    public static final int MAX_WARNING_QUADS = 648;
    /** Capacity hint for the eruption mesh. */
    public static final int MAX_ERUPTION_QUADS = 1944;
    /**
     * The eruption is drawn for ages from 0 up to, but not including, 20 ticks.
     */
    public static final double ERUPTION_LIFETIME_TICKS = 20.0D;

    /**
     * Brushes are spread evenly around the ring, one slot every 30 degrees.
     */
    private static final int BRUSHES = 12;
    /**
     * Sections per brush for unclustered layers; clustered layers use 4.
     */
    private static final int CURVE_SEGMENTS = 8;
    private static final double TAU = Math.PI * 2.0D;

    /**
     * Normalised texture rectangle that the 0..1 U and V of a quad are mapped into.
     */
    private record Paint(double minU, double maxU, double minV, double maxV) {}

    private static final Paint BODY = new Paint(
            45.0D / 2560.0D, 2525.0D / 2560.0D, 28.0D / 512.0D, 484.0D / 512.0D);
    private static final Paint RIBBON = new Paint(
            105.0D / 2560.0D, 2495.0D / 2560.0D, 44.0D / 512.0D, 460.0D / 512.0D);

    public static List<ArgaliaSlashMesh.Quad> warning(double ageTicks) {
        return warning(ageTicks, ArgaliaSecondPhaseRules.ERUPTION_PREPARE_TICKS, ArgaliaSecondPhaseRules.DANGER_RINGS);
    }

    public static List<ArgaliaSlashMesh.Quad> warning(
            double ageTicks, double durationTicks, double[][] dangerRings) {
        // A NaN age, a negative age or an age at or past the duration gives an empty list; a zero
        // duration therefore returns before the division below.
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0D || ageTicks >= durationTicks) return List.of();
        // Fraction of the warning elapsed; for example, at half the duration layer 0 opacity is
        // 0.46 + 0.35 * 0.5 = 0.635.
        double growth = ageTicks / durationTicks;
        var mesh = new ArrayList<ArgaliaSlashMesh.Quad>(MAX_WARNING_QUADS);
        // Each ring yields 12*8 + 12*8 + 6*4 = 216 quads, so the 648 capacity hint fits three
        // rings.
        for (double[] ring : dangerRings) {
            double span = ring[1] - ring[0];
            groundBrushes(mesh, ring[0], ring[1], 0, 0.46D + 0.35D * growth, 0.0D, 1.0D, false);
            // The second layer covers only the middle 12% to 88% of the ring's width.
            groundBrushes(mesh, ring[0] + span * 0.12D, ring[0] + span * 0.88D, 1,
                    0.48D + 0.38D * growth, 0.0D, 1.0D, false);
            // The third layer is a narrow band from 48% to 77% of the width, drawn on every other
            // brush and over only part of each brush's slot.
            groundBrushes(mesh, ring[0] + span * 0.48D, ring[0] + span * 0.77D, 2,
                    0.25D + 0.32D * growth, 0.17D, 0.63D, true);
        }
        return List.copyOf(mesh);
    }

    private static void groundBrushes(
            List<ArgaliaSlashMesh.Quad> mesh,
            double innerRadius,
            double outerRadius,
            int layer,
            double opacity,
            double vStart,
            double vEnd,
            boolean clustered) {
        // Clustered layers use brushes 0, 2, ..., 10 (six of them) with four sections each.
        int sectionCount = clustered ? 4 : CURVE_SEGMENTS;
        for (int brush = 0; brush < BRUSHES; brush += clustered ? 2 : 1) {
            // Shifts a layer's brushes by a fraction of the 30 degree spacing; for layer 1, 0.31
            // of a slot is about 9.3 degrees.
            double phase = layer == 1 ? 0.31D : layer == 2 ? 0.62D : 0.0D;
            for (int section = 0; section < sectionCount; section++) {
                double t0 = section / (double) sectionCount;
                double t1 = (section + 1) / (double) sectionCount;
                // A brush spans from (brush + phase + vStart) / 12 to (brush + phase + vEnd) / 12
                // of a full turn; with vStart 0 and vEnd 1 it fills its whole slot.
                double a0 = TAU * (brush + phase + vStart + (vEnd - vStart) * t0) / BRUSHES;
                double a1 = TAU * (brush + phase + vStart + (vEnd - vStart) * t1) / BRUSHES;
                double half = (a1 - a0) / 2.0D;
                // Pushing the inner corners out by 1 / cos(half-angle) puts the midpoint of the
                // straight inner edge on the inner radius, so the edge does not dip inside it.
                double localInner = innerRadius / Math.cos(half);
                // Stacks the layers slightly apart vertically so coplanar quads do not z-fight.
                double y = 0.012D * layer;
                mesh.add(new ArgaliaSlashMesh.Quad(
                        polar(localInner, a0, y, t0, 0.0D, layer),
                        polar(localInner, a1, y, t1, 0.0D, layer),
                        polar(outerRadius, a1, y, t1, 1.0D, layer),
                        polar(outerRadius, a0, y, t0, 1.0D, layer),
                        layer,
                        color(opacity)));
            }
        }
    }

    public static List<ArgaliaSlashMesh.Quad> eruption(double ageTicks) {
        return eruption(ageTicks, ArgaliaSecondPhaseRules.ERUPTION_HEIGHT, ArgaliaSecondPhaseRules.DANGER_RINGS);
    }

    public static List<ArgaliaSlashMesh.Quad> eruption(
            double ageTicks, double maximumHeight, double[][] dangerRings) {
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0D || ageTicks >= ERUPTION_LIFETIME_TICKS) {
            return List.of();
        }
        // The columns reach full height by age 2: age 0 gives 1/3, age 1 gives 2/3 and age 2 gives
        // 1.
        double rise = Math.min(1.0D, (ageTicks + 1.0D) / 3.0D);
        double columnHeight = maximumHeight * rise;
        // Fade is 1 at age 0 and about 0.435 at age 10 (0.5 to the power 1.2).
        double fade = Math.pow(1.0D - ageTicks / ERUPTION_LIFETIME_TICKS, 1.2D);
        var mesh = new ArrayList<ArgaliaSlashMesh.Quad>(MAX_ERUPTION_QUADS);

        for (double[] ring : dangerRings) {
            double span = ring[1] - ring[0];
            // Three columns per ring at 16%, 50% and 84% of the ring's width. That is 648 quads
            // per ring, so the 1944 hint fits three rings.
            for (int depth = 0; depth < 3; depth++) {
                double radius = ring[0] + span * (0.16D + 0.34D * depth);
                double phase = depth * 0.27D;
                verticalBrushes(mesh, radius, columnHeight, 0, 0.66D * fade, phase, 0.0D, 1.0D, false);
                // Each later layer sits slightly further out, so the layers do not share a
                // surface.
                verticalBrushes(mesh, radius + 0.024D, columnHeight, 1, 0.76D * fade,
                        phase + 0.34D, 0.10D, 0.90D, false);
                verticalBrushes(mesh, radius + 0.048D, columnHeight, 2, 0.52D * fade,
                        phase + 0.66D, 0.28D, 0.76D, true);
            }
        }
        return List.copyOf(mesh);
    }

    private static void verticalBrushes(
            List<ArgaliaSlashMesh.Quad> mesh,
            double radius,
            double columnHeight,
            int layer,
            double opacity,
            double phase,
            double vStart,
            double vEnd,
            boolean clustered) {
        int sectionCount = clustered ? 4 : CURVE_SEGMENTS;
        for (int brush = 0; brush < BRUSHES; brush += clustered ? 2 : 1) {
            for (int section = 0; section < sectionCount; section++) {
                // Here texture V runs along the brush and U runs from the ground (0) to the top
                // (1), the reverse of the warning's mapping.
                double v0 = section / (double) sectionCount;
                double v1 = (section + 1) / (double) sectionCount;
                double a0 = TAU * (brush + phase + vStart + (vEnd - vStart) * v0) / BRUSHES;
                double a1 = TAU * (brush + phase + vStart + (vEnd - vStart) * v1) / BRUSHES;
                mesh.add(new ArgaliaSlashMesh.Quad(
                        polar(radius, a0, 0.0D, 0.0D, v0, layer),
                        polar(radius, a1, 0.0D, 0.0D, v1, layer),
                        polar(radius, a1, columnHeight, 1.0D, v1, layer),
                        polar(radius, a0, columnHeight, 1.0D, v0, layer),
                        layer,
                        color(opacity)));
            }
        }
    }

    private static ArgaliaSlashMesh.Vertex polar(
            double radius,
            double angle,
            double y,
            double u,
            double v,
            int layer) {
        // Layer 0 uses the body texture region; every other layer uses the ribbon region.
        var paint = layer == 0 ? BODY : RIBBON;
        return new ArgaliaSlashMesh.Vertex(
                (float) (radius * Math.cos(angle)),
                (float) y,
                (float) (radius * Math.sin(angle)),
                (float) (paint.minU + (paint.maxU - paint.minU) * u),
                (float) (paint.minV + (paint.maxV - paint.minV) * v));
    }

    private static int color(double opacity) {
        // Opacity is clamped, scaled to 0..255 and shifted into the alpha byte over white RGB; for
        // example, 0.5 becomes 128, giving 0x80FFFFFF.
        return (int) Math.round(Math.clamp(opacity, 0.0D, 1.0D) * 255.0D) << 24 | 0xFFFFFF;
    }

    private ArgaliaEruptionMesh() {}
}
