/*
 * Builds one charged variant of the guandao combo for every subset of its stages, and tests which
 * stages of a given action are charged. ACTIONS is indexed by bit mask: index 0 is the plain
 * combo, and every other entry copies its stages, speed and transitions under an id ending in the
 * mask.
 */
package dev.carmen.core.combat;

import java.util.List;
import java.util.stream.IntStream;

/** Charged variants of the guandao combo, one action per stage mask. */
public final class LongShengJiuZiChargeDefinition {
    public static final int GAUGE_COST = 20;
    public static final double ARC_DEGREES = 180.0;
    public static final double THRUST_RADIUS = 1.5;
    public static final int STAGES = LongShengJiuZiAttackDefinition.ACTION.stages().size();

    /**
     * Four stages give 16 actions.
     */
    public static final List<ActionDefinition> ACTIONS = IntStream.range(0, 1 << STAGES)
            .mapToObj(mask -> {
                ActionDefinition base = LongShengJiuZiAttackDefinition.ACTION;
                return mask == 0 ? base : new ActionDefinition(
                        "carmen:long_sheng_jiu_zi_charged_" + mask, base.stages(), false,
                        base.baseSpeed(), base.transitions());
            }).toList();

    public static int mask(String action) {
        for (int index = 0; index < ACTIONS.size(); index++) {
            if (ACTIONS.get(index).id().equals(action)) return index;
        }
        return -1;
    }

    public static boolean enhanced(String action, int stage) {
        int selected = mask(action);
        // Mask 0 and unknown ids never enhance a stage; mask 5 (binary 0101) enhances stages 0 and
        // 2.
        return selected > 0 && stage >= 0 && stage < STAGES && (selected & (1 << stage)) != 0;
    }

    public static double windup(int stage) {
        return LongShengJiuZiAttackDefinition.INSTANCE.strokes().get(stage).windupSeconds();
    }

    public static double progress(double fullTicks) {
        // Full charge takes 20 ticks; 10 ticks gives 0.5, so damage is multiplied by 1.35 and
        // radius by 1.5.
        return Math.clamp(fullTicks / 20.0, 0.0, 1.0);
    }

    public static double damageMultiplier(double progress) {
        return 1.2 + 0.3 * progress;
    }

    public static double radiusMultiplier(double progress) {
        return 1.0 + progress;
    }

    private LongShengJiuZiChargeDefinition() {}
}
