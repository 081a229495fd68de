/*
 * Schedules one run of an ActionDefinition on a tick clock, 20 ticks per second at speed 1, and
 * answers what plays at a given tick. starts holds the tick each stage began, counted from
 * entryStage. press appends continuations or queues a repeat, while stageIndex, seconds, weight
 * and consumeMarkers read the schedule through clock, which freezes time during a pause. stageTick
 * turns stage-local source seconds into ticks by applying the stage's time map and speed. restore
 * and revise rebuild a timeline after checking that each continuation lies between its
 * transition's execute point and input close.
 */
package dev.carmen.core.combat;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class ActionTimeline {
    private final ActionDefinition definition;
    /**
     * starts.get(i) is the start tick of stage entryStage + i; each later entry sits at or after
     * the previous stage's execute point.
     */
    private final ArrayList<Double> starts = new ArrayList<>();
    /**
     * consumed keys are stage * MAX_MARKERS + marker index; a pauseTick below 0 means the timeline
     * is running.
     */
    private final BitSet consumed = new BitSet(); private double speed = 1.0D;
    private boolean repeatQueued; private int entryStage; private double pauseTick = -1.0D;
    public double pauseTick() { return pauseTick; }
    /**
     * The pause point is only stored; clock caps every read at it until resume.
     */
    public void pauseAt(double tick) {
        if (!Double.isFinite(tick) || tick < firstTick()) throw new IllegalArgumentException("Invalid pause clock");
        pauseTick = tick;
    }
    public void resume(double tick) {
        if (!Double.isFinite(tick) || tick < firstTick()) throw new IllegalArgumentException("Invalid resume clock");
        if (pauseTick < 0.0D) return;
        // Resuming shifts every start by the paused span: paused at 100 and resumed at 130, a
        // start at 90 moves to 120, and playback continues where it froze.
        double delay = Math.max(0.0D, tick - pauseTick); starts.replaceAll(start -> start + delay); pauseTick = -1.0D;
    }
    double clock(double tick) { return pauseTick < 0.0D ? tick : Math.min(tick, pauseTick); }

    public ActionTimeline(ActionDefinition definition) {
        this.definition = Objects.requireNonNull(definition);
    }

    public static ActionTimeline restore(ActionDefinition definition, List<Double> starts, double speed) {
        return restore(definition, starts, speed, 0);
    }

    public static ActionTimeline restore(ActionDefinition definition, List<Double> starts,
            double speed, int entryStage) {
        var result = new ActionTimeline(definition);
        if (entryStage < 0 || entryStage >= definition.stages().size() || starts.isEmpty()
                || starts.size() + entryStage > definition.stages().size()
                || !Double.isFinite(speed) || speed <= 0.0D)
            throw new IllegalArgumentException("Invalid action schedule");
        for (int index = 0; index < starts.size(); index++) {
            double tick = starts.get(index);
            if (!Double.isFinite(tick) || tick < 0.0D) throw new IllegalArgumentException("Invalid stage start");
            if (index > 0) {
                var link = definition.transitions().get(entryStage + index - 1);
                var timeMap = definition.stages().get(entryStage + index - 1).timeMap();
                // A continuation must begin between the previous stage's execute point and its
                // input close, or the execute point if that is later. With a previous start of
                // 100, execute 0.5 s and close 0.7 s at speed 1, ticks 110 to 114 are allowed.
                double earliest = starts.get(index - 1) + timeMap.elapsedSeconds(link.executeSeconds())
                        * 20.0D / speed;
                double inputClose = starts.get(index - 1)
                        + timeMap.elapsedSeconds(Math.max(link.executeSeconds(), link.inputCloseSeconds()))
                        * 20.0D / speed;
                if (tick < earliest - 1.0e-8D || tick > inputClose + 1.0e-8D)
                    throw new IllegalArgumentException("Invalid continuation schedule");
            }
        }
        result.starts.addAll(starts); result.speed = speed; result.entryStage = entryStage;
        return result;
    }

    public static ActionTimeline startAt(ActionDefinition definition, int stage, double tick, double speed) {
        return restore(definition, List.of(tick), speed, stage);
    }

    /** Rebuilds this timeline against a revised definition, shifting pending continuations and carrying consumed markers over by id. */
    public ActionTimeline revise(ActionDefinition next, int stage, double tick) {
        // Only a stage that has already started can be revised, and the stage count must stay the
        // same so that indices keep their meaning.
        if (next.stages().size() != definition.stages().size() || stage < entryStage
                || stage >= entryStage + starts.size() || !Double.isFinite(tick) || tick < stageStart(stage))
            throw new IllegalArgumentException("Invalid action stage revision");
        var revised = new ArrayList<>(starts);
        // Each later continuation keeps its offset from the previous stage's revised start,
        // adjusted by how far the execute point moved. An execute point moving from 0.5 s to 0.6 s
        // at speed 1 delays a continuation from 110 to 112, and that shift carries into the
        // continuations after it.
        for (int index = stage - entryStage + 1; index < revised.size(); index++) {
            if (starts.get(index) <= tick)
                throw new IllegalArgumentException("Cannot reschedule a started continuation");
            var oldLink = definition.transitions().get(entryStage + index - 1);
            var link = next.transitions().get(entryStage + index - 1);
            var oldMap = definition.stages().get(entryStage + index - 1).timeMap();
            var newMap = next.stages().get(entryStage + index - 1).timeMap();
            revised.set(index, starts.get(index) + revised.get(index - 1) - starts.get(index - 1)
                    + (newMap.elapsedSeconds(link.executeSeconds())
                    - oldMap.elapsedSeconds(oldLink.executeSeconds())) * 20.0D / speed);
        }
        // restore checks the shifted schedule against the new definition and throws if a
        // continuation now falls outside its input window.
        var result = restore(next, revised, speed, entryStage);
        // Markers are matched by id because their indices may differ in the new definition; a
        // consumed marker whose id is gone is not carried over.
        for (int index = entryStage; index < entryStage + starts.size(); index++) {
            var oldMarkers = definition.stages().get(index).markers();
            var newMarkers = next.stages().get(index).markers();
            for (int old = 0; old < oldMarkers.size(); old++) if (consumed.get(index * ActionDefinition.MAX_MARKERS + old))
                for (int replacement = 0; replacement < newMarkers.size(); replacement++)
                    if (oldMarkers.get(old).id().equals(newMarkers.get(replacement).id()))
                        result.consumed.set(index * ActionDefinition.MAX_MARKERS + replacement);
        }
        // Pause state and any buffered repeat carry over into the revised timeline.
        result.repeatQueued = repeatQueued; result.pauseTick = pauseTick; return result;
    }

    /** Drops a buffered repeat and continuations that have not started by the given tick. */
    public boolean clearPending(double tick) {
        boolean changed = repeatQueued; repeatQueued = false;
        // The first start is always kept, so the running stage stays. Each removed continuation
        // also loses its marker bits, so a later reschedule can fire those markers again.
        while (starts.size() > 1 && starts.getLast() > tick) {
            int stage = entryStage + starts.size() - 1;
            consumed.clear(stage * ActionDefinition.MAX_MARKERS, (stage + 1) * ActionDefinition.MAX_MARKERS);
            starts.removeLast();
            changed = true;
        }
        return changed;
    }

    public boolean press(double tick, double newSpeed) {
        if (!Double.isFinite(tick) || tick < 0.0D) return false;
        // With nothing running, a press starts over from stage 0 at the given speed and forgets
        // consumed markers and any queued repeat.
        if (starts.isEmpty() || finished(tick)) {
            if (!Double.isFinite(newSpeed) || newSpeed <= 0.0D) return false;
            starts.clear(); starts.add(tick); consumed.clear(); speed = newSpeed;
            repeatQueued = false; entryStage = 0; return true;
        }
        int last = entryStage + starts.size() - 1;
        // When the last scheduled stage is the final one, a press can only queue a single repeat,
        // and only once the repeat window has opened.
        if (last + 1 == definition.stages().size()) {
            double open = stageTick(last, definition.repeatInputOpenSeconds());
            if (!definition.bufferRepeat() || repeatQueued || tick < open) return false;
            repeatQueued = true; return true;
        }
        var transition = definition.transitions().get(last);
        double open = stageTick(last, transition.inputOpenSeconds());
        double closed = stageTick(last, transition.inputCloseSeconds());
        if (tick < open || tick >= closed) return false;
        // The press must fall in [open, close) of the last scheduled stage's transition, and an
        // early press is deferred to the execute point. With a start at 100, speed 1 and execute
        // 0.5 s, a press at 105 schedules the next stage at 110. Later presses are then measured
        // against the newly scheduled stage.
        starts.add(Math.max(tick, stageTick(last, transition.executeSeconds())));
        return true;
    }

    /**
     * Picks the latest stage that started at or before the clocked tick, or -1 before the first
     * start.
     */
    public int stageIndex(double tick) {
        tick = clock(tick);
        if (starts.isEmpty() || tick < starts.getFirst()) return -1;
        int index = starts.size() - 1; while (index > 0 && tick < starts.get(index)) --index;
        return entryStage + index;
    }
    public String stageId(double tick) {
        int index = stageIndex(tick); return index < 0 ? null : definition.stages().get(index).id();
    }

    public double seconds(double tick) {
        tick = clock(tick); int index = stageIndex(tick); if (index < 0) return -1.0D;
        var stage = definition.stages().get(index);
        // Elapsed ticks become seconds at 20 per second times speed, pass through the time map,
        // and are offset by the clip start.
        double seconds = stage.startSeconds()
                + stage.timeMap().sourceSeconds((tick - starts.get(index - entryStage)) * speed / 20.0D);
        // Non-final stages and sustained actions stop at the clip end; the final stage of a normal
        // action keeps advancing past it.
        return !definition.sustained() && index == definition.stages().size() - 1 ? seconds
                : Math.min(stage.endSeconds(), seconds);
    }

    public record Event(int stage, String marker, double tick) {}

    /** Returns each not yet consumed marker that is due by the given tick and marks it consumed. */
    public List<Event> consumeMarkers(double tick) {
        // Due ticks come from stageTick, so markers of continuations that are scheduled but not
        // yet begun also fire once their tick is reached. Each Event carries its due tick rather
        // than the query tick, and a marker fires at most once until its bit is cleared.
        tick = clock(tick); var events = new ArrayList<Event>();
        for (int i = 0; i < starts.size(); ++i) { int stage = entryStage + i;
            var markers = definition.stages().get(stage).markers();
            for (int m = 0; m < markers.size(); ++m) { int key = stage * ActionDefinition.MAX_MARKERS + m;
                double due = stageTick(stage, markers.get(m).seconds());
                if (!consumed.get(key) && tick >= due) { consumed.set(key); events.add(new Event(stage, markers.get(m).id(), due)); }
            }
        }
        return List.copyOf(events);
    }

    /**
     * A sustained action keeps weight 1, so it only counts as finished when nothing is scheduled.
     */
    public boolean finished(double tick) { return starts.isEmpty() || weight(tick) <= 0.0F; }
    /**
     * True once a chain that stopped before the final stage has passed the end of its hold.
     */
    public boolean returningEarly(double tick) { tick = clock(tick);
        return !starts.isEmpty() && entryStage + starts.size() < definition.stages().size() && tick > returnTick(); }
    public float weight(double tick) { tick = clock(tick);
        if (starts.isEmpty()) return 0.0F;
        if (definition.sustained()) return 1.0F;
        var stage = definition.stages().get(entryStage + starts.size() - 1);
        // Without a fade, weight drops to 0 at the return tick of the last scheduled stage.
        // Otherwise it smoothsteps from 1 to 0 over returnSeconds: returnSeconds 0.25 at speed 1
        // spans 5 ticks, and weight is 0.5 after 2.5 of them.
        if (stage.returnSeconds() == 0.0D) return tick < returnTick() ? 1.0F : 0.0F;
        double x = Math.clamp((tick - returnTick()) * speed / (stage.returnSeconds() * 20.0D), 0.0D, 1.0D);
        return (float) (1.0D - x * x * (3.0D - 2.0D * x));
    }
    /**
     * Return begins after the last scheduled stage's clip and hold, converted through its time
     * map.
     */
    private double returnTick() {
        int index = entryStage + starts.size() - 1; var stage = definition.stages().get(index);
        return stageTick(index, stage.duration() + stage.continueSeconds());
    }
    /**
     * A queued repeat is due when the final stage's fade finishes; the result is NaN when nothing
     * is queued.
     */
    public double bufferedRepeatTick() {
        return repeatQueued ? returnTick()
                + definition.stages().getLast().returnSeconds() * 20.0D / speed : Double.NaN;
    }

    public ActionDefinition definition() { return definition; }
    public List<Double> starts() { return List.copyOf(starts); }
    public double firstTick() { return starts.isEmpty() ? -1.0D : starts.getFirst(); }
    public double speed() { return speed; }
    public int entryStage() { return entryStage; }
    /**
     * A stage outside the scheduled range makes the list lookup throw.
     */
    public double stageStart(int stage) { return starts.get(stage - entryStage); }
    public double stageTick(int stage, double sourceSeconds) {
        return stageStart(stage) + definition.stages().get(stage).timeMap()
                .elapsedSeconds(sourceSeconds) * 20.0D / speed;
    }
    /**
     * The effective playback rate at that point of the stage combines the run's speed with the
     * time-map multiplier.
     */
    public double stageSpeed(int stage, double sourceSeconds) {
        return speed * definition.stages().get(stage).timeMap().multiplierAt(sourceSeconds);
    }
}
