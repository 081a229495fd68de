/*
 * Produces the full-screen overlay color for a boss reveal. begin starts a black fade-in, returned
 * marks the player as back, and color, polled once per frame, switches to a white fade-out once
 * the destination is ready and then ends the session. Each session id is kept in a set, so a
 * second begin with the same id is ignored even after its fade has finished; only clear forgets
 * the ids. All times are seconds on a clock the caller supplies, and that clock must be finite.
 */
package dev.carmen.core.vfx;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** One fade session per boss reveal; a session id that was already seen cannot reopen it. */
public final class BossReturnFade {
    private static final double FADE_SECONDS = 2.0;
    /**
     * Kept across finished fades and emptied only by clear, so a session id can start a fade at
     * most once until then.
     */
    private final Set<UUID> seenSessions = new HashSet<>();
    private UUID session;
    private double blackStartedAt;
    /**
     * NaN means the white fade has not started; color sets it on the first poll after the return
     * where the destination is ready.
     */
    private double whiteStartedAt = Double.NaN;
    private boolean returnConfirmed;

    public void begin(UUID session, double nowSeconds) {
        Objects.requireNonNull(session, "session");
        requireFinite(nowSeconds);
        if (!seenSessions.add(session)) {
            return;
        }
        this.session = session;
        blackStartedAt = nowSeconds;
        whiteStartedAt = Double.NaN;
        returnConfirmed = false;
    }

    public void returned(UUID session) {
        // Only the active session can confirm a return. Once the fade has ended, session is null
        // and any call here does nothing.
        if (this.session != null && this.session.equals(session)) {
            returnConfirmed = true;
        }
    }

    /** Returns an overlay ARGB value, or zero when no fade is active. */
    public int color(double nowSeconds, boolean destinationReady) {
        if (session == null) {
            return 0;
        }
        requireFinite(nowSeconds);
        if (returnConfirmed && Double.isNaN(whiteStartedAt)) {
            if (!destinationReady) {
                // The screen stays fully black for as long as the destination is not ready,
                // however much time has passed.
                return 0xFF000000;
            }
            whiteStartedAt = nowSeconds;
        }
        if (!Double.isNaN(whiteStartedAt)) {
            double progress = Math.clamp((nowSeconds - whiteStartedAt) / FADE_SECONDS, 0, 1);
            if (progress >= 1) {
                resetVisibleState();
                return 0;
            }
            // Alpha falls from 255 to 0 over FADE_SECONDS on white. Example: 1 s in, progress 0.5
            // gives alpha round(127.5)=128, so 0x80FFFFFF.
            return ((int) Math.round(255 * (1 - progress)) << 24) | 0x00FFFFFF;
        }
        double progress = Math.clamp((nowSeconds - blackStartedAt) / FADE_SECONDS, 0, 1);
        // The black alpha rises from 0 to 255 and then holds. Example: 0.5 s after begin, progress
        // 0.25 gives alpha 64, so 0x40000000.
        return (int) Math.round(255 * progress) << 24;
    }

    /** Clears the visible state and forgets every seen session. */
    public void clear() {
        resetVisibleState();
        seenSessions.clear();
    }

    private void resetVisibleState() {
        session = null;
        blackStartedAt = 0;
        whiteStartedAt = Double.NaN;
        returnConfirmed = false;
    }

    private static void requireFinite(double nowSeconds) {
        if (!Double.isFinite(nowSeconds)) {
            throw new IllegalArgumentException("Fade clock must be finite");
        }
    }
}
