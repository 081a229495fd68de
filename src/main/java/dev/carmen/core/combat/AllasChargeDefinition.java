/*
 * Pure static math for the Allas charge. It provides a sustained action and a piecewise-linear
 * ramp from charge time to speed ratio, capped at MAX_SPEED_RATIO. It also provides the inverse
 * that turns a starting speed ratio back into charge time, a linear brake lasting BRAKE_TICKS, and
 * a turn rate that shrinks as speed grows. It holds no state.
 */
package dev.carmen.core.combat;

import java.util.List;

public final class AllasChargeDefinition {
    public static final ActionDefinition ACTION = ActionDefinition.sustained("carmen:allas_charge",
            ActionDefinition.Stage.attack("charge", 0.5, 0, List.of()));
    public static final double WALK_BLOCKS_PER_TICK = 0.21585903083700445;
    public static final double MAX_SPEED_RATIO = 3.9;
    public static final int BRAKE_TICKS = 20;

    /**
     * Inverts speedRatio on the same three segments, after raising the ratio to at least 1.0 (or
     * 1.3 when sprinting) and capping it at MAX_SPEED_RATIO. For example, ratio 2.6 gives 2 + 1.3
     * * 3 / 2.6 = 3.5 s, and speedRatio(3.5) gives back 2.6.
     */
    public static double initialSeconds(double walkSpeedRatio, boolean sprinting) {
        if (!Double.isFinite(walkSpeedRatio) || walkSpeedRatio < 0) {
            throw new IllegalArgumentException("Invalid initial speed");
        }
        // A ratio that is effectively standing still returns 0 before the walk or sprint floor can
        // lift it to 1 or 1.3.
        if (walkSpeedRatio < 1.0e-4) return 0;
        double referenceRatio = Math.clamp(Math.max(walkSpeedRatio, sprinting ? 1.3 : 1.0), 0.0, MAX_SPEED_RATIO);
        if (referenceRatio <= 1.0) return referenceRatio;
        if (referenceRatio <= 1.3) return 1.0 + (referenceRatio - 1.0) / 0.3;
        return 2.0 + (referenceRatio - 1.3) * 3.0 / 2.6;
    }

    public static double brakingSpeed(double initialSpeed, double elapsedSeconds) {
        if (!Double.isFinite(initialSpeed) || initialSpeed < 0 || !Double.isFinite(elapsedSeconds) || elapsedSeconds < 0) {
            throw new IllegalArgumentException("Invalid braking speed/time");
        }
        // Multiplying seconds by 20 turns them into ticks, so speed falls linearly to zero after
        // BRAKE_TICKS ticks. For example, 0.5 s halves the initial speed, and Math.max holds it at
        // 0 afterwards instead of letting it go negative.
        return initialSpeed * Math.max(0, 1 - elapsedSeconds * 20 / BRAKE_TICKS);
    }

    public static double speedRatio(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0) {
            throw new IllegalArgumentException("Invalid charge time");
        }
        // The segments run 0 to 1 s up to ratio 1.0, then 1 to 2 s up to 1.3, then 2 to 5 s up to
        // 3.9. At 5 s the third formula also gives 3.9, so the curve stays continuous.
        if (seconds <= 1) return seconds;
        if (seconds <= 2) return 1.0 + 0.3 * (seconds - 1);
        if (seconds < 5) return 1.3 + 2.6 * (seconds - 2) / 3;
        return MAX_SPEED_RATIO;
    }

    public static double turnDegreesPerTick(double speed) {
        if (!Double.isFinite(speed) || speed < 0) {
            throw new IllegalArgumentException("Invalid charge speed");
        }
        // Gives 12 degrees per tick at speed 0, falling to 2 at or above MAX_SPEED_RATIO. For
        // example, speed 1.95 gives 12 / 3.5 ≈ 3.43.
        return 12 / (1 + 5 * Math.min(speed / MAX_SPEED_RATIO, 1));
    }

    private AllasChargeDefinition() {
    }
}
