/*
 * Parses a JSON crowd scene and rejects it unless every buffer has an exact size and every checked
 * float lies in a bounded range. It returns a Scene with unmodifiable list copies only after all
 * checks pass. read walks the document from top to bottom: mesh handles vertex meshes, decode
 * handles exact-length base64 buffers and finite applies blanket range checks. require turns each
 * failed condition into an IllegalArgumentException that carries its message.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Strict crowd-scene contract checked before the client receives a finite payload. */
public final class SweeperArenaAssets {
    public record Mesh(int count, byte[] vertices) {}
    public record Batch(boolean lite, int count, byte[] profiles) {}
    public record Scene(Mesh environment, List<Mesh> crowds, byte[] bones, List<Batch> batches,
            float period, float weaveAmplitude, float weaveFrequency, String sourceHash, String textureHash) {
        public int population() { return batches.stream().mapToInt(Batch::count).sum(); }
    }

    public static Scene read(Reader reader) {
        try {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            require(root.get("schema").getAsInt() == 1
                    && root.get("units").getAsString().equals("minecraft_blocks"), "Unknown Sweeper arena schema");
            // The environment may hold up to 100,000 vertices and each crowd mesh up to 10,000,
            // and exactly two crowd meshes are required.
            var environment = mesh(root.getAsJsonObject("environment"), 100_000);
            var crowds = new ArrayList<Mesh>();
            for (var value : root.getAsJsonArray("crowds")) crowds.add(mesh(value.getAsJsonObject(), 10_000));
            require(crowds.size() == 2, "Expected two crowd detail levels");
            // Bones must decode to exactly 41,600 bytes, and finite limits every float in them to
            // magnitude 4 before the seam test reads them.
            var bones = decode(root.get("bones").getAsString(), 41_600);
            finite(bones, 4);
            var pose = ByteBuffer.wrap(bones).order(ByteOrder.LITTLE_ENDIAN);
            // The first and last pose frames must match so the crowd loop is seamless.
            for (int i = 0; i < 160; i++) require(Math.abs(
                    pose.getFloat(i * 4) - pose.getFloat((10_240 + i) * 4)) < 1.0E-5,
                    "Crowd loop has an open seam");

            var batches = new ArrayList<Batch>();
            for (var value : root.getAsJsonArray("batches")) {
                var object = value.getAsJsonObject();
                int count = object.get("count").getAsInt();
                require(count > 0 && count <= 128, "Crowd batch exceeds its uniform allocation");
                // Profiles are always 8,192 bytes, which is room for 128 records of 64 bytes,
                // matching the count cap. Only the first count records get the per-instance offset
                // checks below, while finite limits every float to magnitude 256.
                var profiles = decode(object.get("profiles").getAsString(), 8_192);
                finite(profiles, 256);
                var profile = ByteBuffer.wrap(profiles).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) {
                    int at = i * 64;
                    require(profile.getFloat(at + 12) > 0 && profile.getFloat(at + 24) > 0
                            && profile.getFloat(at + 44) > 0, "Invalid crowd speed/route");
                    require(profile.getFloat(at + 32) >= 0 && profile.getFloat(at + 32) < 1
                            && profile.getFloat(at + 40) > .5f && profile.getFloat(at + 40) < 1.5f,
                            "Invalid crowd instance");
                }
                batches.add(new Batch(object.get("lite").getAsBoolean(), count, profiles));
            }
            float period = root.get("period").getAsFloat();
            var weave = root.getAsJsonArray("weave");
            require(Float.isFinite(period) && period > .1f && period < 2, "Invalid crowd period");
            require(root.get("texture").getAsString().equals("carmen:textures/entity/sweepers/a.png"), "Unexpected crowd texture");
            var sourceHash = root.get("source_sha256").getAsString();
            var textureHash = root.get("texture_sha256").getAsString();
            require(sourceHash.matches("[a-f0-9]{64}") && textureHash.matches("[a-f0-9]{64}"), "Missing source identity");

            // The weave array is read at indexes 0 and 1, so an array with fewer than two entries
            // throws and is reported as a malformed arena.
            var scene = new Scene(environment, List.copyOf(crowds), bones, List.copyOf(batches), period,
                    weave.get(0).getAsFloat(), weave.get(1).getAsFloat(), sourceHash, textureHash);
            // Population is the sum of the batch counts. Each batch is capped at 128, so the 4,096
            // cap allows at most 32 full batches, and an empty batch list fails here with zero
            // population.
            require(scene.population() > 0 && scene.population() <= 4_096
                    && Float.isFinite(scene.weaveAmplitude()) && scene.weaveAmplitude() >= 0
                    && scene.weaveAmplitude() <= 1 && Float.isFinite(scene.weaveFrequency())
                    && scene.weaveFrequency() > 0 && scene.weaveFrequency() < 5, "Invalid crowd budget/weave");
            return scene;
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Malformed Sweeper arena", error);
        }
    }

    private static Mesh mesh(JsonObject object, int limit) {
        int count = object.get("count").getAsInt();
        require(count > 0 && count % 3 == 0 && count <= limit, "Invalid scene mesh budget");
        // Each vertex takes 28 bytes, so the buffer must be exactly count × 28 bytes long; for
        // example, 3 vertices need 84 bytes. Only the first five floats of each vertex are
        // range-checked.
        var data = decode(object.get("vertices").getAsString(), count * 28);
        var buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int vertex = 0; vertex < count; vertex++) for (int i = 0; i < 5; i++)
            require(Float.isFinite(buffer.getFloat(vertex * 28 + i * 4))
                    && Math.abs(buffer.getFloat(vertex * 28 + i * 4)) <= 256, "Invalid scene vertex");
        return new Mesh(count, data);
    }

    private static byte[] decode(String text, int length) {
        var bytes = Base64.getDecoder().decode(text);
        require(bytes.length == length, "Truncated arena buffer");
        return bytes;
    }
    /**
     * Reads the buffer as consecutive little-endian floats. A length that is not divisible by 4
     * would underflow, and read reports that as a malformed arena.
     */
    private static void finite(byte[] data, float max) {
        var buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            float value = buffer.getFloat();
            require(Float.isFinite(value) && Math.abs(value) <= max, "Invalid arena float");
        }
    }
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
    private SweeperArenaAssets() {}
}
