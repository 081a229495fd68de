/*
 * Holds fixed combat numbers for one boss and the geometry that decides whether its attacks land.
 * Attack values carry clip names with authored durations and hit moments in seconds.
 * ATTACK_TIME_SCALE shortens playback, and the tick methods convert the scaled times to
 * 20-tick-per-second ticks. hits rotates a target box's footprint onto side and forward axes from
 * the yaw, clips it to the area ahead, then applies a per-attack shape: a forward ray for cleave,
 * a narrow cylinder for thrust and a half disk for sweep. No state is kept.
 */
package dev.carmen.core.boss;

import java.util.ArrayList;
import java.util.List;

/** Shared Carnival of Fear combat constants; all animation timings are converted to 20 TPS here. */
public final class CarnivalCombatRules {
    public static final float HEALTH = 500.0f;
    public static final float DAMAGE = 15.0f;
    public static final int FRAGMENTS = 10;
    public static final int BLEEDING_STACKS = 1;

    public static final double MOVEMENT_SPEED = 0.10;
    public static final double KNOCKBACK_RESISTANCE = 0.5;
    public static final int MIN_PACING_TICKS = 40;
    public static final int MAX_PACING_TICKS = 80;
    public static final double PACING_DISTANCE = 4.0;
    public static final double REACH = 5.0;
    public static final double THRUST_RADIUS = 0.7;
    public static final double ATTACK_START_DISTANCE = 3.0;
    public static final double ATTACK_HEIGHT = 0.8;

    /**
     * Authored seconds are multiplied by this to get real seconds, so attacks play faster than
     * authored.
     */
    public static final double ATTACK_TIME_SCALE = 0.6;

    /**
     * Declaration order is the id order used by fromId.
     */
    public enum Attack {
        IDLE("", 0.0, 0.0),
        THRUST("Beta_Tendril_Thrust", 62.0 / 30.0, 39.0 / 60.0),
        CLEAVE("Beta_Split_Face_Cleave", 76.0 / 30.0, 25.0 / 30.0),
        SWEEP("Beta_Low_Sweep", 76.0 / 30.0, 23.0 / 30.0);

        private final String clip;
        private final double duration;
        private final double hit;
        Attack(String clip, double duration, double hit) {
            this.clip = clip;
            this.duration = duration;
            this.hit = hit;
        }
        public String clip() { return clip; }
        public double durationSeconds() { return duration; }
        public double hitSeconds() { return hit; }
        public double animationSeconds(double elapsedSeconds) {
            // Maps real elapsed seconds to the clip position, clamped to the clip. For example,
            // 0.9 s into a cleave is 1.5 s of its 2.53 s.
            return Math.clamp(elapsedSeconds / ATTACK_TIME_SCALE, 0.0, duration);
        }
        /**
         * Scaled seconds times 20, rounded up. The epsilon stops products that are exact in theory
         * from rounding one tick high. THRUST lasts 62/30 s, which is 1.24 s scaled or 24.8 ticks,
         * so 25.
         */
        public int durationTicks() { return (int) Math.ceil(duration * ATTACK_TIME_SCALE * 20.0 - 1.0e-9); }
        /**
         * CLEAVE hits at 25/30 s, which is 0.5 s scaled and exactly 10 ticks; the epsilon keeps it
         * at 10. THRUST hits at tick 8 and SWEEP at tick 10.
         */
        public int hitTick() { return (int) Math.ceil(hit * ATTACK_TIME_SCALE * 20.0 - 1.0e-9); }
        public static Attack fromId(int id) {
            // Anything out of range, including negatives, falls back to IDLE, which never hits.
            return id >= 0 && id < values().length ? values()[id] : IDLE;
        }
    }

    /** Tests whether an attack reaches a box given relative to the attacker, in the attacker's yaw-local plane. */
    public static boolean hits(
            Attack attack, double yawDegrees, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        if (attack == Attack.IDLE) {
            return false;
        }
        // Yaw 0 faces +Z and yaw 90 faces -X. The right axis is (cos, sin) of the yaw, which is +X
        // at yaw 0.
        double angle = Math.toRadians(yawDegrees);
        double fx = -Math.sin(angle);
        double fz = Math.cos(angle);
        double rx = fz;
        double rz = -fx;
        // Heights are measured from a strike line ATTACK_HEIGHT above the attacker's origin.
        double lowY = minY - ATTACK_HEIGHT;
        double highY = maxY - ATTACK_HEIGHT;

        if (attack == Attack.CLEAVE) {
            // Slab test of the forward ray, limited to REACH, against the box in x and z. On an
            // axis the ray barely moves along, the test passes only if the origin already lies
            // inside that slab. At yaw 0, for example, the x slab needs minX <= 0 <= maxX.
            double lo = 0.0;
            double hi = REACH;
            if (Math.abs(fx) < 1.0e-10) {
                if (minX > 0.0 || maxX < 0.0) {
                    return false;
                }
            } else {
                lo = Math.max(lo, Math.min(minX / fx, maxX / fx));
                hi = Math.min(hi, Math.max(minX / fx, maxX / fx));
            }
            if (Math.abs(fz) < 1.0e-10) {
                if (minZ > 0.0 || maxZ < 0.0) {
                    return false;
                }
            } else {
                lo = Math.max(lo, Math.min(minZ / fz, maxZ / fz));
                hi = Math.min(hi, Math.max(minZ / fz, maxZ / fz));
            }
            // lo is where the ray enters the box. The hit counts when that entry distance,
            // combined with the vertical gap to the strike line, is within REACH. At yaw 0, a box
            // spanning z 2 to 2.6 across the strike line gives lo 2 and a hit.
            double y = nearestZero(lowY, highY);
            return lo <= hi + 1.0e-9 && lo * lo + y * y <= REACH * REACH + 1.0e-9;
        }

        // A sweep needs the box's height range to include the strike line, with no tolerance.
        if (attack == Attack.SWEEP && (lowY > 0.0 || highY < 0.0)) {
            return false;
        }

        // The corners are listed in order around the rectangle, so the clipped list stays a valid
        // polygon.
        List<Point> footprint = new ArrayList<>(List.of(
                point(minX, minZ, fx, fz, rx, rz),
                point(maxX, minZ, fx, fz, rx, rz),
                point(maxX, maxZ, fx, fz, rx, rz),
                point(minX, maxZ, fx, fz, rx, rz)));
        footprint = clipForward(footprint, 0.0, true);
        if (attack == Attack.THRUST) {
            footprint = clipForward(footprint, REACH, false);
        }
        // Empty when the whole box lies behind the attacker, or also beyond REACH for a thrust.
        if (footprint.isEmpty()) {
            return false;
        }

        if (attack == Attack.THRUST) {
            double minSide = Double.POSITIVE_INFINITY;
            double maxSide = Double.NEGATIVE_INFINITY;
            for (Point p : footprint) {
                minSide = Math.min(minSide, p.side);
                maxSide = Math.max(maxSide, p.side);
            }
            // Takes the clipped footprint's side range and the vertical gap, and hits when the
            // nearest point is within THRUST_RADIUS of the forward line. A box spanning side 0.5
            // to 1 at strike height gives 0.25 <= 0.49, a hit.
            double side = nearestZero(minSide, maxSide);
            double y = nearestZero(lowY, highY);
            return side * side + y * y
                    <= THRUST_RADIUS * THRUST_RADIUS + 1.0e-9;
        }

        // A sweep always hits a box that contains the attacker's position.
        if (minX <= 0.0 && maxX >= 0.0 && minZ <= 0.0 && maxZ >= 0.0) {
            return true;
        }
        // Projects the attacker's origin onto each clipped edge to find the edge's closest point.
        // Any such point within REACH is a hit, which makes the sweep a half disk of radius REACH
        // ahead.
        for (int i = 0; i < footprint.size(); i++) {
            Point a = footprint.get(i);
            Point b = footprint.get((i + 1) % footprint.size());
            double ds = b.side - a.side;
            double df = b.forward - a.forward;
            double length = ds * ds + df * df;
            // A zero-length edge uses its start point.
            double t = length < 1.0e-12
                    ? 0.0
                    : Math.clamp(-(a.side * ds + a.forward * df) / length, 0.0, 1.0);
            double side = a.side + t * ds;
            double forward = a.forward + t * df;
            if (side * side + forward * forward <= REACH * REACH + 1.0e-9) {
                return true;
            }
        }
        return false;
    }

    private record Point(double side, double forward) {}

    private static Point point(double x, double z, double fx, double fz, double rx, double rz) {
        // Projects the offset onto the right and forward axes.
        return new Point(x * rx + z * rz, x * fx + z * fz);
    }

    private static List<Point> clipForward(List<Point> points, double limit, boolean above) {
        // Clips a polygon against the line forward = limit, keeping the side chosen by above, with
        // points on the line counted as inside. Each crossing edge adds its crossing point, and
        // starting from the last point closes the polygon. The division never sees zero, because a
        // crossing edge has one endpoint inside and one outside.
        List<Point> output = new ArrayList<>();
        if (points.isEmpty()) {
            return output;
        }
        Point previous = points.getLast();
        boolean previousInside = above ? previous.forward >= limit : previous.forward <= limit;
        for (Point current : points) {
            boolean inside = above ? current.forward >= limit : current.forward <= limit;
            if (inside != previousInside) {
                double t = (limit - previous.forward) / (current.forward - previous.forward);
                output.add(new Point(
                        previous.side + t * (current.side - previous.side), limit));
            }
            if (inside) {
                output.add(current);
            }
            previous = current;
            previousInside = inside;
        }
        return output;
    }

    private static double nearestZero(double lo, double hi) {
        // Returns the value in [lo, hi] closest to zero: (2, 3) gives 2, (-3, -1) gives -1 and
        // (-1, 2) gives 0.
        return lo > 0.0 ? lo : hi < 0.0 ? hi : 0.0;
    }

    private CarnivalCombatRules() {
    }
}
