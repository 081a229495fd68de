package dev.carmen.core.combat;

import java.util.List;

/** Restarts a running single-stage action at the tick it was received, if that is shortly after its start. */
public final class ActionVisualTiming {
    public static ActionTimeline startOnReceipt(ActionTimeline authoritative, double receivedTick) {
        // Restarts only a single-stage action received within 4 ticks of its start and still
        // running; otherwise returns the authoritative timeline unchanged.
        if (authoritative.starts().size() != 1 || authoritative.definition().stages().size() != 1
                || !Double.isFinite(receivedTick) || receivedTick < authoritative.firstTick()
                || receivedTick - authoritative.firstTick() > 4.0D || authoritative.finished(receivedTick))
            return authoritative;
        // The new timeline starts fresh, with no consumed markers, buffered repeat or pause.
        return ActionTimeline.restore(authoritative.definition(), List.of(receivedTick), authoritative.speed());
    }
    private ActionVisualTiming() {}
}
