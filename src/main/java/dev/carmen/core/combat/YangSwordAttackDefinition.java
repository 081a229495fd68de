/*
 * Defines the four-stroke Yang sword chain as one ActionDefinition, with STROKES, BRANCH_SECONDS,
 * HIT_SECONDS and DAMAGE as parallel lists indexed by stroke.
 */
package dev.carmen.core.combat;

import java.util.List;
import java.util.stream.IntStream;

/** First-person Yang sword attack chain. */
public final class YangSwordAttackDefinition {
    public static final List<String> STROKES = List.of("left_slash", "right_slash", "cleave", "thrust");
    public static final List<Double> BRANCH_SECONDS = List.of(0.76, 0.65, 0.78, 0.69);
    public static final double RECOVERY_SECONDS = 0.35;
    public static final List<Double> HIT_SECONDS = List.of(0.59, 0.49, 0.60, 0.55);
    public static final List<Float> DAMAGE = List.of(12F, 12F, 18F, 15F);

    /**
     * Each stage lasts its branch time plus the shared recovery, so left_slash runs 0.76 + 0.35 =
     * 1.11 s with its strike marker at 0.59 s. Only the first three branch times become
     * transitions, so thrust's 0.69 yields none.
     */
    public static final ActionDefinition ACTION = new ActionDefinition(
            "carmen:yang_sword_attack",
            IntStream.range(0, STROKES.size()).mapToObj(index -> ActionDefinition.Stage.attack(
                    STROKES.get(index), BRANCH_SECONDS.get(index) + RECOVERY_SECONDS, 0,
                    List.of(new ActionDefinition.Marker("strike", HIT_SECONDS.get(index))))).toList(),
            false, 1.4,
            BRANCH_SECONDS.subList(0, 3).stream()
                    .map(time -> new ActionDefinition.Transition(0, time, time)).toList());

    private YangSwordAttackDefinition() {
    }
}
