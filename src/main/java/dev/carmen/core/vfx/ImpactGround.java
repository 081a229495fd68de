/*
 * Builds a square grid of ground heights around an impact point, spaced STEP apart, then answers
 * whether a triangle's footprint lies on usable ground. Heights are stored relative to the impact
 * y. A sample more than MAX_STEP away, or not finite, becomes NaN. If any sample is NaN, a second
 * pass also drops cells that cannot be reached from the center cell along a straight grid line
 * without a jump above MAX_STEP. complete records whether the first pass had no gaps; supports
 * uses it to choose a quick check or dense sampling. Query coordinates are offsets from the impact
 * point.
 */
package dev.carmen.core.vfx;

/** Height grid around an impact point, used to test whether triangles rest on ground. */
public final class ImpactGround {
    public static final double MAX_STEP = 0.55;
    private static final double STEP = 0.25;

    @FunctionalInterface
    public interface Surface {
        double height(double x, double z, double centerY);
    }

    private final int half;
    private final int size;
    private final double[] heights;
    private final boolean complete;

    ImpactGround(double radius, double x, double y, double z, Surface surface) {
        // The grid reaches 1.35 times the radius plus one block. Example: radius 2 gives
        // ceil(3.7/0.25)=15, so half is 15 and the grid is 31 by 31.
        half = (int) Math.ceil((radius * 1.35 + 1) / STEP);
        size = 2 * half + 1;
        heights = new double[size * size];
        boolean valid = true;
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                double h = surface.height(x + (i - half) * STEP, z + (j - half) * STEP, y);
                heights[j * size + i] = Double.isFinite(h) && Math.abs(h - y) <= MAX_STEP + 1.0e-6 ? h - y : Double.NaN;
                valid &= Double.isFinite(heights[j * size + i]);
            }
        }
        if (!valid) {
            // Some samples are missing: keep only cells reachable from the
            // center along a straight line without exceeding the step limit.
            double[] raw = heights.clone();
            for (int j = 0; j < size; j++) {
                for (int i = 0; i < size; i++) {
                    if (Double.isFinite(raw[j * size + i])) {
                        int dx = i - half;
                        int dz = j - half;
                        int n = Math.max(Math.abs(dx), Math.abs(dz));
                        // The walk uses the raw values, so one dropped cell does not cascade into
                        // cells that only its removal would block.
                        double previous = raw[half * size + half];
                        for (int k = 0; k <= n; k++) {
                            // Walks n steps from the center toward (dx,dz), rounding each point to
                            // the nearest cell. The n == 0 guard avoids 0/0 at the center.
                            double h = raw[(half + (int) Math.round(dz * (n == 0 ? 0 : (double) k / n)))
                                    * size + half + (int) Math.round(dx * (n == 0 ? 0 : (double) k / n))];
                            // Adding previous and h catches a NaN in either one, so a walk that
                            // starts or passes through a gap rejects the cell.
                            if (!Double.isFinite(previous + h) || Math.abs(h - previous) > MAX_STEP + 1.0e-6) {
                                heights[j * size + i] = Double.NaN;
                                break;
                            }
                            previous = h;
                        }
                    }
                }
            }
        }
        complete = valid;
    }

    double height(double x, double z) {
        double gx = x / STEP + half;
        double gz = z / STEP + half;
        int i = (int) Math.floor(gx);
        int j = (int) Math.floor(gz);
        // The upper bound is size - 1 so that the neighbor cells at i + 1 and j + 1 exist.
        if (i < 0 || j < 0 || i >= size - 1 || j >= size - 1) {
            return Double.NaN;
        }
        double a = heights[j * size + i];
        double b = heights[j * size + i + 1];
        double c = heights[(j + 1) * size + i];
        double d = heights[(j + 1) * size + i + 1];
        if (!Double.isFinite(a + b + c + d)) {
            return Double.NaN;
        }
        // Returns the nearest of the four surrounding cells, without interpolating, but only when
        // all four are present.
        return heights[(j + (gz - j >= 0.5 ? 1 : 0)) * size + i + (gx - i >= 0.5 ? 1 : 0)];
    }

    boolean supports(double[] v) {
        if (complete) {
            // With no gaps in the grid, checking the three corners is enough.
            return Double.isFinite(height(v[0], v[2]) + height(v[3], v[5]) + height(v[6], v[8]));
        }
        // With gaps in the grid, sample the whole triangle densely so that
        // every point under it has ground.
        double span = 0;
        for (int a = 0; a < 3; a++) {
            for (int b = a + 1; b < 3; b++) {
                span = Math.max(span, Math.hypot(v[a * 3] - v[b * 3], v[a * 3 + 2] - v[b * 3 + 2]));
            }
        }
        // Barycentric samples spaced at most 0.18 along the longest edge. Example: span 1 gives n
        // 6, so 28 points including the corners.
        int n = Math.max(1, (int) Math.ceil(span / 0.18));
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= n - i; j++) {
                double a = (double) i / n;
                double b = (double) j / n;
                double c = 1 - a - b;
                if (!Double.isFinite(height(v[0] * a + v[3] * b + v[6] * c,
                        v[2] * a + v[5] * b + v[8] * c))) {
                    return false;
                }
            }
        }
        return true;
    }
}
