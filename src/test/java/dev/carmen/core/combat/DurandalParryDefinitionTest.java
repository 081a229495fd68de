package dev.carmen.core.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Durandal's parry: the window, the failed parry's end and the counter's contact. */
class DurandalParryDefinitionTest {
    @Test
    void parryCatchesOnlyItsHalfOpenWindowAndCounterStrikesOnce() {
        DurandalParryDefinition parry = DurandalParryDefinition.INSTANCE;
        // The active window is [0, 0.3) s: a hit at 0.299999 s is parried, one at 0.3 s is not.
        assertTrue(parry.active(0.0));
        assertTrue(parry.active(0.299999));
        assertFalse(parry.active(0.3));
        assertFalse(parry.active(-0.05));

        // A failed parry holds the player for six active and two recovery ticks.
        ActionTimeline failed = new ActionTimeline(DurandalParryDefinition.PARRY);
        assertTrue(failed.press(100, 1));
        assertFalse(failed.finished(107.999));
        assertTrue(failed.finished(108));
        assertTrue(failed.consumeMarkers(108).isEmpty());

        // The counter captured at speed 2 lands its one cut at 0.3 s * 20 / 2 = 3 ticks.
        ActionTimeline counter = new ActionTimeline(DurandalParryDefinition.COUNTER);
        assertTrue(counter.press(100, 2));
        assertTrue(counter.consumeMarkers(102.999).isEmpty());
        var events = counter.consumeMarkers(103.001);
        assertEquals(1, events.size());
        assertEquals("cut", events.getFirst().marker());
        assertEquals(103.0, events.getFirst().tick(), 1.0e-9);
        assertTrue(counter.consumeMarkers(110).isEmpty());
    }
}
