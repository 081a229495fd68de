package dev.carmen.core.ui;

/**
 * Marks which halves of a heart lie between the usable and the original maximum health, so the
 * sealed part of the health bar stays visible.
 */
public final class SealedHeartLayout {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int FULL = LEFT | RIGHT;

    public static int mask(
            int heart, double usableMaximumHealth, double originalMaximumHealth) {
        // Returns 0 when there is no sealed part or the input is unusable.
        if (heart < 0
                || !Double.isFinite(usableMaximumHealth)
                || !Double.isFinite(originalMaximumHealth)
                || usableMaximumHealth < 0.0D
                || originalMaximumHealth <= usableMaximumHealth) {
            return 0;
        }

        // Each heart holds two health points: left half is point 2*heart, right half is 2*heart+1.
        // With usable 7 and original 20, heart 3 gives RIGHT only.
        var usable = (int) Math.ceil(usableMaximumHealth);
        var sealed = (int) Math.ceil(originalMaximumHealth);
        var left = heart * 2;
        var right = left + 1;
        return (left >= usable && left < sealed ? LEFT : 0)
                | (right >= usable && right < sealed ? RIGHT : 0);
    }

    private SealedHeartLayout() {}
}
