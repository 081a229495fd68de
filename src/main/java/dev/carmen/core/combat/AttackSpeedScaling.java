/*
 * Scales attack speed against a reference of 4, so speed 2 gives 0.5; nonfinite or nonpositive
 * speeds give 0.
 */
package dev.carmen.core.combat;

public final class AttackSpeedScaling {
    public static final double REFERENCE_ATTACK_SPEED = 4;

    public static double multiplier(double attackSpeed) {
        return Double.isFinite(attackSpeed) && attackSpeed > 0
                ? attackSpeed / REFERENCE_ATTACK_SPEED : 0;
    }

    private AttackSpeedScaling() {
    }
}
