/*
 * Checks a JSON description against a separate raw vertex buffer and returns a Scene that holds
 * that same array plus the hex hashes. The JSON must declare schema 1, a 28-byte stride and 212 by
 * 40 dimensions. The buffer must be exactly count × 28 bytes, match geometry_sha256 under SHA-256
 * and hold bounded floats.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Validates and retains the bundled Literature arena geometry. */
public final class TailorArenaAssets {
    public record Scene(byte[] vertices, int count, String sourceHash, String geometryHash, String textureHash) {}

    public static Scene read(Reader reader, byte[] vertices) {
        try {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            require(root.get("schema").getAsInt() == 1 && root.get("stride").getAsInt() == 28,
                    "Unknown Literature scene schema");
            var size = root.getAsJsonArray("dimensions");
            require(size.size() == 2 && size.get(0).getAsInt() == 212 && size.get(1).getAsInt() == 40,
                    "Wrong Literature bridge dimensions");
            int count = root.get("count").getAsInt();
            require(count > 0 && count <= 1_000_000 && count % 3 == 0
                    && vertices.length == count * 28L, "Truncated Literature geometry");
            var geometry = hash(root.get("geometry_sha256").getAsString());
            // HexFormat.of() prints lowercase hex, which matches the lowercase-only pattern that
            // hash enforces, so a correct digest compares equal.
            require(geometry.equals(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(vertices))), "Literature mesh hash mismatch");
            var buffer = ByteBuffer.wrap(vertices).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++) for (int k = 0; k < 5; k++) {
                float value = buffer.getFloat(i * 28 + k * 4);
                // Of the five checked floats per vertex, the first three may reach magnitude 1,024
                // and the last two only 1.
                require(Float.isFinite(value) && Math.abs(value) <= (k < 3 ? 1024 : 1), "Invalid Literature vertex");
            }
            return new Scene(vertices, count, hash(root.get("source_sha256").getAsString()), geometry,
                    hash(root.get("texture_sha256").getAsString()));
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Malformed Literature arena", error);
        }
    }

    private static String hash(String value) {
        require(value.matches("[a-f0-9]{64}"), "Missing Literature source hash");
        return value;
    }
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
    private TailorArenaAssets() {}
}
