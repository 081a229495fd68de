/*
 * Converts between elapsed stage time and source animation time: the source span [start, end]
 * plays at multiplier speed and everything else at 1x. sourceSeconds and elapsedSeconds are
 * inverses, and an empty window, as in IDENTITY, maps time to itself.
 */
package dev.carmen.core.combat;

/** Monotonic local-to-source animation time. */
public record ActionTimeMap(double start, double end, double multiplier) {
    public static final ActionTimeMap IDENTITY = new ActionTimeMap(0.0D, 0.0D, 1.0D);

    public ActionTimeMap {
        if (!Double.isFinite(start) || !Double.isFinite(end)
                || !Double.isFinite(multiplier) || start < 0.0D || end < start
                || multiplier <= 0.0D || (end == start && multiplier != 1.0D))
            throw new IllegalArgumentException("Invalid action time map");
    }

    /**
     * With start 0.2, end 0.6 and multiplier 2, the window takes 0.2 elapsed seconds, so elapsed
     * 0.5 maps to source 0.7 and elapsedSeconds(0.7) returns 0.5.
     */
    public double sourceSeconds(double elapsedSeconds) {
        return elapsedSeconds + Math.clamp(elapsedSeconds - start, 0.0D, (end - start) / multiplier)
                * (multiplier - 1.0D);
    }

    public double elapsedSeconds(double sourceSeconds) {
        return sourceSeconds - Math.clamp(sourceSeconds - start, 0.0D, end - start) * (1.0D - 1.0D / multiplier);
    }

    public double multiplierAt(double sourceSeconds) {
        // Boundary samples can round just outside the finite window.
        if (Math.abs(sourceSeconds - start) <= 1.0e-9D) sourceSeconds = start;
        if (Math.abs(sourceSeconds - end) <= 1.0e-9D) sourceSeconds = end;
        return sourceSeconds >= start && sourceSeconds < end ? multiplier : 1.0D;
    }
}
