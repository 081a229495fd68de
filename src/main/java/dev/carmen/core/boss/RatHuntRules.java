/*
 * Fixed stats for the Rat Hunt attack, plus helpers that map a random draw to one of three rat
 * variants and count down the 1200-tick duration.
 */
package dev.carmen.core.boss;

/**
 * Timing and spawn data for the Rat Hunt attack.
 */
public final class RatHuntRules {
    public static final int DURATION_TICKS = 1200;
    public static final int POPULATION = 6;
    public static final int ATTACK_INTERVAL_TICKS = 30;
    public static final int HIT_TICK = 6;
    public static final int SWING_TICKS = 15;
    public static final double HEALTH = 15.0;
    public static final double ARMOR = 8.0;
    public static final double DAMAGE = 8.0;
    public static final double MOVEMENT_SPEED = 0.1;
    public static final int EXPERIENCE = 5;

    public enum Variant {
        PETE("pete"),
        LENNY("lenny"),
        HAMMER_BRO("hammer_bro");

        private final String id;

        Variant(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * The draw indexes declaration order: 0 is PETE, 1 is LENNY, 2 is HAMMER_BRO.
     */
    public static Variant variant(int draw) {
        if (draw < 0 || draw >= Variant.values().length) {
            throw new IllegalArgumentException("Invalid rat draw");
        }
        return Variant.values()[draw];
    }

    /**
     * Starting at 100, tick 400 leaves 1200 - 300 = 900, and tick 1300 or later leaves 0.
     * Subtracting in long and clamping before the cast keeps the result within 0..1200.
     */
    public static int remainingTicks(long startedAtTick, long currentTick) {
        if (currentTick < startedAtTick) {
            throw new IllegalArgumentException("Rat hunt clock ran backwards");
        }
        return (int) Math.max(0L, (long) DURATION_TICKS - (currentTick - startedAtTick));
    }

    private RatHuntRules() {
    }
}
