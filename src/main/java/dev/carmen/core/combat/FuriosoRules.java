package dev.carmen.core.combat;

import dev.carmen.core.weapon.RolandWeapons;

import java.util.Map;

/**
 * Furioso chaining rules: when an R input is accepted on an action and when its handoff runs, the
 * fixed weapon order, and which half of a weapon's attack is played.
 */
public final class FuriosoRules {
    /**
     * An ordinary handoff never runs earlier than half a second after the last stage started,
     * however fast that stage plays. The window stays open until then, even after the action has
     * finished.
     */
    public static final double MINIMUM_TICKS = 10.0;
    /**
     * First stage of each multi-stage Roland attack's back half: its final stroke. Weapons not
     * listed play a single stroke, so both halves enter it at stage 0.
     */
    private static final Map<String, Integer> BACK_STAGES = Map.of(
            "durandal", 2, "wheels_industry", 1, "crystal_atelier", 1, "ranga_workshop", 2,
            "old_boys_workshop", 1, "zelkova_workshop", 1);
    /** Mook's short draw: an R handoff leaves at cut completion instead of sheathing. */
    private static final String MOOK_QUICK = "carmen:mook_quick";

    public enum Half {
        FRONT, BACK;

        public Half opposite() {
            return this == FRONT ? BACK : FRONT;
        }
    }

    /**
     * Inputs are accepted in [open, close). The handoff runs at execute, which is never before the
     * request itself.
     */
    public record Window(double open, double close, double execute) {
        public boolean accepts(double tick) {
            return tick >= open && tick < close;
        }
    }

    /** The R window of the stage running at tick, or null before the action starts. */
    public static Window window(ActionTimeline timeline, double tick) {
        return window(timeline, tick, true);
    }

    /**
     * The window for a left click that replaces a pending switch. It matches the R window, except
     * that a same-weapon attack waits for the whole stroke, sheathing included.
     */
    public static Window attackWindow(ActionTimeline timeline, double tick) {
        return window(timeline, tick, false);
    }

    private static Window window(ActionTimeline timeline, double tick, boolean leaveEarly) {
        if (timeline == null || !Double.isFinite(tick)) return null;
        int stage = timeline.stageIndex(tick);
        if (stage < 0) return null;
        ActionDefinition definition = timeline.definition();
        // Before the last stage the R input shares the continuation's pre-input slot and runs at
        // its branch.
        if (stage + 1 < definition.stages().size()) {
            ActionDefinition.Transition link = definition.transitions().get(stage);
            return new Window(timeline.stageTick(stage, link.inputOpenSeconds()),
                    timeline.stageTick(stage, link.inputCloseSeconds()),
                    Math.max(tick, timeline.stageTick(stage, link.executeSeconds())));
        }
        // The last stage accepts R from its start. The handoff waits for the complete stroke and
        // the half-second minimum; a sustained stage holds its window open until released.
        double start = timeline.stageStart(stage);
        double minimum = start + MINIMUM_TICKS;
        double end = Math.max(minimum, timeline.stageTick(stage, definition.stages().get(stage).duration()));
        // Mook's short draw hands off as soon as its cut completes, before the minimum.
        double execute = leaveEarly && definition.id().equals(MOOK_QUICK)
                ? timeline.stageTick(stage, MookAttackDefinition.INSTANCE.followupSeconds())
                : end;
        return new Window(start, definition.sustained() ? Double.POSITIVE_INFINITY : end,
                Math.max(tick, execute));
    }

    /** The next weapon in the fixed order, wrapping around; "" for anything but a Roland weapon. */
    public static String next(String weapon) {
        int index = RolandWeapons.IDS.indexOf(weapon);
        return index < 0 ? "" : RolandWeapons.IDS.get((index + 1) % RolandWeapons.IDS.size());
    }

    /** Front halves start at stage 0; back halves at the weapon's final stroke. */
    public static int entryStage(String weapon, Half half) {
        return half == Half.BACK ? BACK_STAGES.getOrDefault(weapon, 0) : 0;
    }

    /**
     * A multi-stage attack is in its back half from its final stroke on. A single stroke keeps the
     * half it was entered with; one started directly counts as back.
     */
    public static Half half(String weapon, ActionTimeline timeline, double tick, Half single) {
        int back = entryStage(weapon, Half.BACK);
        if (back > 0 && timeline.definition().stages().size() > back)
            return timeline.stageIndex(tick) >= back ? Half.BACK : Half.FRONT;
        return single == null ? Half.BACK : single;
    }

    private FuriosoRules() {}
}
