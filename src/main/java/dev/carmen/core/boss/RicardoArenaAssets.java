/*
 * Parses and validates an arena scene JSON into immutable mesh and texture records, and computes a
 * per-point fog amount for drawing it. read checks the schema, the units and that the bridge size
 * matches RicardoArenaLayout. It reads the texture table before the meshes so that each mesh
 * material can be checked against it. Every parse or validation failure reaches the caller as
 * IllegalArgumentException.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RicardoArenaAssets {

    public record Texture(String path, String sha256) {
    }

    /**
     * vertices holds 12 floats per vertex, the first three being a position; x, y and z are the
     * mesh centre read from the JSON.
     */
    public record Mesh(String name, String role, String material,
                float[] vertices, float x, float y, float z) {
        public int vertexCount() {
            return vertices.length / 12;
        }
    }

    public record Scene(List<Mesh> meshes, Map<String, Texture> textures) {
    }

    public static Scene read(Reader reader) {
        try {
            JsonObject root = JsonParser
                .parseReader(reader).getAsJsonObject();
            require(root.get("schema").getAsInt() == 1
                && root.get("units").getAsString().equals("minecraft_blocks"), "Unsupported arena schema");
            JsonObject bridge = root.getAsJsonObject("bridge");
            require(bridge.get("length").getAsInt() == RicardoArenaLayout.LENGTH
                && bridge.get("width").getAsInt() == RicardoArenaLayout.WIDTH, "Incorrect bridge size");

            HashMap<String, Texture> textures = new HashMap<>();
            for (var entry : root.getAsJsonObject("textures").entrySet()) {
                JsonObject source = entry.getValue().getAsJsonObject();
                String path = source.get("file").getAsString();
                String hash = source.get("sha256").getAsString();
                require(path.matches("carmen:textures/ricardo/arena/[a-z_]+\\.png")
                        && hash.matches("[a-f0-9]{64}"), "Invalid arena texture");
                textures.put(entry.getKey(), new Texture(path, hash));
            }

            ArrayList<Mesh> meshes = new ArrayList<>();
            HashSet<String> names = new HashSet<>();
            int total = 0;
            for (JsonElement entry : root.getAsJsonArray("meshes")) {
                JsonObject source = entry.getAsJsonObject();
                String name = source.get("name").getAsString();
                String role = source.get("role").getAsString();
                String material = source.get("material").getAsString();
                // Names must be non-blank and unique across the file, since names.add returns
                // false on a repeat, and the role must be one of the five listed.
                require(!name.isBlank() && names.add(name) && Set.of("bridge", "architecture", "fleet", "water", "fog").contains(role), "Invalid arena mesh identity");
                require(material.equals("solid") || textures.containsKey(material), "Missing arena material");
                int count = source.get("count").getAsInt();
                total += count;
                // count is a vertex count that must be a positive multiple of 3, and the running
                // sum over all meshes is capped at 200,000.
                require(count > 0 && count % 3 == 0 && total <= 200_000, "Invalid arena triangle budget");
                byte[] bytes = Base64.getDecoder()
                    .decode(source.get("vertices").getAsString());
                // Each vertex takes 48 bytes, 12 little-endian floats of 4 bytes each, so the
                // decoded data must match count exactly.
                require(bytes.length == count * 48, "Truncated arena mesh");
                FloatBuffer buffer = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                float[] vertices = new float[count * 12];
                buffer.get(vertices);
                // Position floats (slots 0 to 2) must lie within ±2048 and the other nine within
                // ±4, and none may be NaN or infinite.
                for (int i = 0; i < vertices.length; i++)
                    require(Float.isFinite(vertices[i]) && Math.abs(vertices[i]) <= (i % 12 < 3 ? 2048 : 4),
                        "Invalid arena vertex");
                JsonArray center = source.getAsJsonArray("center");
                meshes.add(new Mesh(name, role, material, vertices, center.get(0).getAsFloat(),
                    center.get(1).getAsFloat(), center.get(2).getAsFloat()));
            }
            require(!meshes.isEmpty(), "Empty arena");
            return new Scene(List.copyOf(meshes), Map.copyOf(textures));
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Malformed Ricardo arena", error);
        }
    }

    /**
     * Fog fraction for a point seen from the camera. Both heights are shifted by 8, floored at 0
     * and scaled by 0.1, and low is the mean of e^−h over that height range, so paths near the
     * bottom get denser fog. Equal heights use e^−a directly to avoid dividing by zero. With both
     * points at y −8 and 100 apart, low is 1 and fog is 1 − e^(−0.5624) ≈ 0.43; the result is
     * capped at 0.93.
     */
    public static float fog(double x, double y, double z, double cameraX, double cameraY, double cameraZ) {
        double a = Math.max(cameraY + 8, 0) * 0.1;
        double b = Math.max(y + 8, 0) * 0.1;
        double low = Math.abs(b - a) < 0.001 ? Math.exp(-a)
            : (Math.exp(-a) - Math.exp(-b)) / (b - a);
        double distance = Math.sqrt((x - cameraX) * (x - cameraX)
            + (y - cameraY) * (y - cameraY) + (z - cameraZ) * (z - cameraZ));
        return (float) Math.clamp(1 - Math.exp(-distance * 0.0037 * (0.07 + 1.45 * low)), 0, 0.93);
    }

    private RicardoArenaAssets() {
    }

    private static void require(boolean condition, String message) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }
}
