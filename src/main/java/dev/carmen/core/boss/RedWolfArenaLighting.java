/*
 * Parses and checks the arena's lighting data and writes it into byte buffers. read builds a
 * Palette of seven colors from a JSON object. shadow builds a Shadow from an orthonormal light
 * basis plus bounds, depth values, map size and bias. Both records write their floats in a fixed
 * order. State latches which palette mode is active, leaving normal at most once per arena entry.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

/** Lighting palettes, shadow data and lighting mode for the moonlit forest arena. */
public final class RedWolfArenaLighting {
    public static final int FRAME_BYTES = 224;

    public enum Mode {
        NORMAL,
        RED_RAGE,
        BLACK_WOLF
    }

    /**
     * Each component must be finite and within [0, 2].
     */
    public record Color(float red, float green, float blue) {
        public Color {
            if (!valid(red) || !valid(green) || !valid(blue)) {
                throw new IllegalArgumentException("Invalid forest color");
            }
        }
        private static boolean valid(float value) { return Float.isFinite(value) && value >= 0f && value <= 2f; }
        /**
         * Pads each color to four floats (16 bytes) with a trailing zero; writes use the buffer's
         * current byte order and advance its position.
         */
        private void write(ByteBuffer buffer) { buffer.putFloat(red).putFloat(green).putFloat(blue).putFloat(0); }
    }

    public record Palette(
            Color ambient, Color moonlight, Color emission, Color fog, Color sky, Color ground, Color cloud) {
        /**
         * Seven colors at 16 bytes each make 112 bytes, written in the record's component order.
         */
        public void write(ByteBuffer buffer) {
            ambient.write(buffer); moonlight.write(buffer); emission.write(buffer); fog.write(buffer);
            sky.write(buffer); ground.write(buffer); cloud.write(buffer);
        }
    }

    public static Palette read(JsonObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Missing forest palette");
        }
        return new Palette(
                color(object, "ambient"),
                color(object, "moonlight"),
                color(object, "emission"),
                color(object, "fog"),
                color(object, "sky"),
                color(object, "ground"),
                color(object, "cloud"));
    }

    private static Color color(JsonObject object, String key) {
        JsonArray value = object.getAsJsonArray(key);
        // A missing key or an array with other than three entries is rejected, and the Color
        // constructor then applies the range check.
        if (value == null || value.size() != 3) {
            throw new IllegalArgumentException("Invalid forest color: " + key);
        }
        return new Color(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
    }

    /**
     * When built by shadow(), depth holds four floats: the two depth values, the map size and the
     * bias.
     */
    public record Shadow(float[] right, float[] up, float[] light, float[] bounds, float[] depth) {
        /**
         * Writes each axis padded to four floats, then bounds and depth as they are; for a Shadow
         * from shadow() that is 48 + 16 + 16 = 80 bytes.
         */
        public void write(ByteBuffer buffer) {
            for (float[] axis : new float[][] {right, up, light}) {
                buffer.putFloat(axis[0]).putFloat(axis[1]).putFloat(axis[2]).putFloat(0);
            }
            for (float value : bounds) {
                buffer.putFloat(value);
            }
            for (float value : depth) {
                buffer.putFloat(value);
            }
        }
    }

    public static Shadow shadow(JsonObject object) {
        // The encoding must match exactly; a missing "encoding" key fails with a null-pointer
        // exception instead, which RedWolfArenaAssets.read wraps.
        if (object == null || !object.get("encoding").getAsString().equals("rg16_height_u8")) {
            throw new IllegalArgumentException("Missing forest shadow data");
        }
        float[] right = vector(object, "right", 3);
        float[] up = vector(object, "up", 3);
        float[] light = vector(object, "light", 3);
        float[] bounds = vector(object, "bounds", 4);
        float[] depth = vector(object, "depth", 2);
        int size = object.get("size").getAsInt();
        float bias = object.get("bias").getAsFloat();
        // The map size must be exactly 2048, the third and fourth bounds and the second depth
        // value must be positive, and the bias must be finite in [0, 1].
        if (size != 2048 || bounds[2] <= 0f || bounds[3] <= 0f || depth[1] <= 0f
                || !Float.isFinite(bias) || bias < 0f || bias > 1f) {
            throw new IllegalArgumentException("Invalid forest shadow range");
        }
        // Each squared axis length must be within 0.0001 of 1, and the absolute pairwise dot
        // products must sum to at most 0.0001, so the three axes form an orthonormal basis.
        for (float[] axis : new float[][] {right, up, light}) {
            if (Math.abs(dot(axis, axis) - 1f) > .0001) {
                throw new IllegalArgumentException("Invalid forest shadow axis");
            }
        }
        if (Math.abs(dot(right, up)) + Math.abs(dot(right, light)) + Math.abs(dot(up, light)) > .0001) {
            throw new IllegalArgumentException("Nonorthogonal forest shadow basis");
        }
        // Size and bias are folded into depth: depth [0, 64] with bias 0.002 becomes [0, 64, 2048,
        // 0.002].
        return new Shadow(right, up, light, bounds, new float[] {depth[0], depth[1], size, bias});
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Reads exactly count finite floats; a missing key, a wrong length or NaN or infinity is
     * rejected with the key's name.
     */
    private static float[] vector(JsonObject object, String key, int count) {
        JsonArray array = object.getAsJsonArray(key);
        if (array == null || array.size() != count) {
            throw new IllegalArgumentException("Invalid shadow field: " + key);
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(values[i])) {
                throw new IllegalArgumentException("Nonfinite shadow field: " + key);
            }
        }
        return values;
    }

    /** Lighting mode latch, reset to normal when entering a different level or arena center. */
    public static final class State {
        /**
         * level is compared by reference, so only the same object counts as the same level.
         */
        private Object level;
        private int centerX;
        private int centerZ;
        private Mode mode = Mode.NORMAL;

        /**
         * A new level or center resets the mode to normal before the location is stored;
         * re-entering the same place keeps the latched mode.
         */
        public void enter(Object level, int centerX, int centerZ) {
            if (this.level != level || this.centerX != centerX || this.centerZ != centerZ) {
                this.mode = Mode.NORMAL;
            }
            this.level = level;
            this.centerX = centerX;
            this.centerZ = centerZ;
        }

        /**
         * The mode only ever leaves normal. The first enraged observation picks red rage or black
         * wolf from red, and later calls cannot change it until enter moves elsewhere or clear
         * runs. For example, observe(true, true) then observe(false, true) stays RED_RAGE.
         */
        public void observe(boolean red, boolean enraged) {
            if (enraged && mode == Mode.NORMAL) {
                mode = red ? Mode.RED_RAGE : Mode.BLACK_WOLF;
            }
        }

        public Mode mode() {
            return mode;
        }

        /**
         * The stored center is kept, but with level null any later enter with a non-null level
         * counts as a change.
         */
        public void clear() {
            level = null;
            mode = Mode.NORMAL;
        }
    }

    private RedWolfArenaLighting() {}
}
