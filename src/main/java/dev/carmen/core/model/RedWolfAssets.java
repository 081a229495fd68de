/*
 * Parses a JSON model document into an immutable Model, checking sizes, indices and numeric ranges
 * as it goes, and then poses that model at a given time. read decodes the skeleton, animation
 * tracks, materials, skinned meshes and root-motion keys. sample and blend interpolate per-node
 * pose values and compose them into matrices. aimGuns can tilt parts of a sampled pose, and
 * vertices skins every mesh with a Sample's matrices. Pose arrays use ten floats per node:
 * translation, quaternion x, y, z, w, then scale, matching the track channel offsets 0, 3 and 7.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Decodes and samples compact Red/Wolf model documents. */
public final class RedWolfAssets {
    /**
     * headJoint is an index into joints or -1; base holds ten floats per node, inverse sixteen per
     * joint, roots four per key (time, x, y, z), and aimGrips is keyed by index into joints, not
     * by node.
     */
    public record Model(String sourceHash, double duration, float scale, int headJoint, int[] parents, float[] base,
                        int[] joints, float[] inverse, List<Track> tracks, List<Material> materials,
                        List<Mesh> meshes, float[] roots, Map<Integer, Vector3f> aimGrips) {}

    public record Material(String texture, int color, boolean emissive, boolean blend) {}

    /**
     * channel is the offset inside a node's ten-float pose block (0, 3 or 7), or 10 for morph
     * weights; values holds width floats for each entry of times.
     */
    public record Track(int node, int channel, int width, boolean step, float[] times, float[] values) {}

    /**
     * vertices hold sixteen floats per vertex: position, normal, UV, four influence indices and
     * four weights; each morph holds three position deltas per vertex.
     */
    public record Mesh(int material, int node, float[] vertices, int[] colors, List<float[]> morphs) {}

    /**
     * transforms holds one skinning matrix per joint followed by one world matrix per node;
     * weights maps a node to its interpolated morph weights.
     */
    public record Sample(Matrix4f[] transforms, Vector3f root, Map<Integer, float[]> weights) {}

    public static Model read(Reader text) {
        return read(text, SharedMeshData.inline());
    }

    public static Model read(Reader text, SharedMeshData sharedMesh) {
        return read(JsonParser.parseReader(text).getAsJsonObject(), sharedMesh);
    }

    static Model read(JsonObject d, SharedMeshData sm) {
        try {
            int schema = d.get("schema").getAsInt();
            check(schema == 1 || schema == 4, "Unknown Red/Wolf asset");
            String hash = d.get("source_sha256").getAsString();
            check(hash.matches("[a-f0-9]{64}"), "Missing source hash");
            double duration = d.get("duration").getAsDouble();
            float scale = d.get("scale").getAsFloat();
            check(Double.isFinite(duration) && duration >= 0 && duration <= 60
                    && Float.isFinite(scale) && scale > 0 && scale < 10, "Invalid duration/scale");
            int[] parents = ints(d.getAsJsonArray("parents"));
            int[] joints = ints(d.getAsJsonArray("joints"));
            check(parents.length > 0 && parents.length <= 4096, "Invalid skeleton size");
            // Each parent must come before its child, which rules out cycles and lets transforms
            // build parents' world matrices first.
            for (int i = 0; i < parents.length; i++) check(parents[i] >= -1 && parents[i] < i, "Cyclic skeleton");
            for (int j : joints) check(j >= 0 && j < parents.length, "Missing joint");
            // Ten floats per node and sixteen per joint; unpack rejects any other byte count.
            float[] base = unpack(d.get("base").getAsString(), parents.length * 10);
            float[] inverse = unpack(d.get("inverse_bind").getAsString(), joints.length * 16);

            ArrayList<Track> tracks = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (JsonElement e : d.getAsJsonArray("tracks")) {
                JsonObject t = e.getAsJsonObject();
                int node = t.get("node").getAsInt();
                // The channel code is the offset of that property inside the node's ten-float
                // block.
                int channel = switch (t.get("path").getAsString()) {
                    case "translation" -> 0;
                    case "rotation" -> 3;
                    case "scale" -> 7;
                    case "weights" -> 10;
                    default -> throw new IllegalArgumentException("Unknown track");
                };
                // The node:channel key rejects a second track for the same property of one node.
                check(node >= 0 && node < parents.length && seen.add(node + ":" + channel), "Invalid or repeated channel");
                float[] times = sm.animationFloats(t.get("times"), -1);
                check(times.length >= 1 && times.length <= 20_000, "Invalid track size");
                // Key times must be non-negative, strictly increasing and no later than duration
                // plus a small tolerance, so interval always sees a sorted array.
                for (int i = 0; i < times.length; i++)
                    check(times[i] >= 0 && (i == 0 || times[i] > times[i - 1]) && times[i] <= duration + 1e-5,
                            "Unordered track");
                int width = t.get("width").getAsInt();
                // Morph weight tracks may have any width up to 2048; rotation needs exactly four
                // values, translation and scale three.
                check(width > 0 && width <= 2048 && (channel == 10 || width == (channel == 3 ? 4 : 3)),
                        "Bad track width");
                float[] values = sm.animationFloats(t.get("values"), times.length * width);
                // Each rotation key must be a unit quaternion, with squared length within 1e-4 of
                // one.
                if (channel == 3) for (int i = 0; i < values.length; i += 4) {
                    double n = 0;
                    for (int k = 0; k < 4; k++) n += values[i + k] * values[i + k];
                    check(Math.abs(n - 1) < 1e-4, "Invalid quaternion");
                }
                tracks.add(new Track(node, channel, width, t.get("step").getAsBoolean(), times, values));
            }

            ArrayList<Material> materials = new ArrayList<>();
            for (JsonElement e : d.getAsJsonArray("materials")) {
                JsonObject m = e.getAsJsonObject();
                JsonArray c = m.getAsJsonArray("color");
                int color = 0;
                check(c.size() == 4, "Invalid material");
                // RGBA components are packed into ARGB order; for example (1, 0.5, 0, 1) packs to
                // 0xFFFF8000, since 0.5 * 255 rounds to 128.
                int[] shifts = {16, 8, 0, 24};
                for (int i = 0; i < 4; i++) {
                    float f = c.get(i).getAsFloat();
                    check(Float.isFinite(f) && f >= 0 && f <= 1, "Invalid color");
                    color |= Math.round(f * 255) << shifts[i];
                }
                // A JSON null texture is stored as a Java null.
                materials.add(new Material(m.get("texture").isJsonNull() ? null : m.get("texture").getAsString(),
                        color, m.get("emissive").getAsBoolean(), m.get("blend").getAsBoolean()));
            }

            ArrayList<Mesh> meshes = new ArrayList<>();
            long total = 0;
            for (JsonElement e : d.getAsJsonArray("meshes")) {
                JsonObject m = e.getAsJsonObject();
                int material = m.get("material").getAsInt();
                check(material >= 0 && material < materials.size(), "Missing material");
                float[] vertices = sm.floats(m.get("vertices"), -1);
                // Sixteen floats per vertex and three vertices per triangle give the multiple of
                // 48.
                check(vertices.length > 0 && vertices.length % 48 == 0, "Invalid triangles");
                // The count accumulates across all meshes, so the whole actor is capped at one
                // million vertices.
                total += vertices.length / 16;
                check(total <= 1_000_000, "Oversized actor");
                for (int i = 0; i < vertices.length; i += 16) {
                    double weight = 0;
                    for (int k = 0; k < 4; k++) {
                        float j = vertices[i + 8 + k], w = vertices[i + 12 + k];
                        // Influence indices must be whole numbers addressing Sample.transforms,
                        // whose length is the joint count plus the node count.
                        check(j == (int) j && j >= 0 && j < joints.length + parents.length && w >= 0 && w <= 1,
                                "Invalid skin");
                        weight += w;
                    }
                    // The four weights must sum to one within 1e-4.
                    check(Math.abs(weight - 1) < 1e-4, "Unnormalized skin");
                }
                ArrayList<float[]> morphs = new ArrayList<>();
                // Each morph target needs three deltas per vertex.
                for (JsonElement morph : m.getAsJsonArray("morphs")) morphs.add(sm.floats(morph, vertices.length / 16 * 3));
                int node = m.get("node").getAsInt();
                // A valid node is required only when morphs exist, because morph weights are
                // looked up by this node.
                check(morphs.isEmpty() || node >= 0 && node < parents.length, "Missing morph node");
                int[] colors = sm.colors(m.get("colors"), vertices.length / 16);
                meshes.add(new Mesh(material, node, vertices, colors, List.copyOf(morphs)));
            }

            JsonArray r = d.getAsJsonArray("roots");
            float[] roots = new float[r.size() * 4];
            // Each root key is a four-element array: time, then the x, y, z offset.
            for (int i = 0; i < r.size(); i++) for (int k = 0; k < 4; k++) {
                float f = r.get(i).getAsJsonArray().get(k).getAsFloat();
                check(Float.isFinite(f), "Invalid root motion");
                roots[i * 4 + k] = f;
            }
            // Root keys must have strictly increasing times for the search in root.
            for (int i = 4; i < roots.length; i += 4) check(roots[i] > roots[i - 4], "Unordered root motion");
            int head = -1;
            JsonArray names = d.getAsJsonArray("names");
            // names is indexed by node; head ends as the last joint named head, or -1 when none
            // is.
            for (int i = 0; i < joints.length; i++) if (names.get(joints[i]).getAsString().equals("head")) head = i;

            HashMap<Integer, Vector3f> grips = new HashMap<>();
            // Grip keys are joint names; a key matching no joint is ignored, and the stored key is
            // the joint's position in joints.
            if (d.has("aim_grips")) for (var entry : d.getAsJsonObject("aim_grips").entrySet()) {
                for (int i = 0; i < joints.length; i++) {
                    if (names.get(joints[i]).getAsString().equals(entry.getKey())) {
                        JsonArray a = entry.getValue().getAsJsonArray();
                        grips.put(i, new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()));
                    }
                }
            }
            return new Model(hash, duration, scale, head, parents, base, joints, inverse,
                    List.copyOf(tracks), List.copyOf(materials), List.copyOf(meshes), roots, Map.copyOf(grips));
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Malformed Red/Wolf model", error);
        }
    }

    public static Sample sample(Model model, double time) {
        Values values = values(model, time);
        return transforms(model, values.values, values.weights, time);
    }

    private record Values(float[] values, Map<Integer, float[]> weights) {}

    /**
     * Starts from a copy of the rest pose so untracked channels keep their base values, then
     * overwrites each tracked channel with its interpolated key.
     */
    private static Values values(Model model, double time) {
        float[] values = model.base.clone();
        Quaternionf q = new Quaternionf(), r = new Quaternionf();
        HashMap<Integer, float[]> weights = new HashMap<>();
        for (Track t : model.tracks) {
            int n = t.width;
            // hi is the following key, clamped to the last; a single-key track yields lo == hi and
            // f = 0.
            int lo = interval(t.times, time), hi = Math.min(lo + 1, t.times.length - 1);
            // Step tracks hold the earlier key. Example: keys at 1.0 and 2.0 sampled at 1.25 give
            // f = 0.25; before the first key the clamp gives f = 0.
            float f = hi == lo || t.step ? 0f : (float) Math.clamp((time - t.times[lo])
                    / (t.times[hi] - t.times[lo]), 0.0, 1.0);
            // interval never returns the last key on its own, so at or past the final time both
            // ends are moved onto it and the last value holds.
            if (time >= t.times[t.times.length - 1]) lo = hi = t.times.length - 1;
            // out is the node's block plus the channel offset; for example node 3 rotation writes
            // floats 33 to 36.
            int a = lo * n, b = hi * n, out = t.node * 10 + t.channel;
            // Morph weights go into a separate map keyed by node, not into the pose array.
            if (t.channel == 10) {
                float[] w = new float[n];
                for (int k = 0; k < n; k++) w[k] = t.values[a + k] + (t.values[b + k] - t.values[a + k]) * f;
                weights.put(t.node, w);
            } else if (n == 4) {
                q.set(t.values[a], t.values[a + 1], t.values[a + 2], t.values[a + 3]);
                r.set(t.values[b], t.values[b + 1], t.values[b + 2], t.values[b + 3]);
                q.slerp(r, f);
                values[out] = q.x; values[out + 1] = q.y; values[out + 2] = q.z; values[out + 3] = q.w;
            } else for (int k = 0; k < n; k++) values[out + k] = t.values[a + k]
                    + (t.values[b + k] - t.values[a + k]) * f;
        }
        return new Values(values, weights);
    }

    /** Blends the pose of {@code from} into the pose of {@code model} by {@code weight}. */
    public static Sample blend(Model model, double time, Model from, double fromTime, float weight) {
        // Identical parents and joints keep every ten-float block and joint index aligned between
        // the two models.
        check(Arrays.equals(model.parents, from.parents) && Arrays.equals(model.joints, from.joints),
                "Incompatible locomotion skeletons");
        // b's pose array is a fresh copy from values, so it is overwritten in place with the
        // blend.
        Values a = values(from, fromTime), b = values(model, time);
        // w = 0 yields from's pose and w = 1 yields model's.
        float w = Math.clamp(weight, 0.0F, 1.0F);
        var q = new org.joml.Quaternionf();
        var r = new org.joml.Quaternionf();
        for (int i = 0; i < b.values.length; i += 10) {
            // Translation and scale offsets are blended linearly.
            for (int k : new int[]{0, 1, 2, 7, 8, 9})
                b.values[i + k] = a.values[i + k] + (b.values[i + k] - a.values[i + k]) * w;
            q.set(a.values[i + 3], a.values[i + 4], a.values[i + 5], a.values[i + 6]);
            r.set(b.values[i + 3], b.values[i + 4], b.values[i + 5], b.values[i + 6]);
            q.slerp(r, w);
            b.values[i + 3] = q.x; b.values[i + 4] = q.y; b.values[i + 5] = q.z; b.values[i + 6] = q.w;
        }
        // Morph weights and root motion come from model alone.
        return transforms(model, b.values, b.weights, time);
    }

    private static Sample transforms(Model model, float[] values, Map<Integer, float[]> weights, double time) {
        Matrix4f[] world = new Matrix4f[model.parents.length];
        for (int i = 0; i < world.length; i++) {
            int k = i * 10;
            Matrix4f local = new Matrix4f().translationRotateScale(values[k], values[k + 1], values[k + 2],
                    values[k + 3], values[k + 4], values[k + 5], values[k + 6], values[k + 7], values[k + 8], values[k + 9]);
            // Read-time ordering guarantees the parent's world matrix already exists; nodes with
            // parent -1 use their local matrix as world.
            world[i] = model.parents[i] < 0 ? local : new Matrix4f(world[model.parents[i]]).mul(local);
        }
        Matrix4f[] transforms = new Matrix4f[model.joints.length + world.length];
        for (int i = 0; i < model.joints.length; i++)
            transforms[i] = new Matrix4f(world[model.joints[i]]).mul(new Matrix4f().set(model.inverse, i * 16));
        // World matrices follow the joint block, matching the index range read allows for skin
        // influences.
        System.arraycopy(world, 0, transforms, model.joints.length, world.length);
        return new Sample(transforms, root(model, time), weights);
    }

    /** Rotates everything below each aim grip joint about the grip by the aiming pitch. */
    public static Sample aimGuns(Model model, Sample sample, double elevation) {
        // With no elevation or no grips, the same Sample instance is returned.
        if (Math.abs(elevation) < 1e-9 || model.aimGrips.isEmpty()) return sample;
        Matrix4f[] transforms = sample.transforms.clone();
        for (Map.Entry<Integer, Vector3f> entry : model.aimGrips.entrySet()) {
            int joint = entry.getKey();
            int node = model.joints[joint];
            // The stored grip offset is mapped through the joint's skinning matrix to get the
            // pivot point.
            Vector3f grip = sample.transforms[joint].transformPosition(new Vector3f(entry.getValue()));
            // The fixed direction (0, -sin 35°, cos 35°) is mapped through the same matrix; side
            // is its horizontal perpendicular, used as the pitch axis.
            Vector3f axis = sample.transforms[joint].transformDirection(new Vector3f(0, -(float) Math.sin(
                    Math.toRadians(35)), (float) Math.cos(Math.toRadians(35)))), side =
                    new Vector3f(-axis.z, 0, axis.x).normalize();
            // rotationAxis takes elevation as an angle in radians.
            Quaternionf q = new Quaternionf().rotationAxis((float) elevation, side);
            // Translating to the grip, rotating, then translating back makes the rotation pivot
            // about the grip.
            Matrix4f correction = new Matrix4f().translation(grip).rotate(q)
                    .translate(-grip.x, -grip.y, -grip.z);
            for (int j = 0; j < transforms.length; j++) {
                // Index j is mapped to a node (joint entries through joints, world entries by
                // subtracting the joint count), then the parent chain is walked to see whether the
                // grip node is that node or one of its ancestors.
                int descendant = j < model.joints.length ? model.joints[j] : j - model.joints.length;
                while (descendant >= 0 && descendant != node) descendant = model.parents[descendant];
                if (descendant == node) transforms[j] = new Matrix4f(correction).mul(sample.transforms[j]);
            }
        }
        // Root and morph weights are carried over from the input Sample.
        return new Sample(transforms, sample.root, sample.weights);
    }

    /**
     * Interpolates root keys linearly; with no keys the offset is zero.
     */
    public static Vector3f root(Model model, double time) {
        float[] a = model.roots;
        if (a.length == 0) return new Vector3f();
        int lo = 0, hi = a.length / 4 - 1;
        // Same bracket search as interval. Example: keys at 0, 1 and 2 with time 1.5 end with lo =
        // 1, hi = 2 and f = 0.5; past the last key f clamps to 1.
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (a[m * 4] <= time) lo = m; else hi = m;
        }
        float f = hi == lo ? 0 : (float) Math.clamp((time - a[lo * 4])
                / (a[hi * 4] - a[lo * 4]), 0.0, 1.0);
        return new Vector3f(a[lo * 4 + 1] + (a[hi * 4 + 1] - a[lo * 4 + 1]) * f,
                a[lo * 4 + 2] + (a[hi * 4 + 2] - a[lo * 4 + 2]) * f,
                a[lo * 4 + 3] + (a[hi * 4 + 3] - a[lo * 4 + 3]) * f);
    }

    /** Produces position/normal/UV buffers relative to the translating root. */
    public static List<float[]> vertices(Model model, Sample sample) {
        ArrayList<float[]> out = new ArrayList<>();
        Vector3f p = new Vector3f(), n = new Vector3f(), sum = new Vector3f(), normal = new Vector3f();
        Matrix3f[] normals = new Matrix3f[sample.transforms.length];
        for (int i = 0; i < normals.length; i++) {
            Matrix3f m = new Matrix3f(sample.transforms[i]);
            // Normals use the inverse-transpose of each matrix's 3x3 part; a near-singular matrix
            // gets an identity instead of an inversion.
            normals[i] = Math.abs(m.determinant()) < 1e-15 ? new Matrix3f() : m.invert().transpose();
        }
        for (Mesh mesh : model.meshes) {
            // Output has eight floats per vertex (position, normal, UV), half the source stride.
            float[] source = mesh.vertices, v = new float[source.length / 2];
            float[] weights = sample.weights.get(mesh.node);
            ArrayList<Integer> active = new ArrayList<>();
            if (weights != null) {
                // A weight track's width must equal this mesh's morph count or posing fails.
                check(weights.length == mesh.morphs.size(), "Morph weight count differs");
                for (int i = 0; i < weights.length; i++)
                    if (Math.abs(weights[i]) > 1e-7) active.add(i);
            }
            for (int i = 0, k = 0; i < source.length; i += 16, k += 8) {
                sum.zero();
                normal.zero();
                float x = source[i], y = source[i + 1], z = source[i + 2];
                // Morph deltas move the position only, before skinning; normals are not morphed.
                for (int morph : active) {
                    float[] delta = mesh.morphs.get(morph);
                    // Deltas are stored three per vertex, so the vertex number is multiplied by
                    // three.
                    int index = (i / 16) * 3;
                    float w = weights[morph];
                    x += delta[index] * w;
                    y += delta[index + 1] * w;
                    z += delta[index + 2] * w;
                }
                for (int j = 0; j < 4; j++) {
                    float w = source[i + 12 + j];
                    // Zero-weight influences are skipped, so their indices are never used.
                    if (w <= 0) continue;
                    // The influence index picks either a skinning or a world matrix from the
                    // Sample.
                    sample.transforms[(int) source[i + 8 + j]].transformPosition(p.set(x, y, z));
                    sum.fma(w, p);
                    normals[(int) source[i + 8 + j]].transform(n.set(source[i + 3], source[i + 4], source[i + 5]));
                    normal.fma(w, n);
                }
                // Positions are made relative to the root offset, then scaled by the model scale.
                sum.sub(sample.root).mul(model.scale);
                // A near-zero normal is left as is rather than normalized.
                if (normal.lengthSquared() > 1e-20) normal.normalize();
                v[k] = sum.x;
                v[k + 1] = sum.y;
                v[k + 2] = sum.z;
                v[k + 3] = normal.x;
                v[k + 4] = normal.y;
                v[k + 5] = normal.z;
                v[k + 6] = source[i + 6];
                v[k + 7] = source[i + 7];
            }
            out.add(v);
        }
        return List.copyOf(out);
    }

    /**
     * Returns the last key whose time is at most time, or 0 before the first key; with two or more
     * keys it never exceeds length - 2.
     */
    private static int interval(float[] t, double time) {
        int lo = 0, hi = t.length - 1;
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (t[m] <= time) lo = m; else hi = m;
        }
        return lo;
    }

    /**
     * Decodes Base64 into little-endian floats; a negative count accepts any length, otherwise
     * exactly count floats are required.
     */
    private static float[] unpack(String s, int count) {
        byte[] b = Base64.getDecoder().decode(s);
        // count * 4L is computed in long so a large count cannot overflow.
        check(b.length % 4 == 0 && b.length <= 128_000_000 && (count < 0 || b.length == count * 4L), "Truncated asset");
        float[] v = new float[b.length / 4];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(v);
        for (float f : v) check(Float.isFinite(f), "Nonfinite asset");
        return v;
    }

    private static int[] ints(JsonArray a) {
        int[] v = new int[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsInt();
        return v;
    }

    /**
     * Thrown IllegalArgumentException passes through read's catch unchanged.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    private RedWolfAssets() {}
}
