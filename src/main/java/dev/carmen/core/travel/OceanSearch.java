package dev.carmen.core.travel;

import java.util.Comparator;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;

/**
 * Deterministic grid search around an origin, nearest candidates first. Candidates are requested
 * one at a time.
 */
public final class OceanSearch {
    private record Sample(int x, int z) {
        long distanceSquared() {
            return (long) x * x + (long) z * z;
        }

        Sample nextInRow() {
            // Walks outward along the row: 0, -1, 1, -2, 2, and so on. Distance from the row's
            // centre never decreases along the walk.
            return new Sample(x >= 0 ? -x - 1 : -x, z);
        }
    }

    /**
     * Ties on distance are broken by z, then x, so the order is deterministic.
     */
    private final PriorityQueue<Sample> rows =
            new PriorityQueue<>(Comparator.comparingLong(Sample::distanceSquared)
                    .thenComparingInt(Sample::z)
                    .thenComparingInt(Sample::x));
    private final BlockPos origin;
    private final int step;
    private final long radiusSquared;

    public OceanSearch(BlockPos origin, int radius, int step) {
        if (radius < 0 || step <= 0) throw new IllegalArgumentException("Invalid ocean search grid");
        this.origin = origin.immutable();
        this.step = step;
        // The radius is floored to whole cells. Radius 100 with step 16 gives 6 cells, and a disc
        // of radius 6 in cell units.
        int cells = radius / step;
        radiusSquared = (long) cells * cells;
        // One cursor per row, starting at x = 0. Every such start lies inside the disc.
        for (int z = -cells; z <= cells; z++) rows.add(new Sample(0, z));
    }

    /**
     * Returns candidates in non-decreasing distance from the origin, or null once the radius is
     * exhausted. Each grid row keeps one cursor in the heap that walks outward as 0, -1, 1, -2, 2, ...
     */
    public BlockPos next() {
        var sample = rows.poll();
        if (sample == null) return null;

        var nextInRow = sample.nextInRow();
        // Once a row's cursor leaves the disc, every later sample in that row lies further out, so
        // the row is dropped.
        if (nextInRow.distanceSquared() <= radiusSquared) rows.add(nextInRow);
        return origin.offset(sample.x() * step, 0, sample.z() * step);
    }
}
