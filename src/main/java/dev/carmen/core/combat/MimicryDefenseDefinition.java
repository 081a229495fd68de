/*
 * Defines Mimicry's parry, parry recovery and guard, and copies counter, deflect and backstep from
 * Durandal's parry definitions. Parry and recovery both last the parry's active time plus its
 * recovery time. Parry is sustained and has a "guard" marker at the end of the active window;
 * recovery has no markers. Guard is a sustained one-second stage.
 */
package dev.carmen.core.combat;

import java.util.List;

/** Durandal's defensive actions renamed for Mimicry. */
public final class MimicryDefenseDefinition {
    public static final ActionDefinition PARRY = ActionDefinition.sustained("carmen:mimicry_parry",
            ActionDefinition.Stage.attack("parry", DurandalParryDefinition.INSTANCE.activeSeconds()
                    + DurandalParryDefinition.INSTANCE.recoverySeconds(), 0.0, List.of(new ActionDefinition.Marker("guard",
                    DurandalParryDefinition.INSTANCE.activeSeconds()))));
    public static final ActionDefinition RECOVERY = new ActionDefinition("carmen:mimicry_parry_recovery", List.of(
            ActionDefinition.Stage.attack("recovery", DurandalParryDefinition.INSTANCE.activeSeconds()
                    + DurandalParryDefinition.INSTANCE.recoverySeconds(), 0.0, List.of())));
    public static final ActionDefinition COUNTER = copy(DurandalParryDefinition.COUNTER);
    public static final ActionDefinition DEFLECT = copy(DurandalParryDefinition.DEFLECT);
    public static final ActionDefinition BACKSTEP = copy(DurandalParryDefinition.BACKSTEP);
    public static final ActionDefinition GUARD = ActionDefinition.sustained("carmen:mimicry_guard",
            ActionDefinition.Stage.attack("guard", 1.0, 0.0, List.of()));

    /**
     * Only the renamed id and the stages are carried over, so any other settings come from the
     * two-argument constructor.
     */
    private static ActionDefinition copy(ActionDefinition base) {
        return new ActionDefinition(base.id().replace("durandal_", "mimicry_"), base.stages());
    }

    private MimicryDefenseDefinition() {}
}
