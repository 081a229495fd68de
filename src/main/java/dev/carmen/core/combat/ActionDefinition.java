/*
 * Describes a staged action and rejects any combination of stages, transitions and timing that
 * ActionTimeline could not schedule. The convenience constructors fill in defaults and pass
 * everything to the validating canonical constructor. The four-argument form derives transitions
 * from back-to-back stages through legacyTransitions. Stage holds a clip range, the hold
 * (continueSeconds) and fade-out (returnSeconds) that follow it, its markers and an ActionTimeMap.
 * Transition gives the input window and execute point, in stage-local source seconds, for moving
 * on to the next stage. Each nested record validates itself, so the outer checks cover only the
 * rules that span records.
 */
package dev.carmen.core.combat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Staged action with one transition between each pair of adjacent stages. */
public record ActionDefinition(String id, List<Stage> stages, boolean bufferRepeat,
        double baseSpeed, List<Transition> transitions, double repeatInputOpenSeconds, boolean sustained) {
    public ActionDefinition(String id, List<Stage> stages, boolean bufferRepeat,
            double baseSpeed, List<Transition> transitions, double repeatInputOpenSeconds) {
        this(id, stages, bufferRepeat, baseSpeed, transitions, repeatInputOpenSeconds, false);
    }

    public ActionDefinition(String id, List<Stage> stages) {
        this(id, stages, false);
    }

    public ActionDefinition(String id, List<Stage> stages, boolean bufferRepeat) {
        this(id, stages, bufferRepeat, 1.0D);
    }

    /**
     * Derives one transition per adjacent stage pair from the stage ranges, so the stages must be
     * laid out back to back starting at 0.
     */
    public ActionDefinition(String id, List<Stage> stages, boolean bufferRepeat, double baseSpeed) {
        this(id, stages, bufferRepeat, baseSpeed, legacyTransitions(stages));
    }

    public ActionDefinition(String id, List<Stage> stages, boolean bufferRepeat,
            double baseSpeed, List<Transition> transitions) {
        this(id, stages, bufferRepeat, baseSpeed, transitions, 0.0D);
    }

    public ActionDefinition {
        // IDs take a namespace:path form of lowercase letters, digits and _ . - characters, with /
        // also allowed after the colon.
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid action ID");
        if (!Double.isFinite(baseSpeed) || baseSpeed <= 0.0D)
            throw new IllegalArgumentException("Invalid action base speed");
        // List.copyOf makes both lists immutable and rejects null elements, so every later check
        // and every caller sees a fixed snapshot.
        stages = List.copyOf(stages); transitions = List.copyOf(transitions);
        if (stages.isEmpty() || stages.size() > MAX_STAGES)
            throw new IllegalArgumentException("Invalid stage count");
        // A sustained action is one stage with no buffered repeat, hold or fade;
        // ActionTimeline.weight returns 1 for it, so it never finishes on its own.
        if (sustained && (stages.size() != 1 || bufferRepeat
                || stages.getFirst().returnSeconds() != 0.0D
                || stages.getFirst().continueSeconds() != 0.0D))
            throw new IllegalArgumentException(
                    "Sustained preparation requires one exclusive stage without automatic return");
        // The repeat window opens at an offset into the final stage and must open before that
        // stage's fade ends: with duration 0.5 and return 0.2, any value in [0, 0.7) is allowed.
        // It must be 0 when repeats are not buffered.
        if (!Double.isFinite(repeatInputOpenSeconds)
                || repeatInputOpenSeconds < 0.0D || (!bufferRepeat && repeatInputOpenSeconds != 0.0D)
                || repeatInputOpenSeconds >= stages.getLast().duration() + stages.getLast().returnSeconds())
            throw new IllegalArgumentException("Invalid repeat input window");
        if (transitions.size() != stages.size() - 1)
            throw new IllegalArgumentException("One transition per adjacent attack required");
        var names = new HashSet<String>();
        for (Stage stage : stages)
            if (!names.add(stage.id())) throw new IllegalArgumentException("Stages must have unique names");
        // Each transition is checked against the stage it leaves. It must execute no later than
        // the clip end and close input no later than the end of the hold. Every marker of that
        // stage must sit at or before the execute point, so all of a stage's markers are due
        // before the next stage can begin.
        for (int index = 0; index < transitions.size(); index++) {
            Stage stage = stages.get(index); Transition link = transitions.get(index);
            if (link.executeSeconds() > stage.duration()
                    || link.inputCloseSeconds() > stage.duration() + stage.continueSeconds()
                    || stage.markers().stream().anyMatch(marker -> marker.seconds() > link.executeSeconds()))
                throw new IllegalArgumentException("Transition must preserve attack markers and precede completion");
        }
        // Only the final stage lacks an outgoing transition, so a hold there would have nothing to
        // wait for.
        if (stages.getLast().continueSeconds() != 0.0D)
            throw new IllegalArgumentException("Final stage cannot wait for continuation");
    }
    /**
     * MAX_MARKERS is also the per-stage stride of ActionTimeline's consumed-marker bit keys, so a
     * stage with more markers would have keys that overlap the next stage's.
     */
    public static final int MAX_STAGES = 32, MAX_MARKERS = 32;

    /**
     * Builds the one-stage, non-repeating form that the sustained checks accept.
     */
    public static ActionDefinition sustained(String id, Stage stage) {
        return new ActionDefinition(id, List.of(stage), false, 1.0D, List.of(), 0.0D, true);
    }

    private static List<Transition> legacyTransitions(List<Stage> stages) {
        var links = new ArrayList<Transition>();
        // contiguousEnd starts at 0, so the first stage must begin at 0 and each later stage where
        // the previous one ended, within 1e-9.
        double contiguousEnd = 0.0D;
        for (int index = 0; index < stages.size(); index++) {
            Stage stage = stages.get(index);
            if (Math.abs(stage.startSeconds() - contiguousEnd) > 1.0e-9D)
                throw new IllegalArgumentException("Legacy clips require contiguous ranges");
            contiguousEnd = stage.endSeconds();
            // Input stays open through the whole stage; the next stage executes once this one ends.
            if (index + 1 < stages.size()) links.add(new Transition(0.0D, stage.duration() + stage.continueSeconds(), stage.duration()));
        }
        return links;
    }

    /**
     * Scales baseSpeed by the attack-speed multiplier; a non-finite product yields 0 instead of
     * propagating.
     */
    public double playbackSpeed(double attackSpeed) {
        double speed = baseSpeed * AttackSpeedScaling.multiplier(attackSpeed);
        return Double.isFinite(speed) ? speed : 0.0D;
    }

    /**
     * Clip times are absolute within the source animation, while markers and the time map are
     * measured from startSeconds.
     */
    public record Stage(String id, double startSeconds, double endSeconds, double continueSeconds,
            double returnSeconds, List<Marker> markers, ActionTimeMap timeMap) {
        public Stage(String id, double startSeconds, double endSeconds, double continueSeconds,
                double returnSeconds, List<Marker> markers) {
            this(id, startSeconds, endSeconds, continueSeconds, returnSeconds, markers, ActionTimeMap.IDENTITY);
        }

        public Stage {
            if (id == null || id.isBlank()
                    || !Double.isFinite(startSeconds) || !Double.isFinite(endSeconds)
                    || startSeconds < 0.0D || endSeconds <= startSeconds
                    || !Double.isFinite(continueSeconds) || continueSeconds < 0.0D
                    || !Double.isFinite(returnSeconds) || returnSeconds < 0.0D)
                throw new IllegalArgumentException("Invalid action stage");
            // The time-map window must end within the stage length, with 1e-9 slack for rounding.
            if (timeMap == null || timeMap.end() > endSeconds - startSeconds + 1.0e-9D)
                throw new IllegalArgumentException("Stroke window must fit its action stage");
            markers = List.copyOf(markers);
            if (markers.size() > MAX_MARKERS)
                throw new IllegalArgumentException("Too many action markers");
            // Markers need unique ids and non-decreasing times within [0, duration]; previous
            // starts at -1 so that a first marker at 0 passes.
            var markerIds = new HashSet<String>(); double previous = -1.0D;
            for (Marker marker : markers)
                if (!markerIds.add(marker.id()) || marker.seconds() < previous
                        || marker.seconds() > endSeconds - startSeconds)
                    throw new IllegalArgumentException("Invalid stage marker order/range");
                else previous = marker.seconds();
        }

        /**
         * Attack stages start at 0 and have no hold, so only their fade follows the clip.
         */
        public static Stage attack(String id, double duration, double fadeSeconds, List<Marker> markers) {
            return new Stage(id, 0.0D, duration, 0.0D, fadeSeconds, markers);
        }

        public static Stage attack(String id, double duration, double fadeSeconds, List<Marker> markers,
                ActionTimeMap timeMap) {
            return new Stage(id, 0.0D, duration, 0.0D, fadeSeconds, markers, timeMap);
        }

        public double duration() {
            return endSeconds - startSeconds;
        }
    }

    /**
     * Input is accepted in [inputOpen, inputClose), and the window may not open after the execute
     * point; ActionTimeline.press defers an early press to executeSeconds.
     */
    public record Transition(double inputOpenSeconds, double inputCloseSeconds, double executeSeconds) {
        public Transition {
            if (!Double.isFinite(inputOpenSeconds) || !Double.isFinite(inputCloseSeconds)
                    || !Double.isFinite(executeSeconds)
                    || inputOpenSeconds < 0.0D || inputCloseSeconds <= inputOpenSeconds
                    || executeSeconds <= 0.0D || inputOpenSeconds > executeSeconds)
                throw new IllegalArgumentException("Invalid attack transition");
        }
    }

    public record Marker(String id, double seconds) {
        public Marker {
            if (id == null || id.isBlank() || !Double.isFinite(seconds) || seconds < 0.0D)
                throw new IllegalArgumentException("Invalid action marker");
        }
    }
}
