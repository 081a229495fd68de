/*
 * Parses and validates JSON skinned-animation models and ribbon trails, then samples a model's
 * skeleton at a given time to produce skinning matrices. read and readTrail both parse with Gson,
 * check every count, index and range through require, and decode base64 little-endian float blocks
 * with floats. Runtime failures other than IllegalArgumentException are rethrown wrapped in one,
 * so callers catch a single exception type. sample relies on the invariants read establishes:
 * order lists each node after its parent, transforms holds ten floats per node per keyframe, and
 * times starts at zero and strictly rises. interval and fraction find the keyframe pair and the
 * blend weight between them.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CarnivalAssets {
    /**
     * Each vertex is nine floats, and read requires the ninth (offset 8) to be a whole-number
     * index into the model's joints array; color is packed ARGB. For example, 27 floats give a
     * count of 3.
     */
    public record Mesh(float[] vertices, int color) {
        public int count() {
            return vertices.length / 9;
        }
    }

    public record Trail(String sourceHash, int[] colors, float[] times, float[] frames) {
    }

    /**
     * transforms is keyframe-major with ten floats per node: translation xyz, unit quaternion
     * xyzw, positive scale xyz. inverseBind holds one 16-float matrix per joints entry.
     */
    public record Model(String clip, String sourceHash, String textureHash, double duration, int[] parents,
                        int[] order, int[] joints, float[] inverseBind, float[] times, float[] transforms,
                        List<Mesh> meshes) {
    }

    public static Model read(Reader reader) {
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            require(root.get("schema").getAsInt() == 1, "Unknown Carnival model schema");
            int[] parents = integers(root.getAsJsonArray("parents"));
            int[] order = integers(root.getAsJsonArray("order"));
            int[] joints = integers(root.getAsJsonArray("joints"));
            // The skeleton has 1 to 256 nodes, and order must have exactly one entry per node.
            require(parents.length > 0 && parents.length <= 256 && order.length == parents.length,
                    "Invalid Carnival skeleton");
            // A node may be placed only after its parent. Together with the duplicate check, this
            // makes order a parent-first listing of every node and rules out cycles, which sample
            // needs to compose world matrices in one pass.
            boolean[] seen = new boolean[parents.length];
            for (int node : order) {
                require(node >= 0 && node < parents.length && !seen[node],
                        "Invalid Carnival node order");
                int parent = parents[node];
                require(parent == -1 || parent >= 0 && parent < parents.length && seen[parent],
                        "Cyclic Carnival hierarchy");
                seen[node] = true;
            }
            // Joint entries may repeat a node; each only has to be in range.
            for (int joint : joints) {
                require(joint >= 0 && joint < parents.length, "Missing Carnival skin joint");
            }
            float[] times = times(root.getAsJsonArray("times"));
            double duration = root.get("duration").getAsDouble();
            // The last keyframe time must equal duration to within 1e-5, so the timeline covers
            // the whole clip.
            require(Double.isFinite(duration) && duration > 0
                            && Math.abs(times[times.length - 1] - duration) < 0.00001,
                    "Invalid Carnival duration");
            // The expected length is keyframes × nodes × 10; for example, 2 keyframes and 3 nodes
            // need exactly 60 floats.
            float[] transforms = floats(root.get("transforms").getAsString(),
                    times.length * parents.length * 10);
            for (int i = 0; i < transforms.length; i += 10) {
                double norm = 0;
                for (int k = 3; k < 7; k++) {
                    norm += transforms[i + k] * transforms[i + k];
                }
                // The quaternion at offsets 3 to 6 must have a squared length within 1e-4 of 1,
                // and all three scales must be positive.
                require(Math.abs(norm - 1) < 0.0001 &&
                                transforms[i + 7] > 0 && transforms[i + 8] > 0
                                && transforms[i + 9] > 0,
                        "Invalid Carnival rotation or scale");
            }
            float[] inverse = floats(root.get("inverse_bind").getAsString(), joints.length * 16);
            ArrayList<Mesh> meshes = new ArrayList<>();
            int total = 0;
            for (JsonElement value : root.getAsJsonArray("meshes")) {
                JsonObject source = value.getAsJsonObject();
                int count = source.get("count").getAsInt();
                // count must be a positive multiple of three, so meshes hold whole triangles.
                // total only grows once those checks pass, and it caps all meshes together at
                // 100,000 vertices.
                require(count > 0 && count % 3 == 0 && (total += count) <= 100_000,
                        "Invalid Carnival mesh size");
                float[] vertices = floats(source.get("vertices").getAsString(), count * 9);
                // Offset 8 of each nine-float vertex is a joint slot; the cast comparison rejects
                // fractions such as 1.5.
                for (int i = 8; i < vertices.length; i += 9) {
                    require(vertices[i] >= 0 && vertices[i] < joints.length && vertices[i]
                                    == (int) vertices[i],
                            "Invalid Carnival vertex joint");
                }
                meshes.add(new Mesh(vertices,
                        color(source.getAsJsonArray("color"), true)));
            }
            require(!meshes.isEmpty(), "Empty Carnival mesh");
            // Both hashes are checked, and meshes becomes an unmodifiable copy.
            return new Model(root.get("clip").getAsString(),
                    hash(root.get("source_sha256").getAsString()),
                    hash(root.get("texture_sha256").getAsString()), duration, parents, order,
                    joints, inverse, times, transforms, List.copyOf(meshes));
        } catch (IllegalArgumentException error) {
            // Any IllegalArgumentException passes through unchanged, including require's own
            // messages and a base64 decoding error.
            throw error;
        } catch (RuntimeException error) {
            // Other failures, such as a missing member (null from get) or a wrong JSON type,
            // become one malformed-model error that keeps the cause.
            throw new IllegalArgumentException("Malformed Carnival model", error);
        }
    }

    public static Trail readTrail(Reader reader) {
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            require(root.get("schema").getAsInt() == 1, "Unknown Carnival trail schema");
            JsonArray colors = root.getAsJsonArray("colors");
            // There are 1 to 256 sections, each with an RGB color; alpha defaults to opaque.
            require(!colors.isEmpty() && colors.size() <= 256,
                    "Invalid Carnival trail section count");
            int[] packed = new int[colors.size()];
            for (int i = 0; i < packed.length; i++) {
                packed[i] = color(colors.get(i).getAsJsonArray(), false);
            }
            float[] times = times(root.getAsJsonArray("times"));
            // Each section has 13 floats per keyframe, and offset 12 is its opacity, which must
            // lie in [0, 1].
            float[] frames = floats(root.get("frames").getAsString(),
                    times.length * colors.size() * 13);
            for (int i = 12; i < frames.length; i += 13) {
                require(frames[i] >= 0 && frames[i] <= 1,
                        "Invalid Carnival trail opacity");
            }
            for (int i = 0; i < colors.size(); i++) {
                // Every section must be fully transparent at the first and last keyframes. With 3
                // keyframes and 2 sections, section 1's last opacity is at 2·2·13 + 13 + 12 = 77,
                // the final float of the 78.
                require(frames[i * 13 + 12] == 0
                                && frames[(times.length - 1) * colors.size() * 13 + i * 13
                                          + 12] == 0,
                        "Carnival trail must clear at both endpoints");
            }
            return new Trail(hash(root.get("source_sha256").getAsString()), packed, times,
                    frames);
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Malformed Carnival trail", error);
        }
    }

    public static Matrix4f[] sample(Model model, double seconds) {
        // interval never returns more than times.length - 2, so high is always a valid keyframe.
        int low = interval(model.times, seconds);
        int high = low + 1;
        int nodes = model.parents.length;
        float fraction = fraction(model.times, low, seconds);
        Matrix4f[] world = new Matrix4f[nodes];
        // These scratch objects are reused for every node. Each local matrix is new, so the world
        // entries never alias them.
        Vector3f p = new Vector3f(), s = new Vector3f();
        Quaternionf q = new Quaternionf(), other = new Quaternionf();
        for (int node : model.order) {
            int a = (low * nodes + node) * 10;
            int b = (high * nodes + node) * 10;
            float[] t = model.transforms;
            p.set(lerp(t, a, b, 0, fraction), lerp(t, a, b, 1, fraction),
                    lerp(t, a, b, 2, fraction));
            q.set(t[a + 3], t[a + 4], t[a + 5], t[a + 6]);
            other.set(t[b + 3], t[b + 4], t[b + 5], t[b + 6]);
            // Rotation is slerped, while translation and scale are interpolated linearly component
            // by component.
            q.slerp(other, fraction);
            s.set(lerp(t, a, b, 7, fraction), lerp(t, a, b, 8, fraction),
                    lerp(t, a, b, 9, fraction));
            Matrix4f local = new Matrix4f().translationRotateScale(p, q, s);
            // The parent's world matrix already exists because order is parent-first. It is copied
            // because mul changes its receiver and would otherwise corrupt the parent's entry.
            world[node] = model.parents[node] < 0 ? local :
                    new Matrix4f(world[model.parents[node]]).mul(local);
        }
        Matrix4f[] skin = new Matrix4f[model.joints.length];
        for (int i = 0; i < skin.length; i++) {
            // Each skin matrix is the joint node's world matrix times its inverse bind matrix,
            // read from 16 floats at i·16 in JOML's column-major order.
            skin[i] = new Matrix4f(world[model.joints[i]]).mul(new Matrix4f()
                    .set(model.inverseBind, i * 16));
        }
        return skin;
    }

    /**
     * Binary search for the largest index low with times[low] <= seconds, limited to [0, length -
     * 2]; it needs at least two times. For example, with times {0, 0.5, 1} and seconds 0.7, mid 1
     * passes, so it returns 1. Negative seconds give 0, and seconds past the end give length - 2.
     */
    public static int interval(float[] times, double seconds) {
        int low = 0, high = times.length - 1;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (times[mid] <= seconds) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static float fraction(float[] times, int low, double seconds) {
        // The clamp holds the end poses outside the timeline. Continuing the example, (0.7 - 0.5)
        // / (1 - 0.5) = 0.4.
        return (float) Math.clamp((seconds - times[low]) / (times[low + 1] - times[low]), 0, 1);
    }

    private static float lerp(float[] t, int a, int b, int k, float f) {
        return t[a + k] + (t[b + k] - t[a + k]) * f;
    }

    public static float[] floats(String packed, int count) {
        byte[] bytes = Base64.getDecoder().decode(packed);
        // The product is taken as a long so a large count cannot overflow and falsely match the
        // byte length.
        require(count >= 0 && bytes.length == (long) count * Float.BYTES,
                "Truncated Carnival data");
        float[] result = new float[count];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer().get(result);
        for (float v : result) {
            require(Float.isFinite(v), "Nonfinite Carnival data");
        }
        return result;
    }

    private static float[] times(JsonArray source) {
        // The timeline has 2 to 1024 entries, all finite and strictly increasing.
        require(source.size() >= 2 && source.size() <= 1024, "Invalid Carnival timeline");
        float[] times = new float[source.size()];
        // Starting at -1 lets the first entry pass the ordering check; the later check then forces
        // it to be exactly zero.
        float previous = -1;
        for (int i = 0; i < times.length; i++) {
            times[i] = source.get(i).getAsFloat();
            require(Float.isFinite(times[i]) && times[i] > previous, "Unordered Carnival timeline");
            previous = times[i];
        }
        require(times[0] == 0, "Carnival timeline must start at zero");
        return times;
    }

    private static int[] integers(JsonArray array) {
        int[] result = new int[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).getAsInt();
        }
        return result;
    }

    private static int color(JsonArray source, boolean alpha) {
        require(source.size() == (alpha ? 4 : 3), "Invalid Carnival material color");
        int[] c = new int[4];
        c[3] = 255;
        for (int i = 0; i < source.size(); i++) {
            float v = source.get(i).getAsFloat();
            require(Float.isFinite(v) && v >= 0 && v <= 1, "Invalid Carnival color");
            // For example, [1, 0.5, 0] without alpha gives 255, 128 (127.5 rounded) and 0, packed
            // as 0xFFFF8000.
            c[i] = Math.round(v * 255);
        }
        return c[3] << 24 | c[0] << 16 | c[1] << 8 | c[2];
    }

    private static String hash(String value) {
        // The value must be exactly 64 lowercase hexadecimal characters.
        require(value.matches("[a-f0-9]{64}"), "Missing Carnival source hash");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private CarnivalAssets() {
    }
}
