/*
 * Samples the Allas braking pose from a progress value: recovery eases from 0 at 12% to 1 at 100%,
 * while overshoot eases up to full by 18% and back to zero by 70%, scaled by the clamped strength.
 * Negative progress gives a zero pose, and recovery shortens both charge durations.
 */
package dev.carmen.client;

/** Recovery and overshoot weights of the Allas braking pose. */
public record AllasBrakePose(double recovery, double overshoot) {
    public static final double THIRD_PERSON_CHARGE_SECONDS = 0.29;
    public static final double FIRST_PERSON_CHARGE_SECONDS = 0.37;

    public static AllasBrakePose sample(double progress, double strength) {
        if (progress < 0) return new AllasBrakePose(0.0, 0.0);
        double time = Math.clamp(progress, 0.0, 1.0);
        double recovery = smooth((time - 0.12) / 0.88);
        double overshoot = time <= 0.18 ? smooth(time / 0.18)
                : 1.0 - smooth((time - 0.18) / 0.52);
        return new AllasBrakePose(recovery,
                overshoot * Math.clamp(strength, 0.0, 1.0));
    }

    public double thirdPersonSeconds() {
        return THIRD_PERSON_CHARGE_SECONDS * (1.0 - recovery);
    }

    public double firstPersonSeconds() {
        return FIRST_PERSON_CHARGE_SECONDS * (1.0 - recovery);
    }

    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0 - 2.0 * t);
    }
}
