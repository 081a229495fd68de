/*
 * Computes the terrain of boss arenas placed on a square grid of slots 256 blocks apart.
 * centerForSlot puts slot numbers on an outward spiral, nearestCenter maps any world point back to
 * its grid cell, and columnAt turns a local offset from a center into one solid column. Each
 * column has a flat brick floor out to FLAT_RADIUS, then a netherrack slope that climbs to an
 * angle-dependent crest and drops toward OUTER_RADIUS, beyond which nothing is solid. Nothing is
 * stored, so every result depends only on the arguments.
 */
package dev.carmen.core.boss;

import java.util.Optional;
import java.util.OptionalInt;

/** Deterministic procedural volcano for spawned boss arenas. */
public final class BossArenaLayout {
    public static final int FLAT_RADIUS = 40;
    public static final int OUTER_RADIUS = 88;
    public static final int MAX_MOUNTAIN_HEIGHT = 48;
    public static final int FOUNDATION_DEPTH = 8;
    /**
     * Equals -7, so a column with surface 0 fills the eight levels from -7 through 0.
     */
    public static final int FOUNDATION_BOTTOM = -FOUNDATION_DEPTH + 1;
    /**
     * Twice OUTER_RADIUS is 176, which is less than this spacing, so the solid parts of
     * neighbouring arenas never overlap.
     */
    public static final int SLOT_SPACING = 256;

    public enum Material {
        AIR,
        NETHER_BRICKS,
        NETHERRACK
    }

    public record Center(int x, int z) {}

    public record Column(int surfaceY, Material surfaceMaterial) {
        public Column {
            // Every valid column therefore has a solid surface between 0 and MAX_MOUNTAIN_HEIGHT.
            if (surfaceY < 0 || surfaceY > MAX_MOUNTAIN_HEIGHT
                    || surfaceMaterial == null || surfaceMaterial == Material.AIR) {
                throw new IllegalArgumentException("Invalid arena column");
            }
        }

        public Material materialAt(int relativeY) {
            // Levels below the foundation or above the surface are empty, and the surface level
            // takes surfaceMaterial. For example, a floor column of surface 0 puts bricks at 0 and
            // netherrack from -7 to -1.
            if (relativeY < FOUNDATION_BOTTOM || relativeY > surfaceY) {
                return Material.AIR;
            }
            return relativeY == surfaceY ? surfaceMaterial : Material.NETHERRACK;
        }
    }

    /** Slots spiral out from the origin. */
    public static Center centerForSlot(int slot) {
        if (slot < 0) {
            throw new IllegalArgumentException("Arena slot must be nonnegative");
        }
        if (slot == 0) {
            return new Center(0, 0);
        }

        // Ring r holds slots (2r-1)^2 through (2r+1)^2-1, so the ring is (floor(sqrt(slot))+1)/2
        // in integer division. Slot 8 gives 2 and ring 1, and slot 9 gives 3 and ring 2.
        long ring = ((long) StrictMath.sqrt(slot) + 1L) / 2L;
        long side = 2L * ring;
        // Counts back from the last slot of the ring. The four branches below each cover one side
        // of the ring, walking z=-ring, x=-ring, z=+ring and then x=+ring. Slot 1 has distance 7
        // and lands at grid (1, 0), world (256, 0). Slot 8 has distance 0 and lands at (256,
        // -256).
        long distance = (side + 1L) * (side + 1L) - 1L - slot;
        long gridX;
        long gridZ;
        if (distance < side) {
            gridX = ring - distance;
            gridZ = -ring;
        } else if (distance < 2L * side) {
            gridX = -ring;
            gridZ = -ring + (distance - side);
        } else if (distance < 3L * side) {
            gridX = -ring + (distance - 2L * side);
            gridZ = ring;
        } else {
            gridX = ring;
            gridZ = ring - (distance - 3L * side);
        }
        // toIntExact throws ArithmeticException instead of wrapping when a huge slot would put the
        // center outside int range.
        return new Center(
                Math.toIntExact(gridX * SLOT_SPACING),
                Math.toIntExact(gridZ * SLOT_SPACING));
    }

    /** Snaps a point to the nearest slot center. */
    public static Center nearestCenter(int worldX, int worldZ) {
        // Adding half the spacing before floor division rounds to the closest multiple of 256,
        // with exact halves rounding up. For example, 127 maps to 0, 128 to 256, and -129 to -256.
        // The long cast keeps the addition from overflowing int.
        long centerX = Math.floorDiv((long) worldX + SLOT_SPACING / 2, SLOT_SPACING) * SLOT_SPACING;
        long centerZ = Math.floorDiv((long) worldZ + SLOT_SPACING / 2, SLOT_SPACING) * SLOT_SPACING;
        return new Center(Math.toIntExact(centerX), Math.toIntExact(centerZ));
    }

    public static boolean contains(double localX, double localZ) {
        // Rejects NaN and infinite offsets. The boundary is inclusive, like columnAt, which drops
        // only columns strictly beyond OUTER_RADIUS.
        return Double.isFinite(localX) && Double.isFinite(localZ)
                && StrictMath.hypot(localX, localZ) <= OUTER_RADIUS;
    }

    /** Procedural crest and gradual slope; repeated generation is deterministic. */
    public static Optional<Column> columnAt(int localX, int localZ) {
        // StrictMath gives bit-identical results on every JVM, so the same offsets always produce
        // the same heights.
        double distance = StrictMath.hypot(localX, localZ);
        if (distance > OUTER_RADIUS) {
            return Optional.empty();
        }
        if (distance <= FLAT_RADIUS) {
            return Optional.of(new Column(0, Material.NETHER_BRICKS));
        }

        double angle = StrictMath.atan2(localZ, localX);
        // The three- and five-fold ripples keep the crest height within 32 to 48, depending on
        // direction.
        double crestHeight = 40.0
                + 5.0 * StrictMath.cos(3.0 * angle + 0.45)
                + 3.0 * StrictMath.sin(5.0 * angle - 0.8);
        // The crest radius likewise stays within 74 to 80, inside OUTER_RADIUS.
        double crestRadius = 77.0
                + 2.0 * StrictMath.sin(2.0 * angle + 0.6)
                + StrictMath.cos(7.0 * angle - 0.25);

        final double continuousHeight;
        if (distance <= crestRadius) {
            // p runs from 0 at the floor edge to 1 at the crest. The collar is scaled by
            // sin(pi*p), so it vanishes at both ends: the slope starts near height 0 and reaches
            // exactly crestHeight at the crest.
            double p = (distance - FLAT_RADIUS) / (crestRadius - FLAT_RADIUS);
            double collar = 0.055 * StrictMath.sin(Math.PI * p)
                    * StrictMath.sin(7.0 * angle + 4.5 * p);
            continuousHeight = crestHeight * (p + collar);
        } else {
            // At p=0 this matches the inner slope's crestHeight. The height then falls by 3 at
            // p=0.5 and by 6 at the rim.
            double p = (distance - crestRadius) / (OUTER_RADIUS - crestRadius);
            // Smoothstep descent from the crest to the outer rim.
            continuousHeight = crestHeight - 6.0 * p * p * (3.0 - 2.0 * p);
        }

        // Flooring and then clamping keeps the value inside the range that the Column constructor
        // accepts, so the constructor never throws here.
        int surface = Math.clamp((int) StrictMath.floor(continuousHeight), 0, MAX_MOUNTAIN_HEIGHT);
        return Optional.of(new Column(surface, Material.NETHERRACK));
    }

    public static OptionalInt surfaceHeight(int localX, int localZ) {
        Optional<Column> column = columnAt(localX, localZ);
        return column.isPresent() ? OptionalInt.of(column.get().surfaceY()) : OptionalInt.empty();
    }

    /**
     * Uses the nearest grid center whether or not its slot has been handed out, so every world
     * point belongs to exactly one arena cell.
     */
    public static Optional<Column> columnAtWorld(int worldX, int worldZ) {
        Center center = nearestCenter(worldX, worldZ);
        return columnAt(worldX - center.x(), worldZ - center.z());
    }

    /**
     * relativeY counts from the arena floor at level 0. Points beyond OUTER_RADIUS of their cell's
     * center are always AIR.
     */
    public static Material materialAtWorld(int worldX, int relativeY, int worldZ) {
        return columnAtWorld(worldX, worldZ)
                .map(column -> column.materialAt(relativeY))
                .orElse(Material.AIR);
    }

    public static Material materialAt(int localX, int relativeY, int localZ) {
        return columnAt(localX, localZ)
                .map(column -> column.materialAt(relativeY))
                .orElse(Material.AIR);
    }

    private BossArenaLayout() {
    }
}
