/*
 * Wraps a nanosecond source and subtracts all time spent paused, so readings freeze during a pause
 * and continue from the same value afterwards. Pausing at 100 and resuming at 160 makes a source
 * reading of 170 report 110. Every state access is synchronized.
 */
package dev.carmen.core.boss;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Clock that excludes time spent while paused.
 */
public final class PianistMusicClock implements LongSupplier {
    private final LongSupplier source;
    private long pausedAt;
    private long excludedNanos;
    private boolean paused;

    public PianistMusicClock(LongSupplier source) {
        this.source = Objects.requireNonNull(source);
    }

    public synchronized long nowNanos() {
        return (paused ? pausedAt : source.getAsLong()) - excludedNanos;
    }

    public synchronized void setPaused(boolean value) {
        // Ignoring repeated requests keeps a second pause from overwriting pausedAt.
        if (value == paused) {
            return;
        }
        long now = source.getAsLong();
        if (value) {
            pausedAt = now;
        } else {
            excludedNanos += now - pausedAt;
        }
        paused = value;
    }

    @Override
    public long getAsLong() {
        return nowNanos();
    }
}
