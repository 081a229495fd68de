/*
 * Loads arena collision once, during class initialization, from a bundled JSON resource into an
 * unmodifiable map from packed (x, z) keys to columns of solid vertical spans. Each column lists
 * inclusive [bottom, top] pairs in ascending order. Lookups take arena-local coordinates, and
 * columnAtWorld first subtracts the nearest arena center given by BossArenaLayout. Any load
 * failure is thrown from class initialization.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Loads the bundled Literature arena collision columns. */
public final class TailorArenaLayout {
    public static final int LENGTH = 212, WIDTH = 40, FOUNDATION_BOTTOM = -5;
    public static final double ENTRANCE_X = -8, ENTRANCE_Z = 0;
    public static final double ENEMIES_X = 8, ENEMY_SPACING = 3;

    public record Column(int[] spans) {
        /**
         * Because load enforces ascending spans, the top of the last span is the highest solid
         * block.
         */
        public int surfaceY() { return spans[spans.length - 1]; }
        public boolean solid(int y) {
            for (int i = 0; i < spans.length; i += 2)
                if (y >= spans[i] && y <= spans[i + 1]) return true;
            return false;
        }
    }

    private static final Map<Long, Column> COLUMNS = load();
    /**
     * Puts x in the high 32 bits and z in the low 32. Masking z keeps a negative z from filling
     * the high bits, so (2, −1) packs to 0x00000002FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) | ((long) z & 0xFF_FF_FF_FFL); }
    /**
     * Returns null where no column was loaded.
     */
    public static Column columnAt(int x, int z) { return COLUMNS.get(key(x, z)); }
    public static Column columnAtWorld(int x, int z) {
        var center = BossArenaLayout.nearestCenter(x, z);
        return columnAt(x - center.x(), z - center.z());
    }
    public static boolean contains(double x, double z) {
        return Double.isFinite(x) && Double.isFinite(z) && Math.abs(x) <= 120 && Math.abs(z) <= 32;
    }

    private static Map<Long, Column> load() {
        try (var input = TailorArenaLayout.class.getResourceAsStream(
                "/data/carmen/tailor/arena_collision.json")) {
            if (input == null) throw new IllegalStateException("Missing Tailor arena collision");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Unknown Tailor collision schema");
            var values = new HashMap<Long, Column>();
            for (var element : root.getAsJsonArray("columns")) {
                var row = element.getAsJsonArray();
                int x = row.get(0).getAsInt(), z = row.get(1).getAsInt();
                var source = row.get(2).getAsJsonArray();
                var spans = new int[source.size() * 2];
                if (Math.abs(x) > 120 || Math.abs(z) > 32 || source.isEmpty())
                    throw new IllegalArgumentException("Collision outside arena");
                for (int i = 0; i < source.size(); i++) {
                    var pair = source.get(i).getAsJsonArray();
                    spans[i * 2] = pair.get(0).getAsInt();
                    spans[i * 2 + 1] = pair.get(1).getAsInt();
                    // Each span must lie within −5..80, run from bottom to top and start above the
                    // previous span's top. So [0, 2] followed by [3, 5] is accepted, but [0, 2]
                    // followed by [2, 5] is not.
                    if (spans[i * 2] < FOUNDATION_BOTTOM || spans[i * 2 + 1] > 80
                            || spans[i * 2] > spans[i * 2 + 1]
                            || i > 0 && spans[i * 2] <= spans[i * 2 - 1])
                        throw new IllegalArgumentException("Invalid collision spans");
                }
                // put returns the previous mapping, so a second entry for the same (x, z) is
                // caught.
                if (values.put(key(x, z), new Column(spans)) != null) throw new IllegalArgumentException("Duplicate collision column");
            }
            return Map.copyOf(values);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Tailor collision", error);
        }
    }
    private TailorArenaLayout() {}
}
