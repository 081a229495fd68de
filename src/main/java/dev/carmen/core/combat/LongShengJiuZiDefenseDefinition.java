/*
 * Builds the guandao's defensive actions as copies of Mimicry's. Each copy keeps the stages,
 * buffer repeat, transitions, repeat input window and sustained flag, and "mimicry_" in the id
 * becomes "long_sheng_jiu_zi_". Only counter, deflect and backstep get 1.3 times the base speed.
 */
package dev.carmen.core.combat;

import java.util.List;

/** Guandao defensive actions copied from Mimicry's, with faster counter, deflect and backstep. */
public final class LongShengJiuZiDefenseDefinition {
    public static final double SPEED_MULTIPLIER = 1.3;

    public static final ActionDefinition PARRY = copy(MimicryDefenseDefinition.PARRY);
    public static final ActionDefinition RECOVERY = copy(MimicryDefenseDefinition.RECOVERY);
    public static final ActionDefinition COUNTER = copy(MimicryDefenseDefinition.COUNTER);
    public static final ActionDefinition DEFLECT = copy(MimicryDefenseDefinition.DEFLECT);
    public static final ActionDefinition BACKSTEP = copy(MimicryDefenseDefinition.BACKSTEP);
    public static final ActionDefinition GUARD = copy(MimicryDefenseDefinition.GUARD);
    public static final List<ActionDefinition> ACTIONS = List.of(PARRY, RECOVERY, COUNTER,
            DEFLECT, BACKSTEP, GUARD);

    private static ActionDefinition copy(ActionDefinition base) {
        // The match is by reference, so only these exact Mimicry constants are sped up; an equal
        // but separate action is not.
        boolean encumbered = base == MimicryDefenseDefinition.COUNTER
                || base == MimicryDefenseDefinition.DEFLECT
                || base == MimicryDefenseDefinition.BACKSTEP;
        double speed = encumbered ? SPEED_MULTIPLIER : 1.0;
        return new ActionDefinition(base.id().replace("mimicry_", "long_sheng_jiu_zi_"),
                base.stages(), base.bufferRepeat(), base.baseSpeed() * speed, base.transitions(),
                base.repeatInputOpenSeconds(), base.sustained());
    }

    private LongShengJiuZiDefenseDefinition() {}
}
