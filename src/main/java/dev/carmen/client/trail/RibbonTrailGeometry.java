/*
 * Turns each adjacent pair of samples within one strip into a quad. The quad spans the layer's
 * band between root and tip, is pushed along its normal by the layer offset, and has vertex alpha
 * faded by age through TrailHistory.alpha.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.List;

/** Converts a history snapshot into ribbon quads for one trail layer. */
public final class RibbonTrailGeometry {
    private RibbonTrailGeometry() {}

    public record Vertex(TrailProfile.Point position, double u, double v, int alpha) {}

    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, TrailProfile.Point normal) {}

    public static List<Quad> mesh(List<TrailHistory.Sample> samples, TrailProfile.Layer layer, double now, double lifetime) {
        ArrayList<Quad> quads = new ArrayList<>();
        double oldRootAmount = layer.rootFraction();
        double oldTipAmount = layer.tipFraction();
        // Ribbon width rescales the band around its centre. Example: fractions 0.2 and 0.8 with
        // width 0.5 give centre 0.5, half 0.15, and a band of 0.35 to 0.65.
        if (layer.ribbonWidth() != 1.0) {
            double centre = (oldRootAmount + oldTipAmount) * 0.5;
            double half = (oldTipAmount - oldRootAmount) * 0.5 * layer.ribbonWidth();
            oldRootAmount = centre - half;
            oldTipAmount = centre + half;
        }

        for (int sampleIndex = 1; sampleIndex < samples.size(); sampleIndex++) {
            TrailHistory.Sample older = samples.get(sampleIndex - 1);
            TrailHistory.Sample newer = samples.get(sampleIndex);
            // Pairs that straddle a strip break get no quad.
            if (older.strip() != newer.strip()) continue;
            TrailProfile.Point first = older.tip().subtract(older.root());
            TrailProfile.Point second = newer.tip().subtract(older.tip());
            // The normal crosses the blade direction with the tip's motion, so a stationary tip or
            // motion along the blade gives a near-zero normal and the pair is skipped.
            TrailProfile.Point normal = first.cross(second).normalized();
            if (normal.distanceSquared(new TrailProfile.Point(0, 0, 0)) < 1.0E-8) continue;
            TrailProfile.Point offset = normal.scale(layer.offset());
            // The product is truncated toward zero into an integer alpha.
            int oldAlpha = (int) (255.0 * layer.opacity() * TrailHistory.alpha(now, older.birth(), lifetime));
            int newAlpha = (int) (255.0 * layer.opacity() * TrailHistory.alpha(now, newer.birth(), lifetime));
            // Vertices run older-root, older-tip, newer-tip, newer-root; v is 0 on the root side
            // and 1 on the tip side.
            quads.add(new Quad(
                    new Vertex(older.root().lerp(older.tip(), oldRootAmount).add(offset), older.u(), 0, oldAlpha),
                    new Vertex(older.root().lerp(older.tip(), oldTipAmount).add(offset), older.u(), 1, oldAlpha),
                    new Vertex(newer.root().lerp(newer.tip(), oldTipAmount).add(offset), newer.u(), 1, newAlpha),
                    new Vertex(newer.root().lerp(newer.tip(), oldRootAmount).add(offset), newer.u(), 0, newAlpha),
                    normal));
        }
        return List.copyOf(quads);
    }
}
