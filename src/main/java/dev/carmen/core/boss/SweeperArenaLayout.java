/*
 * Describes the Sweeper floor as a fixed rectangle of columns, x −34..33 by z −25..26, whose solid
 * blocks are the layers y −1 and 0. contains is a looser bound for finite coordinates that reaches
 * four to five blocks past the deck on each side.
 */
package dev.carmen.core.boss;

/** The finite Sweeper arena block deck. */
public final class SweeperArenaLayout {
    public static final int MIN_X = -34, MAX_X = 33, MIN_Z = -25, MAX_Z = 26;
    public static final int FOUNDATION_BOTTOM = -2;
    public static final double ENTRANCE_X = 0, ENTRANCE_Z = 1;

    public static boolean deck(int x, int z) {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }
    public static boolean solid(int x, int y, int z) {
        return deck(x, z) && y >= -1 && y <= 0;
    }
    public static boolean contains(double x, double z) {
        return Double.isFinite(x) && Double.isFinite(z)
                && x >= -38 && x <= 38 && z >= -29 && z <= 31;
    }
    private SweeperArenaLayout() {}
}
