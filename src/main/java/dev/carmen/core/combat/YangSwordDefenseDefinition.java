/*
 * Builds Yang's six defensive actions by copying the Mimicry defense actions under renamed ids,
 * and ACTIONS lists them in a fixed order. Initializing this class initializes
 * MimicryDefenseDefinition first, because each field reads one of its constants.
 */
package dev.carmen.core.combat;

import java.util.List;

/** Yang's defensive actions are copies of the Mimicry ones under yang_sword_ ids. */
public final class YangSwordDefenseDefinition {
    public static final ActionDefinition PARRY = copy(MimicryDefenseDefinition.PARRY);
    public static final ActionDefinition RECOVERY = copy(MimicryDefenseDefinition.RECOVERY);
    public static final ActionDefinition COUNTER = copy(MimicryDefenseDefinition.COUNTER);
    public static final ActionDefinition DEFLECT = copy(MimicryDefenseDefinition.DEFLECT);
    public static final ActionDefinition BACKSTEP = copy(MimicryDefenseDefinition.BACKSTEP);
    public static final ActionDefinition GUARD = copy(MimicryDefenseDefinition.GUARD);

    public static final List<ActionDefinition> ACTIONS = List.of(
            PARRY, RECOVERY, COUNTER, DEFLECT, BACKSTEP, GUARD);

    private static ActionDefinition copy(ActionDefinition source) {
        // String.replace swaps every mimicry_ occurrence, so carmen:mimicry_x would become
        // carmen:yang_sword_x, while an id without it stays unchanged. Every other field is passed
        // through from the source.
        return new ActionDefinition(source.id().replace("mimicry_", "yang_sword_"), source.stages(),
                source.bufferRepeat(), source.baseSpeed(), source.transitions(),
                source.repeatInputOpenSeconds(), source.sustained());
    }

    private YangSwordDefenseDefinition() {
    }
}
