package dev.carmen.client;

/**
 * Tracks a held press: pressing begins, releasing fires, and an interruption cancels the
 * press it owns.
 */
public final class RedMistGesture {
    public enum Signal { NONE, BEGIN, RELEASE, CANCEL }
    private boolean down;
    private boolean owned;
    private boolean cancelled;

    /**
     * BEGIN fires only on a fresh press that can start and is not interrupted. CANCEL fires at
     * most once per owned press, and RELEASE only for an owned, uncancelled press.
     */
    public Signal update(final boolean pressed, final boolean canStart, final boolean interrupted, final boolean releaseObservable) {
        Signal signal = Signal.NONE;
        if (interrupted && owned && !cancelled) {
            cancelled = true;
            signal = Signal.CANCEL;
        }
        // Marking the button down here means a press held through this period can never BEGIN
        // later.
        if (!releaseObservable) {
            // A release can't be seen yet, so only remember that the button is down.
            if (pressed) {
                down = true;
            }
            return signal;
        }
        if (!pressed) {
            if (owned && !cancelled) {
                signal = Signal.RELEASE;
            }
            // Any observed release clears ownership, so the next press starts from a clean state.
            down = false;
            owned = false;
            cancelled = false;
            return signal;
        }
        if (!down && canStart && !interrupted) {
            owned = true;
            cancelled = false;
            signal = Signal.BEGIN;
        }
        down = true;
        return signal;
    }

    public boolean ownsPress() {
        return this.owned;
    }
}
