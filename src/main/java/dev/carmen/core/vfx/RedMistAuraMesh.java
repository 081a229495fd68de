/*
 * Builds the quads for an aura effect: 26 flame ribbons, 11 low splash ribbons, an optional ring
 * of ground streaks, and rising chips. Each public entry point picks a mode and passes it to
 * geometry: a short burst, a charge that ramps up, or an ambient loop at a fixed state.
 * blackTransformation reuses a build result with its colours replaced. Output depends only on the
 * arguments, and the seed rotates the pattern. Colours are ARGB, with the alpha byte carrying each
 * quad's fade.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;

public final class RedMistAuraMesh {
    public record Vertex(float x, float y, float z, float u, float v) {}
    /**
     * The ribbon quads carry surfaceData in shaderData; the ground streaks and chips use the
     * five-argument form and carry 0.
     */
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int color, int shaderData) {
        public Quad(Vertex a, Vertex b, Vertex c, Vertex d, int color) {
            this(a, b, c, d, color, 0);
        }
    }

    public static final int BURST_TICKS = 8;
    public static final int MAIN_RIBBONS = 26;
    public static final int MAIN_SEGMENTS = 24;
    public static final int SPLASH_RIBBONS = 11;
    public static final int SPLASH_SEGMENTS = 18;
    public static final int MAX_QUADS = 1024;
    private static final double AMBIENT_RADIUS = 0.9555;

    public static List<Quad> build(double age, boolean burst, boolean firstPerson,
            boolean grounded, int seed) {
        // A burst is visible for ages 0 to 8 and a charge for 0 to 24; outside these ranges the
        // result is empty.
        if (!Double.isFinite(age) || age < 0.0 || age >= (burst ? BURST_TICKS : 24)) return List.of();
        return geometry(age, burst, false, firstPerson, grounded, seed);
    }

    public static List<Quad> blackTransformation(double age, boolean burst, boolean firstPerson,
            boolean grounded, int seed) {
        // Keeps each quad's alpha byte and replaces its RGB with a dark grey.
        return build(age, burst, firstPerson, grounded, seed).stream()
                .map(quad -> new Quad(quad.a(), quad.b(), quad.c(), quad.d(),
                        (quad.color() & 0xFF000000) | 0x080808, quad.shaderData())).toList();
    }

    /**
     * Same as the four-argument overload with firstPerson set to false.
     */
    public static List<Quad> sustainedCharge(double age, boolean grounded, int seed) {
        if (!Double.isFinite(age) || age < 0.0) return List.of();
        return sustainedCharge(age, false, grounded, seed);
    }

    public static List<Quad> sustainedCharge(double age, boolean firstPerson,
            boolean grounded, int seed) {
        if (!Double.isFinite(age) || age < 0.0) return List.of();
        return geometry(age, false, false, firstPerson, grounded, seed);
    }

    public static List<Quad> ambient(double time, boolean transformed, boolean firstPerson,
            boolean grounded, int seed) {
        if (!transformed || !Double.isFinite(time) || time < 0.0) return List.of();
        // Ambient runs at 0.55 of real time with progress fixed, so it loops rather than building
        // up.
        return geometry(time * 0.55, false, true, firstPerson, grounded, seed);
    }

    private static List<Quad> geometry(double age, boolean burst, boolean ambient, boolean firstPerson,
            boolean grounded, int seed) {
        // Progress is fixed at 0.55 for ambient and 1 for a burst; a charge ramps it over 20
        // ticks.
        double progress = ambient ? 0.55 : burst ? 1.0 : Math.clamp(age / 20.0, 0.0, 1.0);
        // Smoothstep easing
        double eased = progress * progress * (3.0 - 2.0 * progress);
        // A burst fades as (1 − age/8)^1.5, about 0.354 at age 4. A charge fades in over 3 ticks,
        // scaled by chargeDensity.
        double alpha = ambient ? 1.0
                : burst ? Math.pow(1.0 - age / BURST_TICKS, 1.5)
                : Math.clamp(age / 3.0, 0.0, 1.0) * chargeDensity(eased);
        // Pushes all burst geometry outward by 0.105 per tick.
        double burstT = burst ? age * 0.105 : 0.0;
        boolean charge = !ambient && !burst;
        // Worst case is a charge: 624 flame, 198 splash, 123 ground and 36 chip quads, 981 in
        // total, all within MAX_QUADS.
        ArrayList<Quad> quads = new ArrayList<>(MAX_QUADS);
        double time = age / 20.0;
        double height = ambient ? 0.80 : 0.94 + 0.06 * eased;
        // Only the ribbon alphas use this factor; ambient drops to 35% and first person to 30%.
        double closeScale = (ambient ? 0.35 : 1.0) * alpha * (firstPerson ? 0.30 : 1.0);
        // floorMod keeps negative seeds in 0..1023, so the rotation offset stays between 0 and
        // about 13.3 radians.
        double phase = Math.floorMod(seed, 1024) * 0.013;
        int surfaceData = surfaceData(time);

        for (int ribbon = 0; ribbon < MAIN_RIBBONS; ribbon++) {
            double baseAngle = ribbon * Math.PI * 2.0 / MAIN_RIBBONS + 0.13 + phase;
            // Per-ribbon height comes from the hash noise plus a slow sway, all scaled by the
            // overall height.
            double flameHeight = (2.75 + random(ribbon + 3) * 1.05
                    + Math.sin(time * 3.3 + ribbon * 2.39) * 0.12) * height;
            // Every third ribbon is more opaque: with closeScale 1 the alpha is 194 instead of
            // 158. Ribbons where ribbon % 3 is 2 use a darker red.
            int value = (int) Math.round(255.0 * (ribbon % 3 == 0 ? 0.76 : 0.62) * closeScale);
            int color = value << 24 | (ribbon % 3 == 2 ? 0x00D50918 : 0x00FF0918);
            // Each segment joins two slices along the ribbon, with corners ordered bottom-left,
            // bottom-right, top-right, top-left.
            for (int segment = 0; segment < MAIN_SEGMENTS; segment++) {
                double t0 = (double) segment / MAIN_SEGMENTS;
                double t1 = (double) (segment + 1) / MAIN_SEGMENTS;
                Vertex bottomLeft = flameEdge(baseAngle, t0, -1, flameHeight, height, burstT, time, ribbon);
                Vertex bottomRight = flameEdge(baseAngle, t0, 1, flameHeight, height, burstT, time, ribbon);
                Vertex topRight = flameEdge(baseAngle, t1, 1, flameHeight, height, burstT, time, ribbon);
                Vertex topLeft = flameEdge(baseAngle, t1, -1, flameHeight, height, burstT, time, ribbon);
                quads.add(new Quad(bottomLeft, bottomRight, topRight, topLeft, color, surfaceData));
            }
        }

        for (int ribbon = 0; ribbon < SPLASH_RIBBONS; ribbon++) {
            double baseAngle = ribbon * Math.PI * 2.0 / SPLASH_RIBBONS + 0.19 + phase;
            int value = (int) Math.round(255.0 * 0.83 * closeScale);
            int color = value << 24 | 0x00FF0918;
            for (int segment = 0; segment < SPLASH_SEGMENTS; segment++) {
                double t0 = (double) segment / SPLASH_SEGMENTS;
                double t1 = (double) (segment + 1) / SPLASH_SEGMENTS;
                quads.add(new Quad(splashEdge(baseAngle, t0, -1, height, burstT, time, ribbon),
                        splashEdge(baseAngle, t0, 1, height, burstT, time, ribbon),
                        splashEdge(baseAngle, t1, 1, height, burstT, time, ribbon),
                        splashEdge(baseAngle, t1, -1, height, burstT, time, ribbon), color, surfaceData));
            }
        }

        if (grounded) {
            // During a charge the ring radius follows the height ramp (0.94 to 1.0); other modes
            // use the full radius.
            double loadProgress = charge ? height : 1.0;
            double baseRadius = 0.65 + loadProgress * 0.65 + burstT * 2.0;
            if (ambient) baseRadius = 0.8655;
            // A charge draws three rings, each 30% wider than the last; other modes draw one.
            for (int layer = 0; layer < (charge ? 3 : 1); layer++) {
                double radius = charge ? baseRadius * (1.0 + layer * 0.30) : baseRadius;
                for (int streak = 0; streak < 48; streak++) {
                    // Leave gaps in the ground ring
                    if (streak % 7 == 0) continue;
                    double start = (Math.PI * 2.0) * streak / 48;
                    double end = (Math.PI * 2.0) * (streak + 0.85) / 48;
                    // Every fourth streak reaches farther out; at full load that is radius + 0.93
                    // instead of radius + 0.14.
                    double outer = radius + 0.08 + (streak % 4 == 0
                            ? 0.45 + loadProgress * 0.40 : 0.06);
                    if (ambient) outer = AMBIENT_RADIUS + (streak % 4 == 0 ? 0.28 : 0.13);
                    double y = 0.035 + layer * 0.008;
                    // Charge layers start at alphas 220, 195 and 170 before the fade; other modes
                    // use 190.
                    int value = (int) ((charge ? 220 - layer * 25 : 190) * alpha);
                    quads.add(new Quad(radial(start, radius, y, 0.0, 1.0),
                            radial(end, radius, y, 1.0, 1.0),
                            radial(end, outer, y, 1.0, 0.0),
                            radial(start, outer, y, 0.0, 0.0),
                            value << 24 | 0x00FF0915));
                }
            }
        }

        int chips = ambient ? 8 : charge ? 36 : 18;
        for (int chip = 0; chip < chips; chip++) {
            // Each chip's life cycles through [0, 1), and the 0.618 step per chip offsets their
            // phases.
            double life = (age * (0.065 + chip * 0.001) + chip * 0.618) % 1.0;
            double angle = chip * 2.399 + seed * 0.013;
            double baseRadius = 0.85 + (chip % 3) * 0.17 + burstT;
            if (charge) baseRadius *= 1.4;
            double x = Math.cos(angle) * baseRadius;
            double z = Math.sin(angle) * baseRadius;
            double rise = life * (2.0 + (charge ? height : progress) * 1.5);
            double size = 0.018 + 0.015 * (charge ? height : progress);
            if (charge) {
                rise *= 1.35;
                size *= 1.3;
            }
            // sin(life·π) is zero when a chip spawns and when it ends, and peaks halfway up.
            int value = (int) ((ambient ? 65 : 150) * alpha * Math.sin(life * Math.PI)
                    * (firstPerson ? 0.40 : 1.0));
            // Each chip is an upright quad, three times taller than wide, set diagonally in x and
            // z.
            quads.add(new Quad(v(x - size, rise, z - size, 0, 1), v(x + size, rise, z + size, 1, 1),
                    v(x + size, rise + size * 3.0, z + size, 1, 0),
                    v(x - size, rise + size * 3.0, z - size, 0, 0), value << 24 | 0x00FF1420));
        }
        return List.copyOf(quads);
    }

    /**
     * Reverses the eight-step 0.78 fade so that p = 1 gives exactly 1. At p = 0 it gives about
     * 0.04.
     */
    private static double chargeDensity(double p) {
        double fade = 1.0 - Math.pow(0.78, 8.0);
        double alpha = fade * (0.08 + 0.92 * p);
        return (1.0 - Math.pow(1.0 - alpha, 1.0 / 8.0)) / 0.22;
    }

    /**
     * Sets bit 16 as a flag and stores the wrapped phase × 4096 below it. For non-negative time
     * the phase stays under 25736, so it never reaches the flag bit.
     */
    public static int surfaceData(double time) {
        double phase = time % (Math.PI * 2.0);
        return 0x10000 | (int) Math.floor(phase * 4096.0);
    }

    // Deterministic hash noise in [0, 1)
    private static double random(int index) {
        double value = Math.sin(index * 127.1 + 311.7) * 43758.5453;
        return value - Math.floor(value);
    }

    private static Vertex flameEdge(double baseAngle, double t, int side, double flameHeight,
            double height, double burstT, double time, int ribbon) {
        // Hash offsets give each ribbon its own root, belly and tip radii, and these stay the same
        // from frame to frame.
        double rootOffset = 0.30 + random(ribbon + 70) * 0.31;
        double bellyRadius = 0.94 + random(ribbon + 18) * 0.44;
        double tipRadius = 0.14 + random(ribbon + 39) * 0.82;
        double inverse = 1.0 - t;
        double t2 = t * t;
        // Cubic Bezier profile of the flame radius along its length
        double radius = inverse * inverse * inverse * rootOffset
                + 3.0 * inverse * inverse * t * (bellyRadius * 1.65)
                + 3.0 * inverse * t2 * (bellyRadius * 1.23)
                + t2 * t * tipRadius;
        double helical = 0.090 * Math.sin(t * 12.0 - time * 5.5 + ribbon * 2.10)
                + 0.035 * Math.sin(t * 23.0 - time * 8.0 + ribbon);
        // The sin(πt) factor keeps the wobble at zero at the root and the tip.
        radius += helical * Math.sin(Math.PI * t);

        double angle = baseAngle + 0.13 * Math.sin(t * 7.0 - time * 3.4 + ribbon) * t;
        double serration = 0.5 + 0.5 * Math.sin(t * 23.0 - time * 5.0 + ribbon * 4.1);
        double jaggedNotch = 1.0 - 0.32 * Math.pow(serration, 4.0);
        // Width falls to zero at the tip (t = 1) and is 0.16, less any notch, at the root.
        double ribbonWidth = (0.16 + 0.31 * Math.sin(Math.PI * Math.pow(t, 0.72)))
                * Math.pow(1.0 - t, 0.56) * jaggedNotch;
        // The profile is scaled by height before the burst push, so the push is not scaled.
        double r = radius * height + burstT;
        double x = Math.cos(angle) * r;
        double z = Math.sin(angle) * r;
        // Offsets the edge sideways, across the radial direction; u is 0 on the left edge and 1 on
        // the right, and v runs from 1 at the root to 0 at the tip.
        x -= Math.sin(angle) * ribbonWidth * side;
        z += Math.cos(angle) * ribbonWidth * side;
        return v(x, 0.025 + t * flameHeight, z, side < 0 ? 0 : 1, 1.0 - t);
    }

    private static Vertex splashEdge(double baseAngle, double t, int side, double height,
            double burstT, double time, int ribbon) {
        double reach = 1.22 + random(ribbon + 108) * 0.64;
        double crown = 0.68 + random(ribbon + 55) * 0.48
                + 0.12 * (0.5 + 0.5 * Math.sin(time * 4.6 + ribbon * 2.41));
        double inverse = 1.0 - t;
        // Radius grows from 0.30 × height at the root to (0.30 + reach) × height at the end, plus
        // the burst push.
        double radius = (0.30 + reach * (1.0 - Math.pow(inverse, 1.5))) * height + burstT;
        double rise = 0.035 + crown * (0.32 * t + 0.68 * t * t) * height;
        double angle = baseAngle + 0.055 * Math.sin(t * 9.0 - time * 5.0 + ribbon) * t;
        // Splash width shrinks to zero at the outer end, t = 1.
        double splashWidth = (0.055 + 0.40 * Math.sin(Math.PI * t)) * Math.pow(inverse, 0.50);
        double x = Math.cos(angle) * radius - Math.sin(angle) * splashWidth * side;
        double z = Math.sin(angle) * radius + Math.cos(angle) * splashWidth * side;
        return v(x, rise, z, side < 0 ? 0 : 1, 1.0 - t);
    }

    private static Vertex radial(double angle, double radius, double y, double u, double v) {
        return v(Math.cos(angle) * radius, y, Math.sin(angle) * radius, u, v);
    }

    /**
     * Narrows the computed doubles to the float fields of Vertex.
     */
    private static Vertex v(double x, double y, double z, double u, double v) {
        return new Vertex((float) x, (float) y, (float) z, (float) u, (float) v);
    }

    private RedMistAuraMesh() {}
}
