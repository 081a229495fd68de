/*
 * Fixed tuning for the carmen:into_the_fray skill, with per-stroke actions derived from the stages
 * of MimicryAttackDefinition.ACTION.
 */
package dev.carmen.core.combat;

import java.util.List;

public final class IntoTheFrayDefinition {
    public static final String SKILL = "carmen:into_the_fray";
    public static final int MAX_TARGETS = 4;
    public static final int SELECT_TICKS = 60;
    public static final int COOLDOWN_TICKS = 200;
    public static final int RED_MIST_MAX_TARGETS = 7;
    public static final int RED_MIST_SELECT_TICKS = 100;
    public static final double[] WINDUP = {0.30, 0.24, 0.35};
    public static final double[] SWING_END = {0.45, 0.44, 0.51};
    /**
     * Each stage becomes its own single-stage action whose id is carmen:fray_ plus the stage id.
     */
    public static final List<ActionDefinition> ACTIONS = MimicryAttackDefinition.ACTION.stages().stream()
            .map(stage -> new ActionDefinition("carmen:fray_" + stage.id(), List.of(stage))).toList();

    public static double handoff(int stroke) {
        var definition = MimicryAttackDefinition.INSTANCE;
        // Strokes cycle in threes; for example, stroke 4 gives 4 % 3 = 1, the horizontal transfer.
        // A negative stroke that is not a multiple of 3 leaves a negative remainder and falls to
        // the thrust case.
        return switch (stroke % 3) {
            case 0 -> definition.verticalTransferSeconds();
            case 1 -> definition.horizontalTransferSeconds();
            default -> definition.thrustSeconds();
        };
    }

    /** Base damage of 30 plus 5 per kill. */
    public static float damage(int kills) {
        return 30 + 5 * kills;
    }

    /** Multiplier of 0.8 per prior contact. */
    public static float repeatMultiplier(int previousContacts) {
        // For example, two prior contacts give 0.8 squared, 0.64, and zero contacts give 1.
        return (float) Math.pow(0.8, previousContacts);
    }

    private IntoTheFrayDefinition() {}
}
