/*
 * Samples the local time of one named stage for an animation part of a given length. When a fresh
 * run of that stage has just begun, it cross-fades from the previous timeline's playback of the
 * same stage. start finds when a timeline entered the stage, Start converts ticks to source
 * seconds at 20 ticks per second through the stage's time map, and sample chooses between the two
 * runs.
 */
package dev.carmen.core.combat;

public final class ActionPartClock {
    /**
     * previousSeconds is -1 when there is nothing to blend from, and blend is the weight given to
     * seconds.
     */
    public record Sample(double seconds, double previousSeconds, double blend) {}

    private record Start(double tick, double speed, ActionTimeMap timeMap, ActionTimeline timeline) {
        double seconds(double now) {
            return timeMap.sourceSeconds((timeline.clock(now) - tick) * speed / 20.0D);
        }
    }

    private static Start start(ActionTimeline timeline, String stage, double tick) {
        if (timeline == null) return null;
        for (int index = 0; index < timeline.starts().size(); index++)
            if (timeline.definition().stages().get(timeline.entryStage() + index).id().equals(stage)
                    && timeline.starts().get(index) <= timeline.clock(tick))
                return new Start(timeline.starts().get(index), timeline.speed(),
                        timeline.definition().stages().get(timeline.entryStage() + index).timeMap(), timeline);
        return null;
    }

    public static Sample sample(ActionTimeline current, ActionTimeline previous,
            String stage, double tick, double length) {
        Start fresh = start(current, stage, tick), old = start(previous, stage, tick);
        if (fresh == null) return old == null || old.seconds(tick) >= length
                ? null : new Sample(old.seconds(tick), -1.0D, 1.0D);
        double seconds = fresh.seconds(tick);
        if (seconds >= length) return null;
        // The fade lasts 0.12 s or a tenth of the part, whichever is shorter: with length 1 it is
        // 0.1 s, and at seconds 0.05 the smoothstep gives a blend of 0.5.
        double bridge = Math.min(0.12D, length / 10.0D);
        // Blending requires that the old run started earlier and was still inside the part when
        // the fresh one began.
        if (old != null && old.tick < fresh.tick && old.seconds(fresh.tick) < length - 1.0e-8D && seconds < bridge) {
            double x = Math.clamp(seconds / bridge, 0.0D, 1.0D);
            return new Sample(seconds, Math.clamp(old.seconds(tick), 0.0D, length), x * x * (3.0D - 2.0D * x));
        }
        return new Sample(seconds, -1.0D, 1.0D);
    }

    private ActionPartClock() {}
}
