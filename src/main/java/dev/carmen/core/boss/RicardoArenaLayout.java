/*
 * Loads the bridge arena's collision columns once from a JSON resource and answers per-column
 * solidity queries. Queries take arena-local coordinates, or world coordinates from which the
 * centre returned by BossArenaLayout.nearestCenter is subtracted. Loading rejects columns outside
 * |x| ≤ 120 and |z| ≤ 48, the same bounds that contains accepts. Loading also rejects empty,
 * malformed or duplicate columns, and failures surface during class initialization.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Per-column collision spans of the Ricardo bridge arena, keyed by arena-local block coordinates. */
public final class RicardoArenaLayout {

    public static final int LENGTH = 212;
    public static final int WIDTH = 48;

    public static final int FOUNDATION_BOTTOM = -5;
    public static final double ENTRANCE_X = -5;
    public static final double ENTRANCE_Z = 0;
    public static final double BROTHERS_X = 5;
    public static final double BROTHER_SPACING = 2;

    /**
     * spans holds inclusive bottom/top pairs in ascending order with no overlap, as load enforces,
     * so the last entry is the highest solid block.
     */
    public record Column(int[] spans) {

        public int surfaceY() {
            return spans[spans.length - 1];
        }

        /**
         * Linear scan over the pairs; a y between two runs or above the surface is not solid.
         */
        public boolean solid(int y) {
            for (int i = 0; i < spans.length; i += 2)
                if (y >= spans[i] && y <= spans[i + 1])
                    return true;
            return false;
        }
    }

    private static final Map<Long, Column> COLUMNS = load();

    /**
     * Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
     * sign-extending over x, so x 1, z −1 gives 0x1_FFFF_FFFF.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * Returns null where the file lists no column.
     */
    public static Column columnAt(int x, int z) {
        return COLUMNS.get(key(x, z));
    }

    public static Column columnAtWorld(int x, int z) {
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
        return columnAt(x - center.x(), z - center.z());
    }

    public static boolean contains(double x, double z) {
        return Double.isFinite(x) && Double.isFinite(z)
            && Math.abs(x) <= 120 && Math.abs(z) <= 48;
    }

    private static Map<Long, Column> load() {
        try (var input = RicardoArenaLayout.class.getResourceAsStream(
            "/data/carmen/ricardo/arena_collision.json")) {
            if (input == null)
                throw new IllegalStateException("Missing Ricardo arena collision");
            var root = JsonParser
                .parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                .getAsJsonObject();
            if (root.get("schema").getAsInt() != 1)
                throw new IllegalArgumentException("Unknown Ricardo collision schema");
            HashMap<Long, Column> columns = new HashMap<>();
            for (var entry : root.getAsJsonArray("columns")) {
                var row = entry.getAsJsonArray();
                int x = row.get(0).getAsInt(), z = row.get(1).getAsInt();
                var runs = row.get(2).getAsJsonArray();
                int[] spans = new int[runs.size() * 2];
                if (Math.abs(x) > 120 || Math.abs(z) > 48 || runs.isEmpty())
                    throw new IllegalArgumentException("Collision outside arena");
                for (int i = 0; i < runs.size(); i++) {
                    var pair = runs.get(i).getAsJsonArray();
                    spans[i * 2] = pair.get(0).getAsInt();
                    spans[i * 2 + 1] = pair.get(1).getAsInt();
                    // Each run must stay within FOUNDATION_BOTTOM (−5) to 80, have bottom ≤ top,
                    // and start above the previous run's top.
                    if (spans[i * 2] < FOUNDATION_BOTTOM || spans[i * 2 + 1] > 80
                        || spans[i * 2] > spans[i * 2 + 1]
                        || (i > 0 && spans[i * 2] <= spans[i * 2 - 1]))
                        throw new IllegalArgumentException("Invalid collision spans");
                }
                if (columns.put(key(x, z), new Column(spans)) != null)
                    throw new IllegalArgumentException("Duplicate collision column");
            }
            return Map.copyOf(columns);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Ricardo collision", error);
        }
    }

    private RicardoArenaLayout() {
    }
}
