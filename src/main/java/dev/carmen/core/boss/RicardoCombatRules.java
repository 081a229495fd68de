/*
 * Holds the fixed numbers of the Ricardo fight and small pure functions that turn fight state into
 * combat values. Motion links each animation clip to a duration and a tick count, Strike records
 * when a blow is released, when it lands and how much damage it deals, and strikes picks the combo
 * for a motion. The phase, cooldown and revenge helpers are independent lookups, and each revenge
 * helper clamps the stack count to 0..8 first.
 */
package dev.carmen.core.boss;

import dev.carmen.core.combat.AttackLunge;

/** Ricardo duel constants, state signals, and three-strike combos. */
public final class RicardoCombatRules {
    public static final float HEALTH = 1_500f;
    public static final float BROTHER_HEALTH = 300f;
    public static final float ARMOR = 15f;
    public static final int BROTHERS = 4;
    public static final int KNEEL_TICKS = 60;
    public static final int ARRIVAL_DELAY_TICKS = 40;
    public static final float PHASE_THREE_HEALTH = 700f;
    public static final double ARRIVAL_HEIGHT = 10;
    public static final int FRAGMENTS = 30, BROTHER_FRAGMENTS = 8;
    public static final int REVENGE_TICKS = 100, REVENGE_MAX_STACKS = 8;
    public static final double REVENGE_IMPACT_SCALE_PER_STACK = 0.10;
    public static final double REACH = 4, WIDTH = 3, HEIGHT = 3, LUNGE_LIMIT = 5, STOP_DISTANCE = 1;
    public static final double SLAM_RADIUS = 18, SLAM_HEIGHT = 3;
    public static final float SLAM_DAMAGE = 30f;
    public static final double SLAM_LOCK = 1.9683333333333333, SLAM_HIT = 127d / 60d, SLAM_DURATION = 3.4;
    public static final double TRANSFORM_BURST = 141d / 60d, TRANSFORM_BURST_END = 165d / 60d;
    public static final double TRANSFORM_STAND = 3.0, TRANSFORM_DURATION = 3.2;

    public enum Motion {
        IDLE("combat_idle", 0), PUNCH("punch", 1.2 * 2), KICK("kick", 2.466666666666667),
        SLAM("hair_coupon", SLAM_DURATION), KNEEL("kneel", TRANSFORM_STAND), TRANSFORM("kneel", TRANSFORM_DURATION),
        ARRIVAL_SLAM("hair_coupon", 3.4);
        public final String clip; public final double seconds;
        Motion(String clip, double seconds) { this.clip = clip; this.seconds = seconds; }
        public double duration(boolean boss) {
            if (!boss && this == PUNCH) return 1.25; if (!boss && this == KICK) return 1.2384615384615385;
            return seconds;
        }
        /**
         * Converts seconds to 20 Hz ticks and rounds up, and the tiny epsilon keeps float noise on
         * exact values from adding a tick. The boss punch at 2.4 s gives 48 ticks and the boss
         * kick at 2.4667 s gives 50.
         */
        public int ticks(boolean boss) { return (int) Math.ceil(duration(boss) * 20 - 1.0e-7); }
        public boolean slam() { return this == SLAM || this == ARRIVAL_SLAM; }
    }

    public record Strike(double release, double hit, float damage) {
        public AttackLunge lunge() { return new AttackLunge(LUNGE_LIMIT, STOP_DISTANCE, release, hit); }
    }

    private static final Strike[] PUNCHES = { new Strike(0.29, 20d / 60, 10), new Strike(45d / 60, 0.8, 15), new Strike(1.13, 70d / 60, 20) };
    private static final Strike[] KICKS = { new Strike(0.54, 19d / 30, 10), new Strike(1.17, 1.2666666666666666, 15), new Strike(91d / 50, 116d / 60, 20) };

    /**
     * Boss punches and kicks get a copy of the three-strike table (10, 15, 20 damage), so callers
     * cannot alter the shared arrays. Non-boss users get one 10-damage strike, and any motion
     * other than PUNCH or KICK gets an empty array.
     */
    public static Strike[] strikes(Motion motion, boolean boss) {
        if (motion != Motion.PUNCH && motion != Motion.KICK) return new Strike[0];
        if (boss) return (motion == Motion.PUNCH ? PUNCHES : KICKS).clone();
        return new Strike[] { motion == Motion.PUNCH ? new Strike(0.47, 77d / 150, 10) : new Strike(18d / 32.5, 0.6256410253846153, 10) };
    }
    public static int phase(float health) { return health <= PHASE_THREE_HEALTH ? 3 : 2; }
    public static double pacingDistance(int phase) { return REACH - STOP_DISTANCE; }
    /**
     * Boss phase 3 has no fixed cooldown and no spread. Boss phase 2 uses 40 ticks plus a 20-tick
     * spread, and non-boss users use 40 plus 40.
     */
    public static int minimumCooldown(int phase, boolean boss) { return boss && phase == 3 ? 0 : 40; }
    public static int cooldownSpread(int phase, boolean boss) { return boss ? (phase == 2 ? 20 : 0) : 40; }
    public static int revengeStacks(int stacks) { return Math.clamp(stacks, 0, REVENGE_MAX_STACKS); }
    /**
     * At the 8-stack cap, attack speed is 1.64, boss impact scale is 1.8, outgoing damage is 1.4
     * and incoming damage is 1.16. A value of 12 stacks gives the same results because of the
     * clamp.
     */
    public static double revengeAttackSpeed(Motion motion, int stacks) { return motion == Motion.PUNCH || motion == Motion.KICK ? 1 + 0.08 * revengeStacks(stacks) : 1; }
    public static double revengeImpactScale(Motion motion, boolean boss, int stacks) { return boss && (motion == Motion.PUNCH || motion == Motion.KICK) ? 1 + REVENGE_IMPACT_SCALE_PER_STACK * revengeStacks(stacks) : 1; }
    public static double revengeAttackDamage(int stacks) { return 1 + 0.05 * revengeStacks(stacks); }
    public static double revengeIncomingDamage(int stacks) { return 1 + 0.02 * revengeStacks(stacks); }
    public static int revengePacingTicks(int baseTicks, int stacks) { return (int) Math.ceil(baseTicks * (1 - 0.05 * revengeStacks(stacks)) - 1.0e-7); }
    public static float healthFloor(boolean ultimateFinished) { return ultimateFinished ? 0 : PHASE_THREE_HEALTH; }
    /**
     * Fall progress is 0 until SLAM_LOCK (about 1.968 s), rises linearly to 1 at SLAM_HIT (about
     * 2.117 s) and stays there, so 2.0425 s gives 0.5.
     */
    public static double arrivalFallProgress(double seconds) { return Math.clamp((seconds - SLAM_LOCK) / (SLAM_HIT - SLAM_LOCK), 0, 1); }
    /**
     * Rejects negative distances and any distance beyond what AttackLunge.startingDistance reports
     * for a limit of 5 and a stop distance of 1.
     */
    public static boolean canStartAt(double distance) { return distance >= 0 && distance <= AttackLunge.startingDistance(LUNGE_LIMIT, STOP_DISTANCE); }
    private RicardoCombatRules() {}
}
