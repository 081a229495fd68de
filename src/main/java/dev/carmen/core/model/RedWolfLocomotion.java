/*
 * Turns movement into clip playback time, a body-relative movement direction with hysteresis, and
 * a clip name built from phase and direction.
 */
package dev.carmen.core.model;

/** Movement-derived clock and stable skeleton-local direction. */
public final class RedWolfLocomotion {
    public static final double MAX_PACING_RATE = 1.0;

    private RedWolfLocomotion() {
    }

    /** Clip time to advance for a movement; locomotion clips are capped at the pacing rate. */
    public static double advance(String clip, double distance, double elapsedSeconds, double stride,
                                 double duration, boolean enraged) {
        if (distance <= 0 || elapsedSeconds <= 0 || clip.endsWith("_idle")) return 0;
        // One stride of distance plays one full clip; for example distance 0.5, stride 2 and
        // duration 1.2 give 0.3 seconds.
        double desired = distance / stride * duration;
        if (!clip.contains("_locomotion_")) return desired;
        // Locomotion clips advance no faster than elapsed time times the rate, or 1.3 times that
        // when enraged; for example elapsed 0.2 caps at 0.2, or 0.26.
        return Math.min(desired, elapsedSeconds * MAX_PACING_RATE * (enraged ? 1.3 : 1));
    }

    /** Idle when still; otherwise the dominant body-local velocity axis. */
    public static String direction(double worldX, double worldZ, double yawDegrees) {
        if (worldX * worldX + worldZ * worldZ < 1.0e-8) return "idle";
        double yaw = Math.toRadians(yawDegrees);
        // Rotates the world velocity by yaw into lateral and forward components.
        double side = worldX * Math.cos(yaw) + worldZ * Math.sin(yaw);
        double forward = -worldX * Math.sin(yaw) + worldZ * Math.cos(yaw);
        return Math.abs(side) > Math.abs(forward) ? side > 0 ? "left" : "right"
                : forward > 0 ? "forward" : "back";
    }

    /** Retains the previous axis near its boundary to prevent one-frame clip flicker. */
    public static String direction(double worldX, double worldZ, double yawDegrees, String previous) {
        String next = direction(worldX, worldZ, yawDegrees);
        if (next.equals("idle") || next.equals(previous)) return next;
        double yaw = Math.toRadians(yawDegrees);
        double side = worldX * Math.cos(yaw) + worldZ * Math.sin(yaw);
        double forward = -worldX * Math.sin(yaw) + worldZ * Math.cos(yaw);
        double current = switch (previous) {
            case "left" -> side;
            case "right" -> -side;
            case "forward" -> forward;
            case "back" -> -forward;
            default -> 0;
        };
        // Keeps the previous axis while its component is positive and no component exceeds it by
        // more than 20%; for example forward 1 and side 1.1 stay forward.
        return current > 0 && Math.max(Math.abs(side), Math.abs(forward)) <= current * 1.2
                ? previous : next;
    }

    public static String clip(int phase, String direction) {
        // Forward movement in a phase above 0 uses dedicated run clips instead of a locomotion
        // name.
        if (direction.equals("forward") && phase > 0)
            return phase == 1 ? "feral_run" : "black_wolf_shoulder_charge";
        return (phase == 0 ? "upright" : phase == 1 ? "feral" : "black_wolf")
                + "_locomotion_" + direction;
    }

    public static String clip(boolean red, int phase, String direction) {
        return red ? "red_locomotion_" + direction : clip(phase, direction);
    }
}
