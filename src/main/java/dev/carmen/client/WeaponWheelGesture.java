/*
 * Classifies a gesture as a tap or a wheel reveal: once accumulated movement reaches 12 pixels or
 * 200 ms pass, selecting latches true, and a tap is any check before that latch.
 */
package dev.carmen.client;

/** Tells a quick tap apart from a hold or drag that reveals the wheel. */
public final class WeaponWheelGesture {
    public static final long HOLD_NANOS = 200_000_000L;
    public static final double MOVE_PIXELS = 12.0;
    private final long started;
    private double x, y;
    private boolean selecting;

    public WeaponWheelGesture(long started) { this.started = started; }

    public void move(double dx, double dy) {
        x += dx;
        y += dy;
        // Distance is compared squared; an offset of (9, 8) gives 81 + 64 = 145, which is at least
        // 144, so it latches.
        if (x * x + y * y >= MOVE_PIXELS * MOVE_PIXELS) selecting = true;
    }

    public boolean reveal(long now) {
        if (now - started >= HOLD_NANOS) selecting = true;
        return selecting;
    }

    public boolean tap(long now) {
        return !reveal(now);
    }

    public double x() { return x; }
    public double y() { return y; }
}
