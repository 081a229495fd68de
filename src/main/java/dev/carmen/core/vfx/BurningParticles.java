package dev.carmen.core.vfx;

/** Shared gameplay/render vocabulary for Burning stacks and cadence. */
public final class BurningParticles {
    public static final int INTERVAL = 4;
    public static final int FERVENT_STACKS = 50;

    /** Particles per interval, scaling linearly from 2 at one stack to 8 at 99 stacks. */
    public static double density(int stacks) {
        // Stacks are clamped to 1..99; e.g. 50 stacks gives 2 + 6 * 49 / 98 = 5.0.
        return 2.0 + 6.0 * (Math.clamp(stacks, 1, 99) - 1) / 98.0;
    }

    /** Stable integer count from density plus a per-particle fraction. */
    public static int count(int stacks, double fraction) {
        double density = density(stacks);
        int whole = (int) density;
        // A fraction below the fractional part of the density adds one particle, so uniform
        // fractions average to the density; e.g. 2.25 gives 3 for fractions under 0.25.
        return whole + (fraction < density - whole ? 1 : 0);
    }

    /** 90% flame, 10% black lava. */
    public static boolean lava(double roll) {
        return roll < 0.10;
    }

    private BurningParticles() {
    }
}
