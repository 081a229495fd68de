/*
 * Maps time since a charged burst began to a clip sample and a lift height for the body. The first
 * 0.4 seconds play one clip at five times speed, the charge clip runs until CHARGE_SECONDS from a
 * point 6.95 seconds into its source, and the burst clip then plays, clamped to BURST_SECONDS.
 * Height rises, holds, then falls, using a smoothstep curve.
 */
package dev.carmen.core.model;

public final class MagicalGirlsWillPlayback {
    public static final int CHARGE_TICKS = 61;
    public static final int RECOVERY_TICKS = 68;
    public static final int BURST_TICKS = 68;
    private static final double CHARGE_START_SECONDS = 6.949999999999999;
    public static final double CHARGE_SECONDS = 3.0500000000000003;
    public static final double BURST_SECONDS = 3.4000000000000004;
    public static final double RADIUS = 48;
    public static final double CENTER_HEIGHT = 1.05;
    public static final double HEIGHT = 8;

    public record Sample(String clip, double seconds) {}

    public static Sample body(double elapsedSeconds) {
        if (elapsedSeconds < 0.4) {
            // Negative times are treated as zero, and 0.4 s × 5 covers 2 s of the source clip.
            return new Sample("jester_return_to_center", Math.max(0, elapsedSeconds) * 5);
        }
        if (elapsedSeconds < CHARGE_SECONDS) {
            return new Sample("jester_air_charge", chargeSeconds(elapsedSeconds));
        }
        return new Sample("jester_burst", Math.clamp(elapsedSeconds - CHARGE_SECONDS, 0, BURST_SECONDS));
    }

    public static double chargeSeconds(double elapsedSeconds) {
        // At CHARGE_SECONDS the charge clip reaches 6.95 + 3.05 = 10.0 seconds, the top of the
        // clamp.
        return Math.clamp(CHARGE_START_SECONDS + elapsedSeconds, 0, 10);
    }

    // Rises over 1.5 seconds, then falls over 1.8 seconds starting 1.3 seconds after the charge ends.
    public static double height(double elapsedSeconds) {
        if (elapsedSeconds < 1.5) {
            return HEIGHT * smooth(elapsedSeconds / 1.5);
        }
        // Between 1.5 and 4.35 seconds the argument is negative and clamps to zero, so the height
        // holds at HEIGHT until the fall ends at 6.15 seconds.
        return HEIGHT * (1 - smooth((elapsedSeconds - CHARGE_SECONDS - 1.3) / 1.8));
    }

    private static double smooth(double fraction) {
        double value = Math.clamp(fraction, 0, 1);
        // Smoothstep on the clamped fraction: 0.5 maps to 0.5 and 0.25 to 0.15625, with zero slope
        // at both ends.
        return value * value * (3 - 2 * value);
    }

    private MagicalGirlsWillPlayback() {}
}
