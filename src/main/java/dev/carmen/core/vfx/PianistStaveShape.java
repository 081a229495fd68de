/*
 * Static geometry for a wavy ring of five stave lines. height maps an angle around the ring and a
 * normalised height in [0, 1] to a warped height. lineCenter picks the fixed heights of the five
 * lines, and segments chooses how finely to tessellate a ring of a given radius.
 */
package dev.carmen.core.vfx;

public final class PianistStaveShape {
    public static final double WAVE_HEIGHT = 1.5;
    public static final double LINE_THICKNESS = 0.1;

    private static final double FULL_TURN = Math.PI * 2.0;
    private static final int MIN_SEGMENTS = 128;
    private static final int MAX_SEGMENTS = 384;

    public static double lineCenter(double angle, int line) {
        if (line < 0 || line >= 5) throw new IllegalArgumentException("Stave line must be within 0..4");
        // The five lines sit at unwarped heights 0.07, 0.285, 0.5, 0.715 and 0.93.
        return height(angle, 0.07 + line * 0.86 / 4.0);
    }

    public static double height(double angle, double unwarpedHeight) {
        if (!Double.isFinite(angle) || !Double.isFinite(unwarpedHeight)
                || unwarpedHeight < 0.0 || unwarpedHeight > 1.0)
            throw new IllegalArgumentException("Stave angle must be finite and height within [0, 1]");

        // Wraps the angle into [0, 2π) so negative angles are handled the same way.
        double phase = angle % FULL_TURN;
        if (phase < 0.0) phase += FULL_TURN;
        double swell = 0.090 * Math.sin(phase * 3.0 + 0.55)
                + 0.033 * Math.sin(phase * 7.0 - 1.10)
                + 0.009 * Math.sin(phase * 13.0 + 0.80);
        double crest = 0.006 * Math.sin(phase * 11.0 + unwarpedHeight * 2.4)
                * Math.sin(Math.PI * unwarpedHeight);
        // An unwarped 0 to 1 maps onto 0.14 to 0.86, moved by the shared swell of at most ±0.132
        // and a small crest ripple that is zero at both ends of the range.
        return 0.14 + unwarpedHeight * 0.72 + swell + crest;
    }

    public static int segments(double radius) {
        if (!Double.isFinite(radius) || radius < 0.0)
            throw new IllegalArgumentException("Stave radius must be finite and nonnegative");
        // Ten segments per unit of radius, kept between 128 and 384: radius 20 gives 200, and
        // radius 5 gives 50, which is raised to 128.
        return (int) Math.clamp(Math.ceil(radius * 10.0), MIN_SEGMENTS, MAX_SEGMENTS);
    }

    private PianistStaveShape() {}
}
