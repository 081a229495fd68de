/*
 * Maps a flat fan mesh onto a moving blade so the fan sweeps forward over a fixed time window, and
 * clips its faces to the part revealed so far. A Frame holds the blade's eye position and axis
 * sampled at 121 evenly spaced points along the sweep, plus a right vector. point() picks a
 * vertex's place in that history from its angle in the y–z plane, and polygon() builds a face from
 * mapped corners and trims it at the revealed fraction. The static timing methods convert between
 * seconds and the 0–1 sweep progress that indexes this history.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;

import java.util.ArrayList;
import java.util.List;

/** Forward-frame sweep and tapering front mapping for a Mimicry fan. */
public final class MimicryFanSweep {
    public static final int SAMPLES = 120;
    public static final double FRONT_COVER_LENGTH = .5;
    public static final double FRONT_COVER_DEGREES = 14;
    public static final double FRONT_START = .7;
    /**
     * The window opens when the charged vertical lunge starts and closes after the vertical
     * transfer plus the transform; hit() marks the lunge's end inside it.
     */
    public static double start() { return RedMistBossRules.CHARGED_VERTICAL_LUNGE.startsAt(); }
    public static double hit() { return RedMistBossRules.CHARGED_VERTICAL_LUNGE.endsAt(); }
    public static double end() { return MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() + MimicryTransformDefinition.TRANSFORM_SECONDS; }
    /**
     * Clamped, so times before start() give 0 and times after end() give 1; seconds() is its
     * unclamped inverse.
     */
    public static double progress(double seconds) { return Math.clamp((seconds - start()) / (end() - start()), 0, 1); }
    public static double seconds(double progress) { return start() + (end() - start()) * progress; }

    public record Blade(XiaoChargedThrust.V eye, XiaoChargedThrust.V axis) {}
    public record Painted(MimicryFanMesh.Vertex paint, XiaoChargedThrust.V position, double sweep) {}

    /** Sampled blade path along the sweep, revealed up to the given fraction. */
    public record Frame(List<Blade> history, XiaoChargedThrust.V right, double revealed) {
        /**
         * History must hold exactly SAMPLES + 1 blades so that index u * SAMPLES stays in range
         * for u from 0 to 1, and revealed must be a finite fraction.
         */
        public Frame {
            history = List.copyOf(history);
            if (history.size() != SAMPLES + 1 || !Double.isFinite(revealed) || revealed < 0 || revealed > 1)
                throw new IllegalArgumentException("Invalid fan sweep history");
        }

        public XiaoChargedThrust.V point(MimicryFanMesh.Vertex p) {
            // b is capped at SAMPLES so a vertex at u = 1 reads the last blade twice instead of
            // running past the list.
            double u = sweep(p); double index = u * SAMPLES; int a = (int) index; int b = Math.min(SAMPLES, a + 1);
            Blade left = history.get(a), next = history.get(b);
            XiaoChargedThrust.V eye = lerp(left.eye, next.eye, index - a);
            XiaoChargedThrust.V axis = lerp(left.axis, next.axis, index - a).unit();
            // Removes the axis component from right, which leaves a unit vector perpendicular to
            // the blade for the vertex's x offset.
            XiaoChargedThrust.V normal = right.sub(axis.mul(right.dot(axis))).unit();
            // Front taper: only the last 30% of the sweep bends; at u = 0.85, t = 0.5, smoothstep
            // weight = 0.5 and the blade tips back 7 of the 14 degrees.
            double t = Math.clamp((u - FRONT_START) / (1 - FRONT_START), 0, 1);
            double weight = t * t * (3 - 2 * t);
            double angle = Math.toRadians(FRONT_COVER_DEGREES) * weight;
            // Vertices are pushed out from the eye by their radial distance in the y–z plane,
            // stretched by up to FRONT_COVER_LENGTH relative to the transform's vertical offset at
            // full weight.
            double reach = Math.hypot(p.y(), p.z()) * (1 + FRONT_COVER_LENGTH / MimicryTransformDefinition.INSTANCE.verticalOffset() * weight);
            return eye.add(rotate(axis, right.mul(-1), angle).mul(reach)).add(rotate(normal, right.mul(-1), angle).mul(p.x()));
        }

        public List<Painted> polygon(MimicryFanMesh.Frame mesh, MimicryFanMesh.Part part, int face) {
            if (revealed <= 0) return List.of();
            ArrayList<Painted> input = new ArrayList<>(4);
            for (int c = 0; c < 4; c++) {
                MimicryFanMesh.Vertex v = mesh.vertex(part, face, c);
                input.add(new Painted(v, point(v), sweep(v)));
            }
            // Otherwise clips the quad against sweep <= revealed one edge at a time; cutting a
            // quad with a single line yields at most five corners.
            if (revealed >= 1 || input.stream().allMatch(p -> p.sweep <= revealed)) return input;
            ArrayList<Painted> out = new ArrayList<>(5);
            Painted a = input.getLast();
            for (Painted b : input) {
                boolean insideA = a.sweep <= revealed, insideB = b.sweep <= revealed;
                // The division is safe because the two sides differ, so a.sweep and b.sweep cannot
                // be equal.
                if (insideA != insideB) out.add(interpolate(a, b, (revealed - a.sweep) / (b.sweep - a.sweep)));
                if (insideB) out.add(b);
                a = b;
            }
            return out;
        }
    }

    /**
     * Maps the vertex angle over a 120-degree span: atan2 = 60° gives 0, 0° gives 0.5 and −60°
     * gives 1, with angles outside clamped.
     */
    public static double sweep(MimicryFanMesh.Vertex p) {
        double span = Math.toRadians(120);
        return Math.clamp((span / 2 - Math.atan2(p.y(), p.z())) / span, 0, 1);
    }

    public static XiaoChargedThrust.V lerp(XiaoChargedThrust.V a, XiaoChargedThrust.V b, double t) { return a.add(b.sub(a).mul(t)); }

    /**
     * Rodrigues rotation of v about a unit axis.
     */
    private static XiaoChargedThrust.V rotate(XiaoChargedThrust.V v, XiaoChargedThrust.V axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.mul(c).add(axis.cross(v).mul(s)).add(axis.mul(axis.dot(v) * (1 - c)));
    }

    /**
     * Blends mesh attributes and the already-mapped position linearly rather than sending the new
     * vertex back through point().
     */
    private static Painted interpolate(Painted a, Painted b, double t) {
        MimicryFanMesh.Vertex p = a.paint, q = b.paint;
        MimicryFanMesh.Vertex uv = new MimicryFanMesh.Vertex(p.x()+(q.x()-p.x())*t,p.y()+(q.y()-p.y())*t,p.z()+(q.z()-p.z())*t,
                (float) (p.u()+(q.u()-p.u())*t), (float) (p.v()+(q.v()-p.v())*t), (float) (p.maskU()+(q.maskU()-p.maskU())*t), (float) (p.maskV()+(q.maskV()-p.maskV())*t));
        return new Painted(uv, lerp(a.position, b.position, t), a.sweep + (b.sweep - a.sweep) * t);
    }

    private MimicryFanSweep() {}
}
