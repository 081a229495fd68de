package dev.carmen.core.combat;

/** Camera aim for filmed shots that eases toward a moving target heading in real time. */
public final class FilmAim {
    /**
     * Fraction of the remaining angle closed per second is 1 - exp(-RATE). At 12, a 10 degree gap
     * shrinks to about 3 degrees in 0.1 s.
     */
    public static final double RATE = 12.0;
    private double yaw, pitch;

    public FilmAim(double yaw, double pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double yaw() { return yaw; }

    public double pitch() { return pitch; }

    /**
     * Moves toward the target by the elapsed real seconds. Yaw turns the short way round, so 170
     * toward -170 turns +20 degrees. A non-finite or non-positive step leaves the aim unchanged.
     */
    public void advance(double targetYaw, double targetPitch, double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0 || !Double.isFinite(targetYaw) || !Double.isFinite(targetPitch))
            return;
        double blend = 1.0 - Math.exp(-RATE * seconds);
        double turn = ((targetYaw - yaw) % 360.0 + 540.0) % 360.0 - 180.0;
        yaw += turn * blend;
        pitch = Math.clamp(pitch + (targetPitch - pitch) * blend, -90.0, 90.0);
    }
}
