/*
 * Precomputes, once at class load, a voxel column for every cell of a 192 × 192 arena centred on
 * the local origin, and answers surface and material queries from that table. A flat 48 × 48 plaza
 * sits in the middle, inside an empty ring out to ±32 that has no columns. Beyond that ring the
 * ground rises toward a wavy rim, and towers and rubble piles stand on it. All variation comes
 * from the deterministic hash, so every load builds the same layout. World queries first subtract
 * the nearest arena center from BossArenaLayout.
 */
package dev.carmen.core.boss;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/** Authored-size, hash-rendered structure heightmap for The Pianist. */
public final class PianistArenaLayout {
    /**
     * The plaza spans -24..23 on each axis.
     */
    public static final int FLAT_SIDE = 48, FLAT_MIN = -(FLAT_SIDE / 2),
            FLAT_MAX = FLAT_SIDE / 2 - 1;
    public static final int GAP_OUTER_HALF_SIZE = 32;
    public static final int OUTER_HALF_SIZE = 96;
    /**
     * Columns cover relative heights -7..86, which is 94 entries. The tallest stack is terrain 28
     * plus tower height 58 = 86, so tower writes stay inside the array.
     */
    public static final int MAX_BUILDING_HEIGHT = 86, FOUNDATION_BOTTOM = -7;

    public enum Material { AIR, FLOOR, CRACKED_FLOOR, FOUNDATION, CONCRETE, DARK_CONCRETE,
        FRAME, RUBBLE }
    /**
     * Cached so that a stored byte can be mapped back to its Material by ordinal.
     */
    private static final Material[] MATERIALS = Material.values();

    /**
     * Holds one material ordinal per height, from FOUNDATION_BOTTOM up to the surface; the surface
     * height is recovered from the array length.
     */
    public static final class Column {
        private final byte[] materials;
        private Column(byte[] materials, int surfaceY) {
            // Copying to surfaceY + 7 + 1 entries drops the air above the surface; for example,
            // surfaceY 0 keeps 8 entries.
            this.materials = Arrays.copyOf(materials, surfaceY - FOUNDATION_BOTTOM + 1);
        }
        public int surfaceY() { return FOUNDATION_BOTTOM + materials.length - 1; }
        public Material materialAt(int relativeY) {
            int index = relativeY - FOUNDATION_BOTTOM;
            // Heights below the foundation or above the surface read as AIR.
            return index < 0 || index >= materials.length
                    ? Material.AIR : MATERIALS[materials[index]];
        }
    }

    /**
     * The footprint starts at (x, z) and runs width cells along x and depth cells along z. Height
     * counts levels above the base, and seed chooses the broken corner, the panel band and the
     * hash streams.
     */
    private record Tower(int x, int z, int width, int depth, int height, int seed) {
        int baseY() {
            // The tower sits on the highest terrain found under its four footprint corners.
            return Math.max(Math.max(terrainHeight(x, z), terrainHeight(x + width - 1, z)),
                    Math.max(terrainHeight(x, z + depth - 1),
                            terrainHeight(x + width - 1, z + depth - 1)));
        }
        boolean contains(int localX, int localZ) {
            return localX >= x && localX < x + width && localZ >= z && localZ < z + depth;
        }
        /**
         * Lowers the roof near the corner chosen by seed bits 0 and 1, by 2 per step within
         * Manhattan distance 8 of it and by 18 at the corner itself. Each 2 × 2 cell also loses a
         * jitter of 0..3. For example, seed 3 measures from the far corner on both axes.
         */
        int roofAt(int localX, int localZ) {
            int u = localX - x, v = localZ - z;
            int cornerU = (seed & 1) == 0 ? u : width - 1 - u;
            int cornerV = (seed & 2) == 0 ? v : depth - 1 - v;
            int fracture = Math.max(0, 9 - cornerU - cornerV) * 2;
            return height - fracture - (hash(u / 2, v / 2, seed) % 4);
        }
        /**
         * y is measured from the tower's base. The checks run in priority order: above the roof,
         * torn bays, floor slabs with holes, pillars and corners, the wall course at y mod 4 == 1,
         * and finally one band of concrete panels.
         */
        Material materialAt(int localX, int y, int localZ) {
            int u = localX - x, v = localZ - z;
            int roof = roofAt(localX, localZ);
            if (y > roof) return Material.AIR;
            if (y < 0) return Material.DARK_CONCRETE;
            boolean wall = u == 0 || v == 0 || u == width - 1 || v == depth - 1;
            boolean corner = (u == 0 || u == width - 1) && (v == 0 || v == depth - 1);
            boolean floor = Math.floorMod(y, 4) == 0;
            boolean pillar = ((u == 0 || u == width - 1) && v % 4 == 0)
                    || ((v == 0 || v == depth - 1) && u % 4 == 0);
            // Above level 8, a whole 3 × 3 cell stack, apart from corners, is torn out for a
            // four-level band when its hash is divisible by 17.
            boolean tornBay = y > 8 && !corner
                    && hash(u / 3, v / 3, seed + y / 4 * 41) % 17 == 0;
            if (tornBay) return Material.AIR;
            if (floor) {
                // Interior slabs above level 8 get a hole wherever the 3 × 3 cell hash is
                // divisible by 7.
                if (!wall && y > 8 && hash(u / 3, v / 3, seed + y / 4) % 7 == 0) {
                    return Material.AIR;
                }
                return wall ? Material.FRAME : Material.DARK_CONCRETE;
            }
            if (pillar || corner) return Material.FRAME;
            if (wall && Math.floorMod(y, 4) == 1) {
                return hash(u / 3, v / 3, seed) % 5 == 0
                        ? Material.DARK_CONCRETE : Material.CONCRETE;
            }
            // Cells on the x edges (u = 0 or width − 1) use v / 4, and other wall cells use u / 4.
            // A wall becomes CONCRETE where that band equals seed mod 3; for example, seed 7
            // selects band 1.
            int plane = wall && u != 0 && u != width - 1 ? u / 4 : v / 4;
            if (wall && plane == seed % 3) return Material.CONCRETE;
            return Material.AIR;
        }
    }

    /**
     * Order matters. A cell inside several footprints takes its base from the first matching
     * tower, but every matching tower writes its blocks in list order, so later towers overwrite
     * earlier ones.
     */
    private static final List<Tower> TOWERS = List.of(
            new Tower(-84, -77, 11, 12, 34, 3), new Tower(-67, -83, 12, 14, 48, 7),
            new Tower(-48, -76, 13, 13, 41, 11), new Tower(-27, -86, 15, 15, 58, 13),
            new Tower(-5, -78, 12, 12, 43, 17), new Tower(15, -84, 13, 15, 53, 19),
            new Tower(36, -78, 12, 13, 38, 23), new Tower(59, -85, 15, 15, 51, 29),
            new Tower(-77, 65, 14, 13, 43, 31), new Tower(-54, 73, 12, 14, 54, 37),
            new Tower(-33, 61, 14, 13, 37, 41), new Tower(-10, 75, 13, 15, 49, 43),
            new Tower(13, 64, 13, 12, 45, 47), new Tower(36, 75, 14, 13, 56, 53),
            new Tower(62, 66, 15, 14, 40, 59), new Tower(-86, -50, 13, 14, 50, 61),
            new Tower(-76, -27, 12, 14, 38, 67), new Tower(-87, -3, 15, 14, 55, 71),
            new Tower(-78, 23, 13, 15, 44, 73), new Tower(70, -53, 13, 15, 47, 79),
            new Tower(62, -28, 13, 13, 39, 83), new Tower(76, -5, 13, 15, 57, 89),
            new Tower(64, 22, 14, 14, 42, 97), new Tower(-54, -52, 13, 13, 21, 101),
            new Tower(-25, -52, 12, 12, 17, 103), new Tower(8, -51, 14, 12, 23, 107),
            new Tower(38, -53, 13, 14, 26, 109), new Tower(-54, -14, 12, 14, 18, 113),
            new Tower(-53, 16, 13, 13, 23, 127), new Tower(40, -14, 13, 13, 22, 131),
            new Tower(40, 17, 12, 13, 19, 137), new Tower(-48, 42, 13, 12, 22, 139),
            new Tower(-17, 40, 13, 13, 18, 149), new Tower(14, 42, 14, 13, 25, 151),
            new Tower(42, 42, 12, 13, 20, 157));

    /**
     * The table is indexed by (x + 96) × 192 + (z + 96).
     */
    private static final int DIAMETER = OUTER_HALF_SIZE * 2;
    /**
     * Built during static initialization from TOWERS and DIAMETER, so both declarations must stay
     * above this one.
     */
    private static final Column[] COLUMNS = buildColumns();

    private PianistArenaLayout() {
    }

    /**
     * Bounds are half-open: -96 is inside and 96 is outside. NaN and infinite values are rejected.
     */
    public static boolean contains(double localX, double localZ) {
        return Double.isFinite(localX) && Double.isFinite(localZ)
                && localX >= -OUTER_HALF_SIZE && localX < OUTER_HALF_SIZE
                && localZ >= -OUTER_HALF_SIZE && localZ < OUTER_HALF_SIZE;
    }

    public static Optional<Column> columnAt(int localX, int localZ) {
        // Gap cells have no table entry, so they are filtered out before indexing.
        if (!contains(localX, localZ) || isPlazaGap(localX, localZ)) return Optional.empty();
        return Optional.of(COLUMNS[
                (localX + OUTER_HALF_SIZE) * DIAMETER + localZ + OUTER_HALF_SIZE]);
    }

    /**
     * For example, (28, 0) is in the gap, (20, 0) is plaza and (40, 0) lies beyond the ring.
     */
    public static boolean isPlazaGap(int localX, int localZ) {
        return localX >= -GAP_OUTER_HALF_SIZE && localX < GAP_OUTER_HALF_SIZE
                && localZ >= -GAP_OUTER_HALF_SIZE && localZ < GAP_OUTER_HALF_SIZE
                && (localX < FLAT_MIN || localX > FLAT_MAX
                || localZ < FLAT_MIN || localZ > FLAT_MAX);
    }

    public static Optional<Column> columnAtWorld(int worldX, int worldZ) {
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(worldX, worldZ);
        return columnAt(worldX - center.x(), worldZ - center.z());
    }

    public static OptionalInt surfaceHeight(int localX, int localZ) {
        Optional<Column> column = columnAt(localX, localZ);
        return column.isPresent()
                ? OptionalInt.of(column.get().surfaceY()) : OptionalInt.empty();
    }

    public static Material materialAt(int localX, int relativeY, int localZ) {
        return columnAt(localX, localZ)
                .map(column -> column.materialAt(relativeY)).orElse(Material.AIR);
    }

    public static Material materialAtWorld(int worldX, int relativeY, int worldZ) {
        return columnAtWorld(worldX, worldZ)
                .map(column -> column.materialAt(relativeY)).orElse(Material.AIR);
    }

    public static int towerCount() { return TOWERS.size(); }

    /**
     * Height is zero inside superellipse radius 33 and rises to the rim height at radius 80, and
     * that rim varies with angle between 20 and 28. A per-9-cell fracture of -1, 0 or 1 is scaled
     * by sin(progress × π), so it vanishes at both ends. At (0, 0) the radius is about 0.6, so the
     * height is 0.
     */
    public static int terrainHeight(int x, int z) {
        double dx = x + 0.5D, dz = z + 0.5D;
        // Superellipse radius gives the rising rim a rounded-square footprint.
        double radius = Math.pow(Math.pow(Math.abs(dx), 4D) + Math.pow(Math.abs(dz), 4D), 0.25D);
        double angle = Math.atan2(dz, dx);
        double rim = 24D + 3D * Math.sin(angle * 3D + 0.7D) + Math.sin(angle * 7D);
        double progress = Math.clamp((radius - 33D) / 47D, 0D, 1D);
        double rise = Math.pow(progress, 1.35D) * rim;
        int fracture = hash(Math.floorDiv(x, 9), Math.floorDiv(z, 9), 211) % 3 - 1;
        return (int) Math.round(Math.clamp(
                rise + fracture * Math.sin(progress * Math.PI), 0D, 28D));
    }

    /**
     * Each column is filled bottom-up: foundation to ground, then tower blocks, then a possible
     * rubble pile. The surface tracks the highest height written.
     */
    private static Column[] buildColumns() {
        Column[] columns = new Column[DIAMETER * DIAMETER];
        for (int x = -OUTER_HALF_SIZE; x < OUTER_HALF_SIZE; x++) {
            for (int z = -OUTER_HALF_SIZE; z < OUTER_HALF_SIZE; z++) {
                if (isPlazaGap(x, z)) continue;
                byte[] materials = new byte[MAX_BUILDING_HEIGHT - FOUNDATION_BOTTOM + 1];
                boolean plaza = x >= FLAT_MIN && x <= FLAT_MAX && z >= FLAT_MIN && z <= FLAT_MAX;
                Tower building = null;
                if (!plaza) {
                    for (Tower tower : TOWERS) {
                        if (tower.contains(x, z)) {
                            building = tower;
                            break;
                        }
                    }
                }
                // Plaza cells sit at 0 and never receive towers or rubble.
                int ground = plaza ? 0
                        : building != null ? building.baseY() : terrainHeight(x, z);
                int surface = ground;
                for (int y = FOUNDATION_BOTTOM; y <= ground; y++) {
                    // The top layer is FLOOR in the plaza, or CRACKED_FLOOR where the hash is
                    // divisible by 37, and RUBBLE elsewhere. Outside the plaza, the three layers
                    // below the top that lie above 0 are DARK_CONCRETE on multiples of 4 and
                    // RUBBLE otherwise. Everything else is FOUNDATION.
                    materials[y - FOUNDATION_BOTTOM] = (byte) (y == ground
                            ? plaza ? (hash(x, z, 19) % 37 == 0
                            ? Material.CRACKED_FLOOR : Material.FLOOR).ordinal()
                            : Material.RUBBLE.ordinal()
                            : !plaza && y > 0 && y >= ground - 3
                            ? (Math.floorMod(y, 4) == 0
                            ? Material.DARK_CONCRETE : Material.RUBBLE).ordinal()
                            : Material.FOUNDATION.ordinal());
                }
                if (!plaza) {
                    for (Tower tower : TOWERS) {
                        if (!tower.contains(x, z)) continue;
                        // AIR results are skipped, so they never erase blocks written earlier.
                        for (int y = ground + 1; y <= ground + tower.height(); y++) {
                            Material material = tower.materialAt(x, y - ground, z);
                            if (material == Material.AIR) continue;
                            materials[y - FOUNDATION_BOTTOM] = (byte) material.ordinal();
                            surface = Math.max(surface, y);
                        }
                    }
                    int cellX = Math.floorDiv(x, 5), cellZ = Math.floorDiv(z, 5);
                    int rubble = hash(cellX, cellZ, 173);
                    // Piles appear only outside every tower, in the 3 × 3 corner of a 5 × 5 cell
                    // whose hash is divisible by 11. Each pile is 1 to 3 blocks tall.
                    if (building == null && rubble % 11 == 0
                            && Math.floorMod(x, 5) < 3 && Math.floorMod(z, 5) < 3) {
                        int pileTop = ground + 1 + rubble % 3;
                        for (int y = ground + 1; y <= pileTop; y++) {
                            materials[y - FOUNDATION_BOTTOM] = (byte) Material.RUBBLE.ordinal();
                        }
                        // No tower covers this cell, so the surface was still the ground and the
                        // pile top is higher.
                        surface = pileTop;
                    }
                }
                columns[(x + OUTER_HALF_SIZE) * DIAMETER + z + OUTER_HALF_SIZE] =
                        new Column(materials, surface);
            }
        }
        return columns;
    }

    /**
     * Mixes the coordinates and seed with multiply, xor and shift steps, then clears the sign bit
     * so every modulo test above sees a nonnegative value.
     */
    private static int hash(int x, int z, int seed) {
        int value = x * 521_288_629 ^ z * 1_597_334_677 ^ seed * 1_821_285_621;
        value ^= value >>> 16;
        value *= 2_146_121_005;
        value ^= value >>> 15;
        return value & Integer.MAX_VALUE;
    }
}
