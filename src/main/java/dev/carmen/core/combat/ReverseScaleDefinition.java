/*
 * Builds one counterstrike action for each of the first three Long Sheng Jiu Zi combo stages, and
 * maps an action id back to that stroke index.
 */
package dev.carmen.core.combat;

import java.util.List;
import java.util.stream.IntStream;

/** Long Sheng Jiu Zi counterstrikes: each combo stage replayed at its stroke's
 *  counter reference speed. */
public final class ReverseScaleDefinition {
    /**
     * Each counter replays stage i alone. Its speed scales the counter base speed by the stroke's
     * reference seconds over the parry counter window, so a 0.4 s reference over a 0.2 s window
     * doubles the base speed.
     */
    public static final List<ActionDefinition> ACTIONS = IntStream.range(0, 3).mapToObj(index -> {
        ActionDefinition.Stage stage = LongShengJiuZiAttackDefinition.ACTION.stages().get(index);
        LongShengJiuZiAttackDefinition.Stroke stroke =
                LongShengJiuZiAttackDefinition.INSTANCE.strokes().get(index);
        return new ActionDefinition("carmen:long_sheng_jiu_zi_reverse_scale_" + stage.id(),
                List.of(stage), false,
                stroke.counterReferenceSeconds()
                        / DurandalParryDefinition.INSTANCE.counterSeconds()
                        * LongShengJiuZiDefenseDefinition.COUNTER.baseSpeed(),
                List.of());
    }).toList();

    /**
     * Linear search over the three ids; -1 for an unknown id is the false case of isCounter.
     */
    public static int stroke(String action) {
        for (int i = 0; i < ACTIONS.size(); i++)
            if (ACTIONS.get(i).id().equals(action)) return i;
        return -1;
    }

    public static boolean isCounter(String action) { return stroke(action) >= 0; }

    private ReverseScaleDefinition() {}
}
