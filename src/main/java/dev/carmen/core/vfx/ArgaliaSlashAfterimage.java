package dev.carmen.core.vfx;

/**
 * Keeps a snapshot of the last slash shape alive for the slash lifetime, aging it along the
 * supplied timeline. A new action replaces the snapshot; a timeline that goes backwards clears it.
 */
public final class ArgaliaSlashAfterimage<T> {
    public record Snapshot<T>(T shape, double age) {}

    private Snapshot<T> image;
    /**
     * Long.MIN_VALUE means no action seen yet.
     */
    private long lastAction = Long.MIN_VALUE;
    private double lastTick = Double.NaN;

    public Snapshot<T> advance(
            double timelineTicks,
            double speedScale,
            long actionId,
            double actionSeconds,
            T currentShape) {
        // A timeline that goes backwards drops the afterimage. The first call skips this because
        // lastTick is NaN.
        if (Double.isFinite(lastTick) && timelineTicks < lastTick) clear();

        // Never reached with a NaN lastTick, because the image is null before the first tick and
        // after clear().
        if (image != null) {
            image = new Snapshot<>(
                    image.shape(), image.age() + ((timelineTicks - lastTick) / 20.0D) * speedScale);
        }
        lastTick = timelineTicks;

        // A negative actionSeconds means no action is running, and the snapshot keeps ageing on
        // its own.
        if (currentShape != null && actionSeconds >= 0.0D) {
            // A new action captures a new shape. The same action only resyncs the age and keeps
            // the shape first captured.
            if (actionId != lastAction) {
                lastAction = actionId;
                image = new Snapshot<>(currentShape, actionSeconds);
            } else if (image != null) {
                image = new Snapshot<>(image.shape(), actionSeconds);
            }
        }

        // Dropped once it reaches the slash lifetime, and null is returned.
        if (image != null && image.age() >= ArgaliaSlashMesh.LIFETIME_SECONDS) image = null;
        return image;
    }

    public void clear() {
        image = null;
        lastAction = Long.MIN_VALUE;
        lastTick = Double.NaN;
    }
}
