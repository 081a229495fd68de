package dev.carmen.client;

/** Tracks one physical press of the wheel key. */
public final class IndexWheelPress {
    private boolean downBefore;

    public boolean downBefore() { return downBefore; }
    /**
     * A press is owned while active or while the key was last seen down, so its release is still
     * consumed.
     */
    public boolean owned(boolean active) { return active || downBefore; }

    public void update(boolean down) { downBefore = down; }

    public void invalidate(boolean learned, boolean owned, boolean down, boolean focused) {
        // An earlier press is kept while unfocused, so a key still held on
        // regaining focus is not read as a new press.
        downBefore = (learned || owned) && (down || !focused && downBefore);
    }
}
