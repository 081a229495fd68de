/*
 * Builds the slash for one age in seconds as a list of quads. It has four concentric body rows,
 * two ribbon strokes and two short secondary strokes, all following one arc. The arc is either
 * flat, a horizontal half circle, or upright, a 100 degree sweep in a vertical plane. Opacity
 * depends only on age, while progress also drives a small wobble of the arc. add turns a span of
 * arc parameter and radial fraction into a quad with its packed color, and point maps each corner
 * to a position and texture coordinates.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry for Argalia's black-flame slash: an arc of quads in body, ribbon and secondary
 * layers that fades out over the slash lifetime.
 */
public final class ArgaliaSlashMesh {
    /** The slash stays fully opaque for the first 2/11 of this lifetime and fades in the rest. */
    public static final double LIFETIME_SECONDS = 0.55D;
    /** Four body rows and two ribbon strokes of full arcs, plus two short secondary strokes. */
    public static final int MAX_QUADS = 192;

    public record Vertex(float x, float y, float z, float u, float v) {}

    /** Corners are ordered around the quad; layers 0/1/2 are body, ribbon and secondary web. */
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int layer, int color) {}

    private record PaintRegion(double minU, double maxU, double minV, double maxV) {}

    /**
     * Quad count is 4*28 body + 2*28 ribbon + 2*12 secondary = 192, which matches MAX_QUADS.
     */
    private static final int ARC_SEGMENTS = 28;
    private static final PaintRegion BODY_PAINT = new PaintRegion(
            45.0D / 2560.0D, 2525.0D / 2560.0D, 28.0D / 512.0D, 484.0D / 512.0D);
    private static final PaintRegion RIBBON_PAINT = new PaintRegion(
            105.0D / 2560.0D, 2495.0D / 2560.0D, 44.0D / 512.0D, 460.0D / 512.0D);

    public static List<Quad> build(boolean diagonal, boolean reverse, double age) {
        // NaN, negative or expired ages give an empty list.
        if (!Double.isFinite(age) || age < 0.0D || age >= LIFETIME_SECONDS) return List.of();
        double progress = age / LIFETIME_SECONDS;
        // 0.1818... is 2/11 and 0.8181... is 9/11, so alpha starts fading from 1 and reaches 0 at
        // the end of the lifetime; progress 0.5 gives about (0.611)^1.35, roughly 0.51.
        double alpha = progress <= 0.18181818181818182D
                ? 1.0D
                : Math.pow((1.0D - progress) / 0.8181818181818182D, 1.35D);
        var quads = new ArrayList<Quad>(MAX_QUADS);
        // Radial boundaries of the four body rows, from centre to outer edge.
        double[] innerRadii = {0.0D, 0.30D, 0.50D, 0.68D, 1.00D};

        for (int ring = 0; ring < innerRadii.length - 1; ring++) {
            for (int segment = 0; segment < ARC_SEGMENTS; segment++) {
                add(quads, diagonal, reverse, segment / (double) ARC_SEGMENTS,
                        (segment + 1) / (double) ARC_SEGMENTS, innerRadii[ring],
                        innerRadii[ring + 1], 0, progress, alpha * 0.96D);
            }
        }

        // The two ribbons cover overlapping radial bands, 0.16 to 0.64 and 0.52 to 0.93.
        for (int ribbon = 0; ribbon < 2; ribbon++) {
            double inner = ribbon == 0 ? 0.16D : 0.52D;
            double outer = ribbon == 0 ? 0.64D : 0.93D;
            for (int segment = 0; segment < ARC_SEGMENTS; segment++) {
                add(quads, diagonal, reverse,
                        segment / (double) ARC_SEGMENTS, (segment + 1) / (double) ARC_SEGMENTS,
                        inner, outer, 1, progress, alpha * 0.94D);
            }
        }
        // The secondary strokes cover only parts of the arc, 0.12 to 0.40 and 0.59 to 0.85, in the
        // narrow band from 0.49 to 0.65, with 12 segments each.
        for (int wing = 0; wing < 2; wing++) {
            double start = wing == 0 ? 0.12D : 0.59D;
            double end = wing == 0 ? 0.40D : 0.85D;
            for (int segment = 0; segment < 12; segment++) {
                add(quads, diagonal, reverse,
                        start + (end - start) * segment / 12.0D,
                        start + (end - start) * (segment + 1) / 12.0D,
                        0.49D, 0.65D, 2, progress, alpha * 0.65D);
            }
        }
        return List.copyOf(quads);
    }

    private static void add(List<Quad> quads, boolean diagonal, boolean reverse, double t0,
            double t1, double inner0, double outer0, int layer, double progress, double alpha) {
        // For the body, texture V follows the radial fraction so the four rows tile one texture;
        // the other layers stretch the full 0..1 across each stroke. The value is passed as
        // point's v argument.
        double uInner = layer == 0 ? inner0 : 0.0D;
        double uOuter = layer == 0 ? outer0 : 1.0D;
        quads.add(new Quad(point(diagonal, reverse, t0, inner0, progress, uInner, layer),
                point(diagonal, reverse, t1, inner0, progress, uInner, layer),
                point(diagonal, reverse, t1, outer0, progress, uOuter, layer),
                point(diagonal, reverse, t0, outer0, progress, uOuter, layer),
                layer, (int) Math.round(255.0D * Math.clamp(alpha, 0.0D, 1.0D)) << 24 | 0xFFFFFF));
    }

    private static Vertex point(boolean diagonal, boolean reverse, double t, double radial,
            double progress, double v, int layer) {
        // A radial fraction of 1 reaches 16 blocks from the centre.
        double radius = 16.0D * radial;
        // The arc sweeps half a circle when flat or 100 degrees when upright; the flow term
        // wobbles the sweep as the slash ages.
        double flow = t + 0.065D * Math.sin(Math.PI * t) * Math.sin(progress * 11.0D * 0.2D);
        // Flat arcs run from -90 to +90 degrees and upright arcs from 0 to 100 degrees. The wobble
        // term is zero at t = 0 and t = 1, so the end points do not move.
        double z = diagonal ? flow * Math.toRadians(100.0D) : (flow - 0.5D) * Math.PI;
        // An upright arc lies in the y-depth plane with x fixed at 0. A flat arc sweeps x and
        // depth around a height near 1.15, with a small vertical wave.
        double x = diagonal ? 0.0D : radius * Math.sin(z);
        double y = diagonal
                ? radius * Math.cos(z)
                : 1.15D + 0.23D * Math.sin(z) + 0.12D * Math.sin(Math.PI * flow);
        double depth = radius * (diagonal ? Math.sin(z) : Math.cos(z));
        // Mirroring applies only to the flat slash; reverse has no effect on an upright one.
        if (reverse && !diagonal) x = -x;
        // Texture U follows t, so the texture runs along the arc.
        var paint = layer == 0 ? BODY_PAINT : RIBBON_PAINT;
        return new Vertex((float) x, (float) y, (float) depth,
                (float) (paint.minU + (paint.maxU - paint.minU) * t),
                (float) (paint.minV + (paint.maxV - paint.minV) * v));
    }

    private ArgaliaSlashMesh() {}
}
