package dev.carmen.core.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Part clips follow their timeline's clock, pause included. */
class ActionPartClockTest {
    @Test
    void partClipHoldsWhileTheTimelineIsPausedAndContinuesAfterResume() {
        ActionTimeline timeline = ActionTimeline.startAt(DurandalAttackDefinition.ACTION, 0, 100, 1.0);
        timeline.pauseAt(103);
        // Paused 3 ticks into the slash, the clip holds at 0.15 s.
        assertEquals(0.15, ActionPartClock.sample(timeline, null, "slash", 106, 0.5).seconds(), 1e-9);
        timeline.resume(110);
        assertEquals(0.15, ActionPartClock.sample(timeline, null, "slash", 110, 0.5).seconds(), 1e-9);
        assertEquals(0.25, ActionPartClock.sample(timeline, null, "slash", 112, 0.5).seconds(), 1e-9);
    }
}
