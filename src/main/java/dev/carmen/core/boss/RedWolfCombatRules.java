/*
 * Holds fixed combat data and stateless rule helpers for a fight between a red fighter and a wolf.
 * It covers the attack table, move selection, fight outcome, rage healing, arena confinement and
 * motion curves for hops, slides and warps. Each Attack row carries a clip name, timing points and
 * a hit shape. choices filters those rows by fighter, phase, range and the previous move, while
 * damage and playback scale by RAGE when enraged. Confinement uses a disc of radius RADIUS centred
 * on the origin. Nothing here holds mutable state, so callers may invoke the helpers in any order.
 */
package dev.carmen.core.boss;

import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.MookWaveGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;

public final class RedWolfCombatRules {
    /**
     * One row per move, and declaration order matters: red(), choices and fromId all work by
     * ordinal, so a row added or moved changes which moves fall into each range and what each
     * stored id means.
     */
    public enum Attack {
        /**
         * IDLE uses the constructor with an explicit start distance, set to zero, and has no hits,
         * so hitCount() is 0; choices always filters it out.
         */
        IDLE("", 1, 0, 0, 0, 0, 0, 0, Shape.BOX, 0, 0, 0),
        /**
         * The three ranged rows pass startDistance (24, 24, 16) directly, while every row from
         * SCYTHE onward omits it and lets the other constructor derive it from lunge and stop.
         */
        SINGLE("single_shot", 1.3, 1.5, 0.4, 0.46, 0, 0, 24, Shape.RAY, 24, 0.35, 0, 0.46),
        TRIPLE("dual_fire", 1, 1.2, 0.22, 0.96, 0, 0, 24, Shape.RAY, 24, 0.35, 0, 0.36, 0.54, 0.72),
        WIDE("wide_fire", 2, 2.91, 0.4, 0.48, 0, 0, 16, Shape.CIRCLE, 16, 360, 4, 0.48, 0.99, 1.5, 2.01),
        SCYTHE("scythe_slash", 1.3, 1.4, 0.4, 0.56, 8, 1, Shape.SECTOR, 4, 120, 2.5, 0.56),
        DOUBLE_SCYTHE("scythe_combo", 1.3, 1.9, 0.4, 0.56, 6, 1, Shape.SECTOR, 4, 120, 2.5, 0.56, 1.04),
        DOWN("upright_down_claw", 1, 1.5, 0.46, 0.6, 2, 1.5, Shape.BOX, 3, 3, 3, 0.6),
        UPRIGHT_LEFT("upright_sweep_left", 1, 1.65, 0.5, 0.64, 2, 1.5, Shape.SECTOR, 3, 160, 3, 0.64),
        UPRIGHT_RIGHT("upright_sweep_right", 1, 1.65, 0.5, 0.64, 2, 1.5, Shape.SECTOR, 3, 160, 3, 0.64),
        BITE("lunging_bite", 1, 1.3, 0.54, 0.8, 6, 1.5, Shape.BOX, 4, 3, 2.5, 0.8),
        LEFT("claw_swipe_left", 1, 1.08, 0.5, 0.7, 6, 2, Shape.SECTOR, 5, 160, 3, 0.62),
        RIGHT("claw_swipe_right", 1, 1.08, 0.5, 0.7, 6, 2, Shape.SECTOR, 5, 160, 3, 0.62),
        /**
         * POUNCE's duration equals POUNCE_END, and its two hit times equal POUNCE_TOUCH and
         * TAIL_HIT.
         */
        POUNCE("pouncing_claw_swipe", 1, 2.080128899580706, 0.45833333333333337,
            0.9847586070069445, 8, 2, Shape.SECTOR, 5, 160, 3, 0.9847586070069445,
            1.442628899580706),
        /**
         * CHARGE begins moving at time 0. Its moveEnd equals CHARGE_STOP, its single hit equals
         * CHARGE_CONTACT, and its negative stop feeds the derived start distance.
         */
        CHARGE("shoulder_charge", 1, 2.0142857142857147, 0, 1.6742857142857144, 16, -1, Shape.CHARGE, 3,
            3, 2.5, 1.03475);

        public final String clip;
        public final double basePlayback;
        public final double duration;
        public final double release;
        public final double moveEnd;
        public final double lunge;
        public final double stop;
        public final double startDistance;
        public final Shape shape;
        public final double reach;
        public final double width;
        public final double height;
        /**
         * Hit moments on the same timeline as release, moveEnd and duration; every listed value
         * lies between its row's release and duration.
         */
        private final double[] hits;

        /**
         * Constructor for melee rows: derives startDistance through
         * AttackLunge.startingDistance(lunge, stop), then delegates to the full constructor.
         */
        Attack(String clip, double basePlayback, double duration, double release, double moveEnd,
               double lunge, double stop, Shape shape, double reach,
               double width, double height, double... hits) {
            this(clip, basePlayback, duration, release, moveEnd, lunge, stop,
                AttackLunge.startingDistance(lunge, stop), shape, reach, width, height, hits);
        }

        Attack(String clip, double basePlayback, double duration, double release, double moveEnd,
               double lunge, double stop, double startDistance, Shape shape, double reach,
               double width, double height, double... hits) {
            this.clip = clip;
            this.basePlayback = basePlayback;
            this.duration = duration;
            this.release = release;
            this.moveEnd = moveEnd;
            this.lunge = lunge;
            this.stop = stop;
            this.startDistance = startDistance;
            this.shape = shape;
            this.reach = reach;
            this.width = width;
            this.height = height;
            this.hits = hits;
        }

        /**
         * The index must be in 0..hitCount()-1; IDLE has no hits, so any index on it throws
         * ArrayIndexOutOfBoundsException.
         */
        public double hit(int index) {
            return hits[index];
        }

        public int hitCount() {
            return hits.length;
        }

        /**
         * True exactly for SINGLE, TRIPLE, WIDE, SCYTHE and DOUBLE_SCYTHE, by ordinal range.
         */
        public boolean red() {
            return ordinal() >= SINGLE.ordinal() && ordinal() <= DOUBLE_SCYTHE.ordinal();
        }

        /**
         * Base damage per move, multiplied by RAGE when enraged: BITE gives 24 normally and 24 ×
         * 1.3 = 31.2 in rage, and IDLE falls to the default 0.
         */
        public float damage(boolean rage) {
            return (float) ((switch (this) {
                case SINGLE, TRIPLE, WIDE -> 12;
                case SCYTHE, DOUBLE_SCYTHE, LEFT, RIGHT, POUNCE -> 20;
                case DOWN, CHARGE -> 18;
                case UPRIGHT_LEFT, UPRIGHT_RIGHT -> 14;
                case BITE -> 24;
                default -> 0;
            }) * (rage ? RAGE : 1));
        }

        /**
         * A move may open only when the target is no farther than startDistance. CHARGE also needs
         * at least 7, so a target at distance 5 rejects it whatever its start distance.
         */
        public boolean startsAt(double distance) {
            return distance <= startDistance && (this != CHARGE || distance >= 7);
        }

        /**
         * Rage speeds the clip by the same RAGE factor, so SINGLE plays at 1.3 × 1.3 = 1.69.
         */
        public double playback(boolean rage) {
            return basePlayback * (rage ? RAGE : 1);
        }

        /**
         * Maps a stored ordinal back to a move; negative or too-large ids yield IDLE instead of
         * throwing.
         */
        public static Attack fromId(int id) {
            return id >= 0 && id < values().length ? values()[id] : IDLE;
        }
    }

    public enum Shape {
        RAY, SECTOR, BOX, CIRCLE, CHARGE
    }

    public enum Verdict {
        FIGHT, RED_RAGE, BLACK_WOLF, VICTORY
    }

    /**
     * Radius of the arena disc used by contains and warpAngle.
     */
    public static final double RADIUS = 32;
    public static final double SPEED = 0.12;
    public static final double RAGE = 1.3;
    public static final double FERAL_ARMOR = 15;
    public static final double RED_KNOCKBACK_RESISTANCE = 0.5;

    /**
     * Total backhop distance and the part covered before RED_BACKHOP_CONTACT; their ratio is the
     * airborne share used in backhopProgress.
     */
    public static final double RED_BACKHOP_DISTANCE = 4.0;
    public static final double RED_BACKHOP_AIR_DISTANCE = 3.615427175127048;
    public static final double RED_BACKHOP_CONTACT = 0.84;

    public static final int RED_PACING_MIN_TICKS = 20;
    public static final int RED_PACING_MAX_TICKS = 40;
    public static final int WOLF_PACING_MIN_TICKS = 10;
    public static final int WOLF_PACING_MAX_TICKS = 30;

    public static final float RED_HEALTH = 400 * 2;
    public static final float WOLF_HEALTH = 1000 * 2;
    public static final float FERAL_THRESHOLD = 850 * 2;
    public static final float FERAL_LIFE_STEAL = 1;
    public static final float BLACK_LIFE_STEAL = 1;

    public static final int PREPARATION_TICKS = 100;
    public static final int VANISH_TICKS = 4;
    public static final double POUNCE_TOUCH = 0.9847586070069445;
    public static final double TAIL_HIT = 1.442628899580706;
    public static final double POUNCE_RETURN = 1.880128899580706;
    public static final double POUNCE_END = 2.080128899580706;
    public static final double CHARGE_SLIDE = 0.96;
    public static final double CHARGE_CONTACT = 1.03475;
    public static final double CHARGE_STOP = 1.6742857142857144;

    /**
     * Lists the moves that may start now, never IDLE and never the previous move. The red fighter
     * draws from the five red moves, while the other draws from DOWN..UPRIGHT_RIGHT in phase 0 and
     * from BITE onward in any other phase, and each must accept the distance. For example, red
     * with previous SCYTHE at distance 20 keeps SINGLE and TRIPLE (start 24) and drops WIDE (start
     * 16). The list may be empty and is unmodifiable.
     */
    public static List<Attack> choices(boolean red, int phase, Attack previous, double distance) {
        return Arrays.stream(Attack.values())
            .filter(attack -> attack != Attack.IDLE && attack != previous)
            .filter(attack -> red ? attack.red()
                : phase == 0
                ? attack.ordinal() >= Attack.DOWN.ordinal() && attack.ordinal() <= Attack.UPRIGHT_RIGHT.ordinal()
                : attack.ordinal() >= Attack.BITE.ordinal())
            .filter(attack -> attack.startsAt(distance))
            .toList();
    }

    /**
     * A dead wolf is a victory if the red fighter is also dead or made the kill. A dead wolf alone
     * gives RED_RAGE, a dead red fighter alone gives BLACK_WOLF, and otherwise the fight
     * continues; redKilledWolf matters only when wolfDead is true.
     */
    public static Verdict verdict(boolean redDead, boolean wolfDead, boolean redKilledWolf) {
        if (wolfDead && (redDead || redKilledWolf))
            return Verdict.VICTORY;
        if (wolfDead)
            return Verdict.RED_RAGE;
        return redDead ? Verdict.BLACK_WOLF : Verdict.FIGHT;
    }

    /**
     * Raises living health to at least 60% of maximum and never lowers it; zero or negative health
     * is returned unchanged. With maximum 800, 300 becomes 480 and 600 stays 600.
     */
    public static float rageHealth(float current, float maximum) {
        return current <= 0 ? current : Math.max(current, (float) (maximum * 0.6));
    }

    /**
     * Travel needed to end stop short of target, limited to 0..maximumTravel: target 10, stop 1
     * and maximum 8 give 8. A negative maximumTravel makes Math.clamp throw
     * IllegalArgumentException.
     */
    public static double distance(double target, double stop, double maximumTravel) {
        return Math.clamp(target - stop, 0, maximumTravel);
    }

    public static boolean contains(double x, double z) {
        return x * x + z * z <= RADIUS * RADIUS;
    }

    /** Fraction of the move (dx, dz) from (x, z) that stays inside the circle of the given radius. */
    public static double safeFraction(double x, double z, double dx, double dz, double radius) {
        // The whole move is allowed whenever its end point is inside, even if the path starts
        // outside.
        if ((x + dx) * (x + dx) + (z + dz) * (z + dz) <= radius * radius)
            return 1;
        // Solves |p + t·d|² = radius² for t, with b as half the linear coefficient; the larger
        // root is where a move that starts inside leaves the circle. For x 30, dx 4 and radius 32:
        // a is 16, b is 120, c is −124, and the root is (−120 + 128) / 16 = 0.5.
        double a = dx * dx + dz * dz;
        double b = x * dx + z * dz;
        double c = x * x + z * z - radius * radius;
        // A near-zero move whose end is outside must also start outside, so no movement is
        // allowed.
        if (a < 1.0E-16)
            return 0;
        // The discriminant is floored at 0 and the result clamped to 0..1, so paths that miss the
        // circle or start outside still yield a fraction in range.
        return Math.clamp((-b + Math.sqrt(Math.max(0, b * b - a * c))) / a, 0, 1);
    }

    /**
     * Linear position of time between start and end, clamped to 0..1; start and end must differ.
     */
    public static double progress(double time, double start, double end) {
        return Math.clamp((time - start) / (end - start), 0, 1);
    }

    /**
     * Hop progress as a share of RED_BACKHOP_DISTANCE, tied to TRIPLE's timings. It rises linearly
     * from TRIPLE.release (0.22) to contact at 0.84, reaching about 0.904, then eases out until
     * TRIPLE.moveEnd (0.96). At time 0.9, landing is 0.5, eased to 0.75, giving about 0.904 +
     * 0.096 × 0.75 ≈ 0.976.
     */
    public static double backhopProgress(double time) {
        double airborne = RED_BACKHOP_AIR_DISTANCE / RED_BACKHOP_DISTANCE;
        if (time <= RED_BACKHOP_CONTACT)
            return airborne * progress(time, Attack.TRIPLE.release, RED_BACKHOP_CONTACT);
        double landing = progress(time, RED_BACKHOP_CONTACT, Attack.TRIPLE.moveEnd);
        // landing·(2 − landing) starts with slope 2 and flattens to slope 0 at 1, so the hop slows
        // into the landing.
        return airborne + (1 - airborne) * landing * (2 - landing);
    }

    /** Picks a random rotation about (entryX, entryZ) that keeps every body offset inside the arena. */
    public static OptionalDouble warpAngle(double entryX, double entryZ, List<double[]> bodyCircles, double random) {
        double tau = Math.PI * 2;
        ArrayList<Double> bounds = new ArrayList<>();
        bounds.add(0.0);
        bounds.add(tau);
        // For each offset c, the rotated point E + R(θ)c stays inside when a·cosθ + b·sinθ ≤
        // required, that is r·cos(θ − center) ≤ required, where required = (RADIUS² − |E|² − |c|²)
        // / 2.
        for (double[] circle : bodyCircles) {
            double a = entryX * circle[0] + entryZ * circle[1];
            double b = entryZ * circle[0] - entryX * circle[1];
            double r = Math.hypot(a, b);
            double required = (RADIUS * RADIUS - entryX * entryX - entryZ * entryZ
                - circle[0] * circle[0] - circle[1] * circle[1]) / 2;
            // With r near 0 the distance does not depend on θ, so the offset fits at every angle
            // or at none.
            if (r < 1.0E-12) {
                if (required < 0)
                    return OptionalDouble.empty();
                continue;
            }
            // A required below −r fails for every θ, and a required of r or more fits for every θ
            // and adds no bound.
            if (required < -r)
                return OptionalDouble.empty();
            if (required < r) {
                double center = Math.atan2(b, a);
                double spread = Math.acos(required / r);
                // The two crossing angles, folded into 0..2π, split the circle into arcs where
                // this offset is wholly in or wholly out.
                bounds.add(((center - spread) % tau + tau) % tau);
                bounds.add(((center + spread) % tau + tau) % tau);
            }
        }
        // No offset crosses the wall between consecutive sorted bounds, so testing each arc's
        // midpoint decides the whole arc.
        bounds.sort(Double::compare);
        ArrayList<double[]> passable = new ArrayList<>();
        double total = 0;
        for (int i = 1; i < bounds.size(); i++) {
            double start = bounds.get(i - 1);
            double end = bounds.get(i);
            double center = (start + end) / 2;
            boolean fits = true;
            for (double[] circle : bodyCircles) {
                double x = entryX + circle[0] * Math.cos(center) - circle[1] * Math.sin(center);
                double z = entryZ + circle[0] * Math.sin(center) + circle[1] * Math.cos(center);
                if (!contains(x, z)) {
                    fits = false;
                    break;
                }
            }
            // Zero-length arcs are skipped.
            if (fits && end > start) {
                passable.add(new double[]{start, end});
                total += end - start;
            }
        }
        if (total <= 0)
            return OptionalDouble.empty();
        // Clamping random below 1 keeps target under total; walking the arcs then makes each
        // passable angle equally likely by arc length. With entry at the origin and one offset
        // (10, 0), the single arc is 0..2π and random 0.25 returns π/2.
        double target = Math.clamp(random, 0, Math.nextDown(1.0)) * total;
        for (double[] arc : passable) {
            double width = arc[1] - arc[0];
            if (target < width)
                return OptionalDouble.of(arc[0] + target);
            target -= width;
        }
        // Reached only when rounding leaves target at or above the summed arc widths.
        return OptionalDouble.of(passable.getLast()[1]);
    }

    /**
     * Slide progress from CHARGE_SLIDE to CHARGE_STOP: slope 1.5 over the first third, reaching
     * 0.5, then a quadratic with the same starting slope. The quadratic reaches 0.5 + 1 − 0.5 = 1
     * with slope 0 at the end.
     */
    public static double slideProgress(double time) {
        double progress = progress(time, CHARGE_SLIDE, CHARGE_STOP);
        double split = 1.0 / 3.0;
        return progress <= split ? 1.5 * progress
            : 0.5 + 1.5 * (progress - split) - 1.125 * (progress - split) * (progress - split);
    }

    /**
     * Tests whether an attack area given by yaw, reach and width in degrees touches a box whose
     * bounds are relative to the attacker. Each min bound must not exceed its max bound, or
     * Math.clamp throws.
     */
    public static boolean sector(double yaw, double reach, double width,
                                 double minX, double minZ, double maxX, double maxZ) {
        // A width of 360, as WIDE has, skips the angle test: the box point nearest the origin is
        // checked against reach.
        if (width == 360) {
            double x = Math.clamp(0.0, minX, maxX);
            double z = Math.clamp(0.0, minZ, maxZ);
            return x * x + z * z <= reach * reach;
        }
        double radians = Math.toRadians(yaw);
        double half = Math.toRadians(width / 2);
        // The facing vector (−sin yaw, cos yaw) points along +z at yaw 0 and along −x at yaw 90;
        // half the width is passed as symmetric angle limits in radians.
        return MookWaveGeometry.intersects(minX, minZ, maxX, maxZ,
            -Math.sin(radians), Math.cos(radians), 0, reach, -half, half);
    }

    private RedWolfCombatRules() {
    }
}
