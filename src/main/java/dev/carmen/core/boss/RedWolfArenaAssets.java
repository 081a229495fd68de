/*
 * Loads the arena scene from JSON metadata and a separately supplied packed vertex buffer. read
 * checks the buffer's size against the declared count, its SHA-256 against the declared digest,
 * and each vertex's leading floats for range. It then builds a Scene holding three lighting
 * palettes and shadow data, both parsed by RedWolfArenaLighting. Parsing and validation failures
 * surface as IllegalArgumentException.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class RedWolfArenaAssets {
    /**
     * Holds the caller's vertex array itself rather than a copy, with the vertex count and one
     * palette per lighting mode.
     */
    public record Scene(
            byte[] vertices,
            int count,
            RedWolfArenaLighting.Palette normalLighting,
            RedWolfArenaLighting.Palette redLighting,
            RedWolfArenaLighting.Palette blackWolfLighting,
            RedWolfArenaLighting.Shadow shadow) {
        public RedWolfArenaLighting.Palette lighting(RedWolfArenaLighting.Mode mode) {
            return switch (mode) {
                case NORMAL -> normalLighting;
                case RED_RAGE -> redLighting;
                case BLACK_WOLF -> blackWolfLighting;
            };
        }
    }

    /** Reads the forest metadata, checking vertex count, SHA-256 digest and vertex coordinates. */
    public static Scene read(Reader reader, byte[] vertices) {
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            int count = root.get("count").getAsInt();
            // Each vertex takes 28 bytes, so the buffer length must be count times 28; count must
            // also be a positive multiple of three no larger than one million.
            if (root.get("schema").getAsInt() != 2 || count <= 0 || count > 1_000_000 || count % 3 != 0 || vertices.length != count * 28L) {
                throw new IllegalArgumentException("Invalid moonlit forest geometry");
            }
            // HexFormat.of() produces lowercase hex, so the stored digest must be lowercase to
            // match.
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(vertices));
            if (!root.get("geometry_sha256").getAsString().equals(digest)) {
                throw new IllegalArgumentException("Moonlit forest geometry hash mismatch");
            }
            ByteBuffer buffer = ByteBuffer.wrap(vertices).order(ByteOrder.LITTLE_ENDIAN);
            // Checks only the first five little-endian floats (20 bytes) of each 28-byte vertex:
            // each must be finite with magnitude at most 1024.
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < 5; k++) {
                    float value = buffer.getFloat(i * 28 + k * 4);
                    if (!Float.isFinite(value) || Math.abs(value) > 1_024f) {
                        throw new IllegalArgumentException("Nonfinite forest vertex");
                    }
                }
            }
            JsonObject lighting = root.getAsJsonObject("lighting");
            return new Scene(
                    vertices,
                    count,
                    RedWolfArenaLighting.read(lighting.getAsJsonObject("normal")),
                    RedWolfArenaLighting.read(lighting.getAsJsonObject("rage")),
                    RedWolfArenaLighting.read(lighting.getAsJsonObject("black_wolf")),
                    RedWolfArenaLighting.shadow(root.getAsJsonObject("shadow")));
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Malformed forest", error);
        }
    }

    private RedWolfArenaAssets() {}
}
