/*
 * Builds the quad mesh of a crescent sword wave at one age from its charge time and a seed. build
 * walks the arc segments and, for each, calls strip for body, edge and wake rows; strip makes four
 * vertices via vertex and flips the lower face. Radius, travel time and arc width come from the
 * shared wave definition, and the seed only shifts sine phases, so equal inputs give equal meshes.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.combat.MookWaveDefinition;

import java.util.ArrayList;
import java.util.List;

/** Single-frame sword-wave geometry; the seed supplies phase only. */
public final class MookWaveMesh {
    /**
     * CORE tags the body rows, EDGE a shallower layer at 42 percent of body depth, and WAKE the
     * strips trailing behind the wave.
     */
    public enum Material { CORE, EDGE, WAKE }

    /** Vertex position plus local lifetime UV and translucent color. */
    public record Vertex(double x, double y, double z, float u, float v, int color) {}

    /** One quad of the wave mesh. */
    public record Quad(Material material, Vertex a, Vertex b, Vertex c, Vertex d) {}

    private static final MookWaveDefinition D = MookWaveDefinition.INSTANCE;
    private MookWaveMesh() {}
    public static double fadeTicks() { return 4.0; }
    /**
     * A fraction of 0.5 gives 48 + 24 = 72 segments; a retired array given to build must have
     * exactly this length.
     */
    public static int segments(double s) { return 48 + (int) Math.ceil(D.fraction(s) * 48); }

    public static List<Quad> build(double chargeSeconds, double age, long seed, double[] retired) {
        double f = D.fraction(chargeSeconds), travel = D.travelTicks(chargeSeconds), fade = fadeTicks();
        if (!Double.isFinite(age)) throw new IllegalArgumentException("Nonfinite crescent age");
        int n = segments(chargeSeconds);
        // Caps are checked before the visibility window, so a bad array throws even when nothing
        // would be drawn.
        if (retired != null && retired.length != n) throw new IllegalArgumentException("Mismatched crescent wall caps");
        if (retired != null) for (double value : retired) if (!Double.isFinite(value) || value < 0D) throw new IllegalArgumentException("Invalid crescent wall cap");
        // With travel 10 and fade 4, only ages strictly between 0 and 14 produce quads.
        if (age <= 0 || age >= travel + fade) return List.of();
        // consume stays 0 during travel and reaches 1 after the fade, e.g. 0.5 at age 12 with
        // travel 10 and fade 4; alpha fades in over the first 0.6 ticks.
        double r = D.radius(chargeSeconds, age), consume = Math.clamp((age - travel) / fade, 0, 1);
        double alpha = Math.clamp(age / 0.6, 0, 1), a = Math.toRadians(D.arcDegrees(chargeSeconds) / 2);
        // Only the low 16 bits of the seed count, spread over one turn: 32768 gives a phase of pi.
        double phase = (seed & 0xffff) * Math.PI * 2 / 65536;
        ArrayList<Quad> out = new ArrayList<>(n * 20);
        // Each drawn segment adds 21 quads: ten core rows, eight edge rows and three wake strips.
        for (int i = 0; i < n; i++) {
            // A segment is dropped once the radius passes its cap by more than 0.001.
            if (retired != null && r > retired[i] + 0.001) continue;
            double u0d = (double) i / n, u1d = (double) (i + 1) / n; float u0 = (float) u0d, u1 = (float) u1d;
            // The ripple makes local run from 0.85 to 1.25 times consume, so parts of the core
            // vanish from consume 0.8 while others linger.
            double local = consume * (1.05 + .2 * Math.sin((u0d + u1d) * 17 + phase));
            double core = alpha * Math.clamp(1 - local, 0, 1) * (1 - consume);
            // The edge outlasts the core: at consume 0.5 it keeps 75 percent.
            double edge = alpha * Math.clamp(1 - consume * consume, 0, 1);
            double depth = (.6 + .45 * f) * Math.min(1, r / 2.5) * (1 - .58 * consume);
            double curl = (.028 + .027 * f) * Math.min(1, r / 2.5) * (1 + .06 * Math.max(0, r - 4));
            double[] anatomy = {0, .08, .2, .34, .42, .64, 1};
            for (int side = -1; side <= 1; side += 2) {
                for (int j = 0; j < anatomy.length - 1; j++) {
                    double a0 = anatomy[j], a1 = anatomy[j + 1];
                    // The lower face stops at row 0.42, where crown falls to zero, so it only
                    // backs the curled front rows.
                    if (side < 0 && a0 >= .42) continue;
                    strip(out, Material.CORE, u0d, u1d, a, r, depth * a0, depth * a1,
                            curl * crown(a0) * side, curl * crown(a1) * side, u0, u1, (float) a0, (float) a1,
                            core, core, phase, age, side < 0);
                }
                double[] edgeRows = {0, .19, .48, .81, 1};
                for (int j = 0; j < edgeRows.length - 1; j++) {
                double a0 = edgeRows[j], a1 = edgeRows[j + 1], doubleLayer = depth * .42;
                    double flutter = .96 + .04 * Math.sin(age * .7 + (u0d + u1d) * 5 + phase);
                    strip(out, Material.EDGE, u0d, u1d, a, r, doubleLayer * a0, doubleLayer * a1,
                            (curl * crown(a0 * .42) + .004) * side, (curl * crown(a1 * .42) + .004) * side,
                            u0, u1, (float) a0, (float) a1, edge * flutter, edge * flutter, phase, age, side < 0);
                }
            }
            // Wakes trail at delays of 0.45, 1.15 and 1.85 ticks, set back to where the wave stood
            // then, lengthen over the first two ticks, and weaken from 65 to 12 percent of core
            // opacity, their far end at 22 percent of the near end.
            for (int ghost = 0; ghost < 3; ghost++) {
                double delay = .45 + ghost * .7, back = D.radius(chargeSeconds, Math.max(0, age - delay));
                double rear = depth * (.48 + ghost * .12) + r - back, len = (.7 + .8 * f + ghost * .37) * Math.min(1, age / 2);
                double aft = core * (ghost == 0 ? .65 : ghost == 1 ? .3 : .12) * (1 - consume);
                double sway = curl * .18 * Math.sin((u0d + u1d) * 9 + phase + age * .45 + ghost * 1.7);
                strip(out, Material.WAKE, u0d, u1d, a, r, rear, rear + len, sway, sway * .3,
                        u0, u1, 0, 1, aft, aft * .22, phase + ghost * .7, age - delay, false);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Zero at 0, peaking at 0.21 and back to zero at 0.42 and beyond.
     */
    private static double crown(double chord) { return Math.sin(Math.PI * Math.clamp(chord / .42, 0, 1)); }
    private static void strip(ArrayList<Quad> out, Material material, double u0, double u1, double a,
            double r, double z0, double z1, double y0, double y1,
            float texU0, float texU1, float texV0, float texV1, double a0, double a1,
            double phase, double age, boolean lower) {
        Vertex first = vertex(u0, a, r, z0, y0, texU0, texV0, a0, phase, age), second = vertex(u1, a, r, z0, y0, texU1, texV0, a0, phase, age);
        Vertex third = vertex(u1, a, r, z1, y1, texU1, texV1, a1, phase, age), fourth = vertex(u0, a, r, z1, y1, texU0, texV1, a1, phase, age);
        // Lower core and edge rows get a dark tint, and the quad's winding is reversed so that
        // face points the other way.
        if ((material == Material.EDGE || material == Material.CORE) && lower) { first = underside(first); second = underside(second); third = underside(third); fourth = underside(fourth); }
        Quad quad = lower ? new Quad(material, fourth, third, second, first) : new Quad(material, first, second, third, fourth);
        out.add(quad);
    }
    private static Vertex underside(Vertex v) {
        return new Vertex(v.x(), v.y(), v.z(), v.u(), v.v(), (v.color() & 0xff000000) | 0x484848);
    }

    private static Vertex vertex(double u, double a, double r, double back, double sway,
            float texU, float texV, double alpha, double phase, double age) {
        // mid is 0 at both arc ends and 1 at the middle, so depth, crest and alpha pinch out at
        // the tips while every end vertex stays on radius r.
        double mid = Math.pow(Math.max(0, Math.sin(Math.PI * u)), .82);
        double tip = 1 + .025 * Math.sin(u * 9 + phase - age * .26);
        double distance = Math.max(0, r - back * mid * tip);
        double angle = (u * 2 - 1) * a;
        double lift = (.38 + .12 * Math.sin(a)) * Math.min(1, r / 2.5) * Math.pow(Math.max(0, Math.sin(Math.PI * u)), .7);
        double crest = Math.min(.4, back * .12) * mid;
        double tipFade = Math.clamp(mid * 5D, 0D, 1D);
        // Alpha reaches full strength once mid passes 0.2; the color stays white.
        int argb = (int) (255 * Math.clamp(alpha * tipFade, 0d, 1d)) << 24 | 0xffffff;
        return new Vertex(Math.sin(angle) * distance,
                lift + sway * mid * tip - crest,
                Math.cos(angle) * distance, texU, texV, argb);
    }
}
