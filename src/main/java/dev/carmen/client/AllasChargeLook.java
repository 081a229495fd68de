package dev.carmen.client;

import dev.carmen.core.combat.AllasChargeDefinition;

/** Limits yaw look input during an Allas charge. */
public final class AllasChargeLook {
    public static final double DEGREES_PER_INPUT = 0.15000000596046448;

    /**
     * Limits yaw {@code input} to the charge turn rate for the given speed ratio over one frame.
     * A non-finite value or a non-positive frame time gives zero.
     */
    public static double limitYawInput(double input, double speedRatio, double frameSeconds) {
        if (!Double.isFinite(input) || !Double.isFinite(frameSeconds) || frameSeconds <= 0) return 0;
        // Degrees per tick times 20 ticks per second times frame seconds gives degrees this frame,
        // converted to input units. At 3°/tick and 0.05 s this is 3°, or 20 units.
        double limit = AllasChargeDefinition.turnDegreesPerTick(speedRatio)
                * 20.0 * frameSeconds / DEGREES_PER_INPUT;
        return Math.clamp(input, -limit, limit);
    }
    private AllasChargeLook() {}
}
