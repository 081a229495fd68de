/*
 * Tick-based dodge rules. They define an active window, a longer movement window that includes
 * recovery, a reuse cooldown, a tap test on how long a key was held, and a yaw-relative unit
 * direction. Press tracks one key press so a release can be classified as a tap.
 */
package dev.carmen.core.combat;

public final class DodgeRules {
    public static final int ACTIVE_TICKS = 4;
    public static final int RECOVERY_TICKS = 2;
    public static final int REUSE_TICKS = 7;
    public static final int TAP_TICKS = 5;
    /**
     * Six ticks in total, so ages 4 and 5 still move the player but are no longer active.
     */
    public static final int MOVE_TICKS = ACTIVE_TICKS + RECOVERY_TICKS;
    public static final double DISTANCE = 3;

    public static boolean active(long age) {
        return age >= 0 && age < ACTIVE_TICKS;
    }

    public static boolean moving(long age) {
        return age >= 0 && age < MOVE_TICKS;
    }

    public static boolean ready(long cooldownAge) {
        return cooldownAge >= REUSE_TICKS;
    }

    /**
     * A hold of 0 through 5 ticks inclusive counts as a tap. Negative durations do not.
     */
    public static boolean tap(long held) {
        return held >= 0 && held <= TAP_TICKS;
    }

    /**
     * Keeps the earliest press tick, so repeated presses while the key is held do not restart the
     * count. release reports whether the hold was a tap and clears the state. expired is true when
     * nothing is held or the hold has passed the tap limit.
     */
    public static final class Press {
        private Long start;

        public void press(long tick) {
            if (start == null) start = tick;
        }

        public boolean release(long tick) {
            var previous = start;
            start = null;
            return previous != null && tap(tick - previous);
        }

        public void cancel() {
            start = null;
        }

        public boolean expired(long tick) {
            return start == null || !tap(tick - start);
        }
    }

    public static double[] direction(int forward, int left, double yawDegrees) {
        if (Math.abs(forward) > 1 || Math.abs(left) > 1 || !Double.isFinite(yawDegrees)) {
            throw new IllegalArgumentException("Invalid dodge direction");
        }
        // With no input, the dodge defaults to backward.
        if (forward == 0 && left == 0) forward = -1;
        double yaw = Math.toRadians(yawDegrees);
        // Dividing by the hypotenuse makes diagonals unit length: forward 1 and left 1 give
        // components of about 0.707.
        double length = Math.hypot(forward, left);
        // Minecraft yaw 0 faces toward +Z.
        double x = (-Math.sin(yaw) * forward + Math.cos(yaw) * left) / length;
        // Yaw 0 with forward 1 gives (0, 1), and yaw 90 gives (-1, 0). Left 1 at yaw 0 gives (1,
        // 0).
        double z = (Math.cos(yaw) * forward + Math.sin(yaw) * left) / length;
        return new double[] {x, z};
    }

    private DodgeRules() {
    }
}
