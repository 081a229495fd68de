/*
 * Fixes the Sweeper pack's stats and splits each hunt into a 100-tick intro, a 2,400-tick fight
 * and a 200-tick loot window, 2,700 ticks in all. Every timing helper measures elapsed ticks from
 * the same start tick, and hits decides whether an attacker's swing box overlaps a target box.
 */
package dev.carmen.core.boss;

/** Timing, stats and hit rules of the Sweeper pack hunt. */
public final class SweeperHuntRules {
    public static final int INTRO_TICKS = 100;
    public static final int DURATION_TICKS = 2_400;
    public static final int LOOT_TICKS = 200;
    public static final int TOTAL_TICKS = INTRO_TICKS + DURATION_TICKS + LOOT_TICKS;
    public static final int POPULATION = 16, FRAGMENTS = 2, EXPERIENCE = 5;
    public static final double HEALTH = 80, ARMOR = 0, DAMAGE = 12, MOVEMENT_SPEED = 0.13,
            KNOCKBACK_RESISTANCE = 1;
    public static final int REGEN_INTERVAL_TICKS = 20;
    public static final float REGEN_HEALTH = 4;
    public static final int ATTACK_INTERVAL_TICKS = 30;
    public static final double STRIKE_SECONDS = 0.47, SWING_SECONDS = 1.25;
    /**
     * HIT_TICK rounds 0.47 s × 20 = 9.4 up to 10, and SWING_TICKS equals 1.25 s × 20.
     */
    public static final int HIT_TICK = (int) Math.ceil(STRIKE_SECONDS * 20), SWING_TICKS = 25;
    public static final double REACH = 4, WIDTH = 3, HEIGHT = 3,
            SPAWN_MIN_RADIUS = 8, SPAWN_MAX_RADIUS = 16;

    /**
     * An elapsed time of 1,300 ticks leaves 1,200. Any elapsed value up to 100, including a tick
     * before started, reports the full 2,400.
     */
    public static int remainingTicks(long started, long tick) {
        return Math.clamp(INTRO_TICKS + DURATION_TICKS - Math.max(0, tick - started), 0, DURATION_TICKS);
    }
    public static boolean combat(long started, long tick) {
        return tick - started >= INTRO_TICKS && tick - started < INTRO_TICKS + DURATION_TICKS;
    }
    public static boolean collecting(long started, long tick) { return tick - started >= INTRO_TICKS + DURATION_TICKS && tick - started < TOTAL_TICKS; }
    public static boolean finished(long started, long tick) { return tick - started >= TOTAL_TICKS; }
    public static int lootRemaining(long started, long tick) { return Math.clamp(TOTAL_TICKS - Math.max(0, tick - started), 0, LOOT_TICKS); }

    /**
     * Coordinates are relative to the attacker, and the target must overlap heights 0..3. It must
     * then pass a separating-axis test against a box 4 deep and 3 wide ahead along yaw, on world X
     * and Z and on the box's right and forward axes. At yaw 0 the box spans x −1.5..1.5 and z
     * 0..4.
     */
    public static boolean hits(double yaw, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxY <= 0 || minY >= HEIGHT) return false;
        double radians = Math.toRadians(yaw), forwardX = -Math.sin(radians), forwardZ = Math.cos(radians);
        double rightX = forwardZ, rightZ = -forwardX;
        double centerX = .5 * (minX + maxX) - forwardX * REACH / 2;
        double centerZ = .5 * (minZ + maxZ) - forwardZ * REACH / 2;
        double depth = REACH / 2, half = WIDTH / 2;
        double boxX = .5 * (maxX - minX), boxZ = .5 * (maxZ - minZ);
        return Math.abs(centerX) <= boxX + Math.abs(rightX) * half + Math.abs(forwardX) * depth
                && Math.abs(centerZ) <= boxZ + Math.abs(rightZ) * half + Math.abs(forwardZ) * depth
                && Math.abs(centerX * rightX + centerZ * rightZ) <= half + boxX * Math.abs(rightX) + boxZ * Math.abs(rightZ)
                && Math.abs(centerX * forwardX + centerZ * forwardZ) <= depth + boxX * Math.abs(forwardX) + boxZ * Math.abs(forwardZ);
    }
    private SweeperHuntRules() {}
}
