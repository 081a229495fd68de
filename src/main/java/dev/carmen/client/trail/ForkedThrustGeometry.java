/*
 * Builds quads for a forked thrust effect from trail samples. mesh walks the samples newest-first
 * and passes the newest sample of each strip, up to MAX_STRIPS, to append. append derives a
 * hand-centred frame and an age, then builds the requested layer: head planes (0), flame tongues
 * (1), crossed needles (2) or embers (3). Every layer goes through ribbon, which turns a centre
 * polyline, a radial direction and per-point widths into quads.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.List;

/** Expands a window's forked thrust recipe into ribbon quads, one of four layers per call. */
public final class ForkedThrustGeometry {
    public static final int MAX_STRIPS = 8;
    private static final TrailProfile.Point ZERO = new TrailProfile.Point(0, 0, 0);

    private ForkedThrustGeometry() {}

    public static List<ThrustTrailGeometry.Quad> mesh(List<TrailHistory.Sample> samples,
            TrailProfile.Window window, int layer, double time, double timeScale, boolean left) {
        // Only layers 0 to 3 exist, and a non-positive or non-finite time scale is rejected before
        // any geometry is built.
        if (window.forkedThrust() == null || layer < 0 || layer > 3
                || !Double.isFinite(time) || !Double.isFinite(timeScale) || timeScale <= 0.0) {
            throw new IllegalArgumentException("Invalid forked thrust request");
        }
        ArrayList<ThrustTrailGeometry.Quad> quads = new ArrayList<>();
        int index = samples.size() - 1;
        // Each pass takes the last sample of a run of equal strip ids as that strip's head, then
        // skips the rest of the run.
        for (int strip = 0; index >= 0 && strip < MAX_STRIPS; strip++) {
            TrailHistory.Sample head = samples.get(index);
            append(quads, head, window, layer, time, timeScale, left);
            long identity = head.strip();
            while (index >= 0 && samples.get(index).strip() == identity) index--;
        }
        return List.copyOf(quads);
    }

    private static void append(List<ThrustTrailGeometry.Quad> quads, TrailHistory.Sample head,
            TrailProfile.Window window, int layer, double time, double scale, boolean left) {
        TrailProfile.ForkedThrust config = window.forkedThrust();
        double span = window.end() - window.start();
        // Age adds the head's position inside the window to the scaled time since birth. Example:
        // u 0.5, span 0.2, elapsed 0.1 and scale 2 give 0.1 + 0.2 = 0.3, so fade = 0.1.
        double age = head.u() * span + (time - head.birth()) * scale;
        double fade = Math.max(0.0, age - span);
        double amount = config.scale();
        // No geometry is built before the effect starts, after both fades have finished, or for
        // samples without an orientation.
        if (age <= 0.0 || fade >= Math.max(config.headFade(), config.wakeFade()) || head.orientation() == null) return;

        TrailProfile.Point hand = head.orientation();
        // The orientation point serves as the hand; sideways points from root to hand.
        TrailProfile.Point sideways = hand.subtract(head.root()).normalized();
        TrailProfile.Point basisVector = head.tip().subtract(hand);
        // Forward is the hand-to-tip vector with its sideways component removed, so the two are
        // perpendicular.
        TrailProfile.Point forward = basisVector.subtract(sideways.scale(dot(basisVector, sideways)));
        // A sideways that did not normalise to unit length, or a tip lying on the sideways line,
        // gives no frame.
        if (sideways.distanceSquared(ZERO) < 0.5 || forward.distanceSquared(ZERO) < 1.0E-8) return;
        forward = forward.normalized();
        // Up completes the frame, and left mirrors the effect by flipping it.
        TrailProfile.Point up = forward.cross(sideways).normalized().scale(left ? -1.0 : 1.0);

        // Cast ramps from 0 to 1 over the first 0.07 of age. For example, age 0.035 gives 0.5.
        double cast = smooth(0.0, 0.07, age);
        // The origin sits at the tip's distance along forward, plus an extension that grows from
        // 30% to full with cast and a push that grows with fade.
        TrailProfile.Point origin = hand.add(forward.scale(dot(basisVector, forward)
                + config.tipExtension() * amount * (0.3 + 0.7 * cast) + amount * fade * 0.3));
        double headLength = config.headLength() * amount * (0.55 + 0.45 * cast);
        double headRadius = config.headRadius() * amount * cast;

        if (layer == 0) {
            double opacity = 1.0 - smooth(0.0, config.headFade(), fade);
            for (int i = 0; i < config.headPlanes().size(); i++) {
                // Plane angles are in degrees around the forward axis, measured from sideways
                // toward up.
                TrailProfile.Point radial = radial(sideways, up, Math.toRadians(config.headPlanes().get(i)));
                ribbon(quads, List.of(origin.subtract(forward.scale(headLength)), origin), radial,
                        new double[] {headRadius, headRadius}, config.headOpacities().get(i) * opacity * cast);
            }
        } else if (layer == 1) {
            for (int i = 0; i < config.tongues().size(); i++) {
                TrailProfile.FlameTongue tongue = config.tongues().get(i);
                double tongueAge = smooth(tongue.delay(), tongue.delay() + 0.075, age);
                // Each later tongue fades out 0.015 sooner.
                double opacity = 1.0 - smooth(0.015, config.wakeFade() - i * 0.015, fade);
                double angle = Math.toRadians(tongue.angle());
                TrailProfile.Point radial = radial(sideways, up, angle);
                // Side is radial turned a quarter turn within the sideways/up plane.
                TrailProfile.Point side = sideways.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
                // Index modulo 3 and modulo 2 staggers the tongue bases along forward and outward.
                TrailProfile.Point base = origin.subtract(forward.scale(headLength * (0.64 + 0.035 * (i % 3))))
                        .add(radial.scale(headRadius * (0.46 + 0.08 * (i % 2))));
                double length = tongue.length() * amount * (0.4 + 0.6 * tongueAge);
                ArrayList<TrailProfile.Point> centres = new ArrayList<>();
                double[] widths = new double[9];
                // With f = 0 the point trails length behind the base and with f = 1 it sits at the
                // base. The sin((1 - f)π) factors vanish at both ends, so flutter and sway move
                // only the middle.
                for (int segment = 0; segment < 9; segment++) {
                    double f = segment / 8.0;
                    double flutter = Math.sin(age * 18.0 + i * 2.1 + f * 11.0) * 0.04 * amount * Math.sin((1.0 - f) * Math.PI);
                    double curve = tongue.spread() * amount * tongueAge
                            * ((1.0 - f) * (0.45 + 0.3 * Math.cos(angle)) + 0.24 * Math.sin(f * Math.PI * 1.7 + i * 0.9));
                    centres.add(base.subtract(forward.scale(length * (1.0 - f) + fade * 0.45 * amount))
                            .add(radial.scale(curve + (1.0 - f) * fade * 0.6 * amount + flutter))
                            .add(side.scale(0.07 * amount * Math.sin(f * Math.PI * 2.0 + i) * Math.sin((1.0 - f) * Math.PI))));
                    // Width runs from 55% at the ends to full at the middle, scaled by the
                    // tongue's growth.
                    widths[segment] = tongue.width() * amount * (0.55 + 0.45 * Math.sin((1.0 - f) * Math.PI)) * tongueAge;
                }
                ribbon(quads, centres, radial, widths, tongueAge * opacity * 0.94);
            }
        } else if (layer == 2) {
            // The needles fade in over the first 0.028 of age and out over 0.13 of fade.
            double opacity = smooth(0.0, 0.028, age) * (1.0 - smooth(0.0, 0.13, fade));
            // Two ribbons in perpendicular planes make the needle visible from any side.
            for (TrailProfile.Point radial : List.of(sideways, up)) {
                ribbon(quads, List.of(hand.subtract(forward.scale(amount * 0.72)),
                        origin.add(forward.scale(0.12 * amount))), radial,
                        new double[] {config.needleWidth() * amount, config.needleWidth() * amount}, opacity);
            }
        } else {
            for (int i = 0; i < 9; i++) {
                double life = 0.18 + (i % 3) * 0.036;
                double local = age - (0.048 + (i % 4) * 0.015);
                // Each of the nine embers shows only inside its own delayed life interval.
                if (local < 0.0 || local > life) continue;
                TrailProfile.Point radial = radial(sideways, up, i * 2.39996);
                // Embers start behind the origin, then drift back along forward and outward along
                // their radial as their local age grows.
                TrailProfile.Point ember = origin.subtract(forward.scale(headLength * (0.38 + 0.065 * i)
                        + local * 2.7 * amount)).add(radial.scale(amount * (0.17 + local * (1.1 + 0.17 * i))));
                double size = amount * (0.1 + 0.015 * (i % 4)) * config.emberScale();
                // An ember holds 0.9 opacity for the first 45% of its life, then fades to zero.
                ribbon(quads, List.of(ember.subtract(forward.scale(size)), ember.add(forward.scale(size))),
                        radial, new double[] {size * 0.23, size * 0.23}, 0.9 * (1.0 - smooth(life * 0.45, life, local)));
            }
        }
    }

    private static void ribbon(List<ThrustTrailGeometry.Quad> quads, List<TrailProfile.Point> centres,
            TrailProfile.Point radial, double[] widths, double opacity) {
        // Near-invisible ribbons are skipped entirely.
        if (opacity < 0.002) return;
        // A polyline of n centres gives n - 1 quads.
        for (int i = 0; i < centres.size() - 1; i++) {
            ThrustTrailGeometry.Vertex first = vertex(centres, radial, widths, i, 0, opacity);
            ThrustTrailGeometry.Vertex second = vertex(centres, radial, widths, i, 1, opacity);
            ThrustTrailGeometry.Vertex third = vertex(centres, radial, widths, i + 1, 1, opacity);
            ThrustTrailGeometry.Vertex fourth = vertex(centres, radial, widths, i + 1, 0, opacity);
            TrailProfile.Point normal = second.position().subtract(first.position())
                    .cross(fourth.position().subtract(first.position())).normalized();
            quads.add(new ThrustTrailGeometry.Quad(first, second, third, fourth, normal));
        }
    }

    private static ThrustTrailGeometry.Vertex vertex(List<TrailProfile.Point> centres, TrailProfile.Point radial,
            double[] widths, int index, int side, double opacity) {
        // Side 0 lies at minus the width and side 1 at plus the width; u runs from 0 at the first
        // centre to 1 at the last.
        return new ThrustTrailGeometry.Vertex(centres.get(index).add(radial.scale(widths[index] * (side * 2 - 1))),
                index / (double) (centres.size() - 1), side, (float) opacity);
    }

    private static TrailProfile.Point radial(TrailProfile.Point right, TrailProfile.Point up, double angle) {
        return right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private static double dot(TrailProfile.Point first, TrailProfile.Point second) {
        return first.x() * second.x() + first.y() * second.y() + first.z() * second.z();
    }

    /**
     * This is smoothstep. Example: smooth(0, 0.07, 0.035) = 0.5. It divides by edge1 - edge0, so
     * the edges must differ.
     */
    private static double smooth(double edge0, double edge1, double value) {
        double p = Math.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return p * p * (3.0 - 2.0 * p);
    }
}
