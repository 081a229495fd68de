// Stand-in for Minecraft's FramerateLimitTracker: remembers when input last arrived.
package net.minecraft.client;

public class FramerateLimitTracker {
    private long lastInputNanos;

    public void onInputReceived() {
        lastInputNanos = System.nanoTime();
    }

    public long lastInputNanos() {
        return lastInputNanos;
    }
}
