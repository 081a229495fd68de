/*
 * Describes a forward lunge: the furthest it may carry, the separation at which it stops, and the
 * clock window in which it plays. distance turns the current eye-to-target separation into travel
 * length, and progress turns a clock value into a fraction of the window. A negative stopDistance,
 * down to -maximumDistance, lets the travel exceed the separation.
 */
package dev.carmen.core.combat;

public record AttackLunge(double maximumDistance, double stopDistance, double startsAt, double endsAt) {
    public AttackLunge {
        if (!Double.isFinite(maximumDistance) || maximumDistance <= 0
                || !Double.isFinite(stopDistance) || stopDistance < -maximumDistance
                || !Double.isFinite(startsAt) || startsAt < 0
                || !Double.isFinite(endsAt) || endsAt <= startsAt) {
            throw new IllegalArgumentException("Invalid attack lunge");
        }
    }

    public double startingDistance() {
        return startingDistance(maximumDistance, stopDistance);
    }

    /**
     * Gives the separation at which the full maximumDistance is just used, for example 3 + 1 = 4.
     * It is never negative, because stopDistance must be at least -maximumDistance.
     */
    public static double startingDistance(double maximumDistance, double stopDistance) {
        if (!Double.isFinite(maximumDistance) || maximumDistance <= 0
                || !Double.isFinite(stopDistance) || stopDistance < -maximumDistance) {
            throw new IllegalArgumentException("Invalid attack approach distances");
        }
        return maximumDistance + stopDistance;
    }

    public double distance(double eyeTargetDistance) {
        if (!Double.isFinite(eyeTargetDistance) || eyeTargetDistance < 0) {
            throw new IllegalArgumentException("Invalid target separation");
        }
        // With stopDistance 1 and maximumDistance 3, a separation of 2.5 gives 1.5, a separation
        // of 6 is capped at 3, and a separation of 0.5 gives 0.
        return Math.clamp(eyeTargetDistance - stopDistance, 0, maximumDistance);
    }

    public double progress(double clock) {
        if (!Double.isFinite(clock)) {
            throw new IllegalArgumentException("Invalid lunge clock");
        }
        // The constructor guarantees endsAt > startsAt, so the divisor is positive. For example,
        // with a window of 0.2 to 0.6, clock 0.4 gives 0.5, and clocks outside the window clamp to
        // 0 or 1.
        return Math.clamp((clock - startsAt) / (endsAt - startsAt), 0, 1);
    }
}
