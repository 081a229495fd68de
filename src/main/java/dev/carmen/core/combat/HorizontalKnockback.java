package dev.carmen.core.combat;

/**
 * Converts a knockback strength into the purely horizontal ground speed that slides a player as
 * far over ordinary ground as the ordinary upward knockback hop of that strength carries them.
 */
public final class HorizontalKnockback {
    /**
     * The float drag and gravity values the game uses, widened to double, as in OldBoysLaunch.
     */
    private static final double AIR_DRAG = 0.9100000262260437;
    private static final double VERTICAL_DRAG = 0.9800000190734863;
    private static final double GRAVITY = 0.08;
    /** Ordinary ground (friction 0.6) times air drag: the horizontal decay per tick on the ground. */
    private static final double GROUND_DRAG = 0.6F * 0.91F;
    /** A standing player's vertical motion, (0 - gravity) * vertical drag. */
    private static final double RESTING_Y = (0 - GRAVITY) * VERTICAL_DRAG;
    /** Knockback lifts by half the current vertical motion plus the strength, at most 0.4. */
    private static final double MAX_LIFT = 0.4;
    private static final double STOP_SPEED = 0.003;
    private static final int MAX_TICKS = 4096;

    /**
     * Zero, negative or non-finite strengths give zero. A strength too weak to lift the player
     * already slides and is returned unchanged.
     */
    public static double equivalent(double strength) {
        if (!Double.isFinite(strength) || strength <= 0) return 0;
        double lift = Math.min(MAX_LIFT, RESTING_Y / 2 + strength);
        if (lift < STOP_SPEED) return strength;
        double target = distance(strength, flightTicks(lift));
        double low = 0;
        // A speed equal to the target covers it on the first tick, so the answer lies below it.
        double high = target;
        for (int i = 0; i < 48; i++) {
            double candidate = low + (high - low) / 2;
            if (distance(candidate, 0) < target) low = candidate;
            else high = candidate;
        }
        return (low + high) / 2;
    }

    /**
     * Ticks in the air, landing tick included. The first tick starts on the ground; the landing
     * tick still ends airborne.
     */
    private static int flightTicks(double lift) {
        double velocity = lift, elevation = 0;
        for (int ticks = 1; ticks <= MAX_TICKS; ticks++) {
            if (Math.abs(velocity) < STOP_SPEED) velocity = 0;
            elevation += velocity;
            if (elevation <= 0) return ticks;
            velocity = (velocity - GRAVITY) * VERTICAL_DRAG;
        }
        return MAX_TICKS;
    }

    /**
     * Horizontal travel until the player stops. The first tick and every tick after landing decay
     * with ground drag, the airborne ticks between them with air drag. Players stop below a
     * squared speed of 9.0E-6.
     */
    private static double distance(double speed, int airborne) {
        double travelled = 0;
        for (int tick = 0; tick < MAX_TICKS; tick++) {
            if (speed * speed < 9.0E-6) break;
            travelled += speed;
            speed *= tick == 0 || tick >= airborne ? GROUND_DRAG : AIR_DRAG;
        }
        return travelled;
    }

    private HorizontalKnockback() {}
}
