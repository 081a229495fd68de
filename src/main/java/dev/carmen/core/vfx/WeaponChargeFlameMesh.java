/*
 * Builds the charge-flame quads: build walks three layers of twelve ribbons, each cut into eight
 * segments, and asks edge for the four corners of every segment quad. The charge amount sets only
 * the shared opacity. ticks animates the tip length and a travelling wave, and seed turns the
 * whole ring. edge places each corner with flow for the distance along the flame and with side and
 * normal for the offset around that axis.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Charge flame shared by every weapon.
 *
 * <p>Three layers (inner, middle and outer) of ribbons, each split into
 * segments. Every ribbon follows its own radial profile and a travelling-wave
 * lateral path, so the flame tail stays slightly uneven.</p>
 */
public final class WeaponChargeFlameMesh {
    private static final int RIBBONS = 12;
    private static final int SEGMENTS = 8;
    private static final int LAYERS = 3;
    /**
     * One quad per segment, ribbon and layer, so 12 × 8 × 3 = 288; build also uses this as the
     * list capacity.
     */
    public static final int MAX_QUADS = RIBBONS * SEGMENTS * LAYERS;

    public static List<RedMistAuraMesh.Quad> build(Vector3f root, Vector3f flow,
            Vector3f side, Vector3f normal, double length, double widthScale,
            boolean scythe, double amount, double ticks, long seed) {
        amount = Math.clamp(amount, 0.0, 1.0);
        // Smoothstep of the clamped amount: 0 stays 0, 1 stays 1 and 0.5 stays 0.5, with flat
        // slopes at both ends.
        double eased = amount * amount * (3.0 - 2.0 * amount);
        // area runs from 0.08 at no charge to 0.9995 at full charge, which gives a thickness of
        // about 0.0104 and 0.613, and so an inner-layer alpha of 3 and 156.
        double area = 0.08 + 0.9195 * eased;
        // Per-ribbon opacity so that the overlapping ribbons add up to the combined opacity.
        double thickness = 1.0 - Math.pow(1.0 - area, 0.125);
        ArrayList<RedMistAuraMesh.Quad> out = new ArrayList<>(MAX_QUADS);
        for (int layer = 0; layer < LAYERS; layer++)
            for (int ribbon = 0; ribbon < RIBBONS; ribbon++) {
                double angle = ribbon * Math.PI * 2.0 / RIBBONS
                        + layer * 0.13 + Math.floorMod(seed, 1024) * 0.013;
                double base = (0.42 + layer * 0.15);
                int maxAlpha = layer == 0 ? 255 : layer == 1 ? 240 : 210;
                int alpha = (int) Math.round(maxAlpha * thickness);
                int tone = layer == 0 ? 0xC90818 : layer == 1 ? 0xFF1726
                        : 0x980617;
                int argb = (alpha << 24) | tone;
                for (int segment = 0; segment < SEGMENTS; segment++) {
                    double low = segment / (double) SEGMENTS;
                    double high = (segment + 1) / (double) SEGMENTS;
                    // Corners run low-minus, high-minus, high-plus, low-plus around the segment,
                    // and the next segment reuses the same t, so the ribbon has no gaps.
                    out.add(new RedMistAuraMesh.Quad(
                            edge(root, flow, side, normal, length, base,
                                 widthScale, angle, ribbon, layer, ticks, low, -1, scythe),
                            edge(root, flow, side, normal, length, base,
                                 widthScale, angle, ribbon, layer, ticks, high, -1, scythe),
                            edge(root, flow, side, normal, length, base,
                                 widthScale, angle, ribbon, layer, ticks, high, 1, scythe),
                            edge(root, flow, side, normal, length, base,
                                 widthScale, angle, ribbon, layer, ticks, low, 1, scythe),
                            argb));
                }
            }
        return List.copyOf(out);
    }

    private static RedMistAuraMesh.Vertex edge(Vector3f root, Vector3f flow,
            Vector3f side, Vector3f normal, double length, double radiusScale,
            double widthScale, double angle, int ribbon, int layer,
            double ticks, double t, int sideSign, boolean scythe) {
        // Each ribbon and layer gets its own phase, so length, wave and width wobble differ
        // between ribbons.
        double phase = ribbon * 2.39 + layer * 1.71;
        double start = 0.008 * (1.0 + Math.sin(phase * 1.3));
        // Together with start, the tip lands between about 0.69 and 1.2 of length and breathes
        // with ticks.
        double end = 0.94 + 0.18 * Math.sin(phase)
                + 0.07 * Math.sin(ticks * 0.17 + phase);
        double along = start + end * t;
        // The phase falls as ticks grows, so crests move toward the tip; the wave's pull is scaled
        // by t, which keeps the root still.
        double flame = Math.sin(t * 9.0 - ticks * 0.62 + phase);
        double rootRamp = Math.min(1.0, t / 0.24);
        // The profile is 0.035 at the root, peaks at 1 near t = 0.77 and ends near 0.89 at the
        // tip.
        double profile = 0.035 + 0.965
                * Math.sin(t * Math.PI * 0.65);
        double variation = 1.0 + 0.22 * Math.sin(phase * 1.9);
        double radius = radiusScale * profile * variation
                + flame * 0.12 * t;
        double twist = angle + flame * 0.12 * t;
        // (1 - t) and rootRamp pinch every ribbon to zero width at both ends.
        double width = (0.34 + layer * 0.08) * (1.0 - t) * rootRamp
                * (1.0 + 0.24 * Math.sin(t * 6.0 + phase));
        Vector3f out = new Vector3f(root)
                .fma((float) (length * along), flow);
        // Rotating (radius, width × sideSign) by twist puts the ribbon centre on a circle around
        // flow, with its two edges on either side along the tangent.
        double lateral = Math.cos(twist) * radius
                - Math.sin(twist) * width * sideSign;
        double height = Math.sin(twist) * radius
                + Math.cos(twist) * width * sideSign;
        // Bulges the middle along side by up to 0.48 at t = 0.5, scales negative lateral by 0.34
        // and positive by 0.60, and flattens height to 0.48.
        if (scythe) {
            double forward = 0.48 * Math.sin(Math.PI * t);
            lateral = forward + lateral * (lateral < 0 ? 0.34 : 0.60);
            height *= 0.48;
        }
        out.fma((float) (lateral * widthScale), side)
                .fma((float) (height * widthScale), normal);
        // u is 0 on the minus edge and 1 on the plus edge, and v runs from 1 at the root to 0 at
        // the tip.
        return new RedMistAuraMesh.Vertex(out.x, out.y, out.z,
                sideSign < 0 ? 0f : 1f, (float) (1.0 - t));
    }

    private WeaponChargeFlameMesh() {
    }
}
