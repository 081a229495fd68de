/*
 * Unit tests of FuriosoRules on timelines made with ActionTimeline.startAt, given a definition, a
 * stage, a start tick and a speed. They cover when a chaining window opens and closes, which
 * weapon follows which, and the stage a weapon enters at for each half. No game is booted, so
 * every result comes from tick and speed arithmetic.
 */
package dev.carmen.core.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Furioso's chaining rules: the R windows, the weapon order and the halves. */
class FuriosoRulesTest {
    /**
     * The Durandal action is shared because most cases here chain out of it.
     */
    private static final ActionDefinition DURANDAL = DurandalAttackDefinition.ACTION;

    @Test
    void windowsFollowTheStageTransitionOrTheFinalStrokeWithAHalfSecondFloor() {
        ActionTimeline first = ActionTimeline.startAt(DURANDAL, 0, 100, 1);
        // Tick 99 is before the timeline's start at 100, so there is no window yet.
        assertNull(FuriosoRules.window(first, 99));
        // Before the last stroke the window is the transition's input span; the handoff runs at its transfer.
        FuriosoRules.Window window = FuriosoRules.window(first, 101);
        assertEquals(new FuriosoRules.Window(100, 107, 107), window);
        assertTrue(window.accepts(106.9));
        // The window is half-open at its close, so 106.9 is accepted and 107 is not.
        assertFalse(window.accepts(107));
        // The last stroke at speed 4 lasts 3.5 ticks, but the handoff waits the ten-tick minimum.
        ActionTimeline fast = ActionTimeline.startAt(DURANDAL, 2, 100, 4);
        // The window closes, and the handoff runs, at 110, the start tick plus the ten-tick floor.
        assertEquals(new FuriosoRules.Window(100, 110, 110), FuriosoRules.window(fast, 100));
        ActionTimeline slow = ActionTimeline.startAt(DURANDAL, 2, 100, 1);
        // At speed 1 the last stroke lasts 3.5 × 4 = 14 ticks, above the floor, so the window
        // closes at 114.
        assertEquals(114, FuriosoRules.window(slow, 100).close(), 1e-9);
    }

    @Test
    void orderWrapsAndHalvesPickTheEntryStroke() {
        assertEquals("wheels_industry", FuriosoRules.next("durandal"));
        // The order wraps from the last weapon back to durandal, and a weapon outside it gets an
        // empty string.
        assertEquals("durandal", FuriosoRules.next("zelkova_workshop"));
        assertEquals("", FuriosoRules.next("mimicry"));
        assertEquals(2, FuriosoRules.entryStage("durandal", FuriosoRules.Half.BACK));
        assertEquals(0, FuriosoRules.entryStage("durandal", FuriosoRules.Half.FRONT));
        assertEquals(0, FuriosoRules.entryStage("logic_atelier", FuriosoRules.Half.BACK));
        ActionTimeline combo = ActionTimeline.startAt(DURANDAL, 2, 100, 1);
        // A durandal timeline started at stage 2 counts as the back half, and one started at stage
        // 0 as the front half.
        assertEquals(FuriosoRules.Half.BACK, FuriosoRules.half("durandal", combo, 101, null));
        assertEquals(FuriosoRules.Half.FRONT,
                FuriosoRules.half("durandal", ActionTimeline.startAt(DURANDAL, 0, 100, 1), 101, null));
        ActionTimeline single = ActionTimeline.startAt(AllasAttackDefinition.ACTION, 0, 100, 1);
        // A one-stroke weapon gives BACK when the last argument is null, and a non-null last
        // argument, here FRONT, is returned instead.
        assertEquals(FuriosoRules.Half.BACK, FuriosoRules.half("allas_workshop", single, 101, null));
        assertEquals(FuriosoRules.Half.FRONT,
                FuriosoRules.half("allas_workshop", single, 101, FuriosoRules.Half.FRONT));
    }
}
