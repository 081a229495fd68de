/*
 * Loads the Pianist's rigid, bone-bound mesh and its two animation clips during resource reload,
 * then draws it each frame. prepare reads the scene and animation JSON, checks them strictly and
 * packs each bone's faces into flat vertex arrays plus rim shells. apply then builds the render
 * types and publishes everything as one Snapshot through a volatile field. Callers fetch
 * snapshot(), which is null until the first reload finishes, and pass it to submit with two
 * clocks. These are the performance time and the accent time, which sample blends per bone before
 * the mesh and the optional rim layers are queued.
 */
package dev.carmen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.vfx.PianistRimMesh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client import of the rigid Pianist model and its animation clips. */
final class PianistModel extends SimplePreparableReloadListener<PianistModel.Data> {
    /**
     * The scene resource also serves as the reload listener's identifier in register.
     */
    static final Identifier SCENE = Identifier.parse("carmen:pianist/pianist.scene.json");
    static final Identifier ANIMATION = Identifier.parse("carmen:pianist/pianist.animation.json");
    static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/pianist/pianist.png");
    /**
     * Only checked for presence in prepare; apply binds it as the texture of each rim layer.
     */
    private static final Identifier RIM_TEXTURE = Identifier.parse("carmen:textures/pianist/effects/white.png");

    /**
     * Floats per packed vertex in Mesh.vertices: position x, y, z, texture u, v, then normal x, y,
     * z.
     */
    private static final int STRIDE = 8;
    /**
     * Length of the crossfade into and out of the accent clip; see sample.
     */
    private static final double BLEND_SECONDS = 0.15;
    /**
     * Culling is off, so both sides of every face draw; Sampler1 takes the overlay that submit
     * feeds through setOverlay.
     */
    private static final RenderPipeline SOLID = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/pianist")).withShaderDefine("PER_FACE_LIGHTING").withSampler("Sampler1").withCull(false).build();
    /**
     * Emissive, translucently blended shells that test depth but never write it, so the three
     * stacked rim layers blend over the body and over each other instead of hiding one another.
     */
    private static final RenderPipeline RIM = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/pianist_accent_rim"))
            .withShaderDefine("NO_OVERLAY").withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Written only by apply and read by snapshot; volatile, so a render thread sees a whole
     * Snapshot and never new data paired with old render types.
     */
    private static volatile Snapshot current;

    record Bone(String name, Vector3f pivot) {}
    /**
     * vertices uses the STRIDE layout, four vertices per face; rimVertices uses
     * PianistRimMesh.STRIDE, with position at offsets 0 to 2 and normal at 3 to 5. An empty bone
     * name means the faces are drawn in their rest pose.
     */
    record Mesh(String bone, float[] vertices, float[] rimVertices) {}
    /**
     * The translation is added to the bone pivot when posing; prepare stores the rotation
     * normalized.
     */
    record Key(double time, Vector3f translation, Quaternionf rotation) {}
    record Clip(double duration, boolean loop, Map<String, java.util.List<Key>> tracks) {}
    record Data(java.util.List<Mesh> meshes, Map<String, Bone> bones, Map<String, Clip> clips) {}
    record Snapshot(Data data, RenderType material, java.util.List<RenderType> rimMaterials) {}
    private record Transform(Vector3f translation, Quaternionf rotation) {}

    /**
     * Hooks the loader into client resource reloads and registers both pipelines, so the render
     * types built in apply can use them.
     */
    static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(SCENE, new PianistModel()));
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(RIM);
        });
    }

    /**
     * Returns null before the first successful reload, so callers must check it.
     */
    static Snapshot snapshot() { return current; }

    /**
     * performanceTime is not wrapped here: times past the last key hold the final pose. A negative
     * accentTime, or one of 1.75 or more, leaves only the performance clip in effect.
     */
    static void submit(
            Snapshot snapshot, double performanceTime, double accentTime, PoseStack pose, SubmitNodeCollector collector,
            int light, int overlay, boolean flashWhite, float flashStrength) {
        Data data = snapshot.data();
        for (Mesh mesh : data.meshes()) {
            pose.pushPose();
            // Elements bound to no bone share the empty-name mesh and keep their rest pose.
            if (!mesh.bone().isEmpty()) {
                Bone bone = data.bones().get(mesh.bone());
                Transform transform = sample(data, bone.name(), performanceTime, accentTime);
                Vector3f pivot = bone.pivot();
                // Moving to pivot plus translation, rotating, then moving back by the pivot turns
                // the bone about its pivot and offsets it. Dropping the last translate would shift
                // the whole mesh by the pivot.
                pose.translate(pivot.x + transform.translation().x, pivot.y + transform.translation().y, pivot.z + transform.translation().z);
                pose.mulPose(transform.rotation());
                pose.translate(-pivot.x, -pivot.y, -pivot.z);
            }
            // Each stored vertex is emitted as-is; the packed arrays already repeat a triangle's
            // last corner, so every face fills one quad.
            collector.submitCustomGeometry(pose, snapshot.material(), (matrix, buffer) -> {
                float[] vertices = mesh.vertices();
                for (int i = 0; i < vertices.length; i += STRIDE) {
                    buffer.addVertex(matrix.pose(), vertices[i], vertices[i + 1], vertices[i + 2])
                            .setColor(0xFFFFFFFF).setUv(vertices[i + 3], vertices[i + 4])
                            .setOverlay(overlay).setLight(light)
                            .setNormal(matrix, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                }
            });
            // Rims are queued inside the same push and pop, so they follow the bone transform just
            // applied.
            if (flashStrength > 0.0F) submitRim(snapshot, mesh, pose, collector, flashWhite, flashStrength);
            pose.popPose();
        }
    }

    private static void submitRim(Snapshot snapshot, Mesh mesh, PoseStack pose, SubmitNodeCollector collector,
            boolean white, float strength) {
        // Three shells are pushed out along the vertex normals, from the outermost and faintest
        // (offset 0.060, alpha 25 times strength) to the innermost and strongest (0.015, alpha 210
        // times strength). At strength 0.5 the alphas round to 13, 38 and 105; at 0.01 the outer
        // one rounds to 0 and is skipped.
        for (int layer = 0; layer < 3; layer++) {
            float offset = layer == 0 ? 0.060F : layer == 1 ? 0.035F : 0.015F;
            int alpha = Math.round(strength * (layer == 0 ? 25 : layer == 1 ? 75 : 210));
            if (alpha == 0) continue;
            // Without white, the two outer shells are light grey and the innermost is near-black.
            int rgb = white ? 0xFFFFFF : layer == 2 ? 0x101014 : 0xC7C7D0;
            int color = (alpha << 24) | rgb;
            // Orders 2, 3 and 4 queue the shells outermost first, each with its own render type.
            collector.order(2 + layer).submitCustomGeometry(pose, snapshot.rimMaterials().get(layer), (matrix, buffer) -> {
                float[] v = mesh.rimVertices();
                for (int i = 0; i < v.length; i += PianistRimMesh.STRIDE) {
                    float nx = v[i + 3], ny = v[i + 4], nz = v[i + 5];
                    // Full-bright light and no overlay keep the rim colour independent of world
                    // light and overlay.
                    buffer.addVertex(matrix.pose(), v[i] + nx * offset, v[i + 1] + ny * offset, v[i + 2] + nz * offset)
                            .setColor(color).setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                            .setNormal(matrix, nx, ny, nz);
                }
            });
        }
    }

    /**
     * Accent timeline: from 0 to 0.15 it fades from performance to accent, from 0.15 to 1.60 the
     * accent plays alone, and from 1.60 to 1.75 it fades back while the accent holds its 1.60
     * pose. For example, accentTime 0.075 gives fraction 0.5, and 1.675 gives (1.675 − 1.60) /
     * 0.15 = 0.5 back toward performance.
     */
    private static Transform sample(Data data, String bone, double performanceTime, double accentTime) {
        Transform performance = sample(data.clips().get("performance").tracks().get(bone), performanceTime);
        if (accentTime < 0.0 || accentTime >= 1.75) return performance;
        Transform accent = sample(data.clips().get("accent").tracks().get(bone), Math.min(accentTime, 1.60));
        if (accentTime < BLEND_SECONDS) return blend(performance, accent, accentTime / BLEND_SECONDS);
        if (accentTime > 1.60) return blend(accent, performance, (accentTime - 1.60) / BLEND_SECONDS);
        return accent;
    }

    /**
     * Missing or empty tracks give the identity transform; times outside the key range clamp to
     * the first or last key.
     */
    private static Transform sample(List<Key> keys, double time) {
        if (keys == null || keys.isEmpty()) return new Transform(new Vector3f(), new Quaternionf());
        if (time <= keys.getFirst().time()) return transform(keys.getFirst());
        if (time >= keys.getLast().time()) return transform(keys.getLast());
        // The binary search keeps keys[lower].time <= time < keys[upper].time until the two are
        // adjacent. With keys at 0, 1 and 2 and time 1.5, it ends at lower 1 and upper 2 and
        // blends halfway.
        int lower = 0, upper = keys.size() - 1;
        while (upper - lower > 1) {
            int middle = (lower + upper) >>> 1;
            if (keys.get(middle).time() <= time) lower = middle; else upper = middle;
        }
        Key a = keys.get(lower), b = keys.get(upper);
        return blend(transform(a), transform(b), (time - a.time()) / (b.time() - a.time()));
    }

    /**
     * Copies the key's vector and quaternion, so later arithmetic on the Transform leaves the
     * stored Key untouched.
     */
    private static Transform transform(Key key) {
        return new Transform(new Vector3f(key.translation()), new Quaternionf(key.rotation()));
    }

    /**
     * Clamping to 0 to 1 makes fractions past a window's ends give an endpoint; translation is
     * lerped and rotation slerped.
     */
    private static Transform blend(Transform a, Transform b, double fraction) {
        float t = (float) Math.clamp(fraction, 0.0, 1.0);
        return new Transform(new Vector3f(a.translation()).lerp(b.translation(), t),
                new Quaternionf(a.rotation()).slerp(b.rotation(), t));
    }

    /**
     * Any malformed input throws, which fails this reload instead of publishing a partial model.
     * Missing textures also fail here through getResourceOrThrow, although they are only bound
     * later in apply.
     */
    @Override
    protected Data prepare(ResourceManager manager, ProfilerFiller profiler) {
        try (var modelReader = manager.openAsReader(SCENE);
                var animationReader = manager.openAsReader(ANIMATION)) {
            manager.getResourceOrThrow(TEXTURE);
            manager.getResourceOrThrow(RIM_TEXTURE);
            JsonObject scene = JsonParser.parseReader(modelReader).getAsJsonObject();
            JsonObject animation = JsonParser.parseReader(animationReader).getAsJsonObject();
            // Both files must declare block units, because positions and pivots are used directly
            // as model coordinates.
            if (!"minecraft_blocks".equals(scene.get("units").getAsString())
                    || !"minecraft_blocks".equals(animation.get("units").getAsString())) throw new IllegalArgumentException("Pianist resources must use Minecraft block coordinates");
            LinkedHashMap<String, Bone> bones = new LinkedHashMap<>();
            HashMap<String, String> bindings = new HashMap<>();
            // Each bone lists the scene elements it owns; bone names must be unique, and an
            // element may belong to one bone at most.
            for (JsonElement element : animation.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                if (bones.put(name, new Bone(name, vector(bone.getAsJsonArray("pivot")))) != null) throw new IllegalArgumentException("Duplicate Pianist bone: " + name);
                for (JsonElement child : bone.getAsJsonArray("elements")) {
                    if (bindings.put(child.getAsString(), name) != null) throw new IllegalArgumentException("Multiply bound Pianist element: " + child);
                }
            }

            // Per-bone vertex lists in first-seen order, with unbound elements under the empty
            // key; rimGroups gets exactly the same keys as groups.
            LinkedHashMap<String, ArrayList<Float>> groups = new LinkedHashMap<>();
            LinkedHashMap<String, ArrayList<Float>> rimGroups = new LinkedHashMap<>();
            HashSet<String> seen = new HashSet<>();
            for (JsonElement value : scene.getAsJsonArray("elements")) {
                JsonObject element = value.getAsJsonObject();
                String name = element.get("name").getAsString();
                if (!seen.add(name)) throw new IllegalArgumentException("Duplicate Pianist element: " + name);
                ArrayList<Vector3f> vertices = new ArrayList<>();
                for (JsonElement vertex : element.getAsJsonArray("vertices")) vertices.add(vector(vertex.getAsJsonArray()));
                JsonArray faces = element.getAsJsonArray("faces");
                JsonArray uvs = element.getAsJsonArray("uvs");
                if (faces.size() != uvs.size()) throw new IllegalArgumentException("Missing Pianist UVs: " + name);
                // A negative sum means the element's faces wind inward, so every face normal is
                // flipped below.
                double volume = signedVolume(vertices, faces);
                String binding = bindings.getOrDefault(name, "");
                ArrayList<Float> group = groups.computeIfAbsent(binding, ignored -> new ArrayList<>());
                ArrayList<Float> rimGroup = rimGroups.computeIfAbsent(binding, ignored -> new ArrayList<>());
                // The rim shell is built from every face, including the near-zero-area ones that
                // the solid mesh skips below.
                double[][] rimPoints = vertices.stream().map(p -> new double[] {p.x, p.y, p.z}).toArray(double[][]::new);
                int[][] rimFaces = new int[faces.size()][];
                for (int i = 0; i < faces.size(); i++) {
                    JsonArray face = faces.get(i).getAsJsonArray();
                    rimFaces[i] = new int[face.size()];
                    for (int v = 0; v < face.size(); v++) rimFaces[i][v] = face.get(v).getAsInt();
                }
                for (float rimVertex : PianistRimMesh.build(rimPoints, rimFaces)) rimGroup.add(rimVertex);

                for (int i = 0; i < faces.size(); i++) {
                    JsonArray face = faces.get(i).getAsJsonArray();
                    JsonArray uv = uvs.get(i).getAsJsonArray();
                    // Faces must have 3 or 4 corners, with one UV per corner.
                    if (face.size() < 3 || face.size() > 4 || face.size() != uv.size()) throw new IllegalArgumentException("Pianist mesh needs triangle or quad faces: " + name);
                    Vector3f a = vertices.get(face.get(0).getAsInt());
                    Vector3f b = vertices.get(face.get(1).getAsInt());
                    Vector3f c = vertices.get(face.get(2).getAsInt());
                    // The normal comes from the first three corners only, so a quad is treated as
                    // planar; faces with near-zero area are skipped entirely.
                    Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
                    if (normal.lengthSquared() < 1.0e-12F) continue;
                    normal.normalize();
                    if (volume < 0.0) normal.negate();
                    // Triangles repeat their last corner to fill a quad.
                    for (int corner = 0; corner < 4; corner++) {
                        // For a triangle the corners used are 0, 1, 2, 2.
                        int sourceCorner = Math.min(corner, face.size() - 1);
                        Vector3f p = vertices.get(face.get(sourceCorner).getAsInt());
                        JsonArray imageCorner = uv.get(sourceCorner).getAsJsonArray();
                        group.add(p.x); group.add(p.y); group.add(p.z);
                        group.add(number(imageCorner, 0)); group.add(number(imageCorner, 1));
                        group.add(normal.x); group.add(normal.y); group.add(normal.z);
                    }
                }
            }
            // Every element named by a bone must exist in the scene.
            if (!seen.containsAll(bindings.keySet())) throw new IllegalArgumentException("Unknown Pianist bone element");
            ArrayList<Mesh> meshes = new ArrayList<>();
            // One Mesh per bone group; the lookup in rimGroups cannot miss, because both maps get
            // the same keys.
            groups.forEach((bone, values) -> {
                float[] data = new float[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i);
                ArrayList<Float> rimValues = rimGroups.get(bone);
                float[] rimData = new float[rimValues.size()];
                for (int i = 0; i < rimData.length; i++) rimData[i] = rimValues.get(i);
                meshes.add(new Mesh(bone, data, rimData));
            });
            if (meshes.isEmpty()) throw new IllegalArgumentException("Empty Pianist model");
            return new Data(List.copyOf(meshes), Map.copyOf(bones), clips(animation, bones));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load the Pianist model and animation", error);
        }
    }

    /**
     * Every clip must give each known bone a track whose key times rise strictly from exactly 0 to
     * exactly the clip duration.
     */
    private static Map<String, Clip> clips(JsonObject animation, Map<String, Bone> bones) {
        HashMap<String, Clip> result = new HashMap<>();
        for (JsonElement value : animation.getAsJsonArray("clips")) {
            JsonObject clip = value.getAsJsonObject();
            String id = clip.get("id").getAsString();
            double duration = clip.get("duration").getAsDouble();
            if (!Double.isFinite(duration) || duration <= 0.0) throw new IllegalArgumentException("Invalid Pianist clip duration");
            HashMap<String, java.util.List<Key>> tracks = new HashMap<>();
            for (Map.Entry<String, JsonElement> track : clip.getAsJsonObject("tracks").entrySet()) {
                if (!bones.containsKey(track.getKey())) throw new IllegalArgumentException("Unknown Pianist animation bone");
                ArrayList<Key> keys = new ArrayList<>();
                // Starting at -1 lets the first key sit at time 0, while any repeated or
                // decreasing time is rejected.
                double previous = -1.0;
                for (JsonElement element : track.getValue().getAsJsonArray()) {
                    JsonObject key = element.getAsJsonObject();
                    double time = key.get("time").getAsDouble();
                    if (!Double.isFinite(time) || time <= previous || time < 0.0 || time > duration) throw new IllegalArgumentException("Invalid Pianist animation time");
                    previous = time;
                    JsonArray quaternion = key.getAsJsonArray("rotation");
                    if (quaternion.size() != 4) throw new IllegalArgumentException("Invalid Pianist quaternion");
                    Quaternionf rotation = new Quaternionf(number(quaternion, 0), number(quaternion, 1),
                            number(quaternion, 2), number(quaternion, 3));
                    // Only rotations within 1e-4 of unit squared length are accepted, and they are
                    // then normalized.
                    if (Math.abs(rotation.lengthSquared() - 1.0F) > 1.0e-4) throw new IllegalArgumentException("Pianist quaternion must have unit length");
                    keys.add(new Key(time, vector(key.getAsJsonArray("translation")), rotation.normalize()));
                }
                if (keys.isEmpty() || keys.getFirst().time() != 0.0 || keys.getLast().time() != duration) throw new IllegalArgumentException("Incomplete Pianist animation track");
                tracks.put(track.getKey(), List.copyOf(keys));
            }
            if (!tracks.keySet().equals(bones.keySet())) throw new IllegalArgumentException("Missing Pianist animation bones");
            if (result.put(id, new Clip(duration, clip.get("loop").getAsBoolean(), Map.copyOf(tracks))) != null) throw new IllegalArgumentException("Duplicate Pianist animation: " + id);
        }
        // The durations are pinned to the entity clocks: performance is 6.40 and looping, accent
        // is 1.60 and not looping. The 1.60 clamp in sample relies on this.
        Clip normal = result.get("performance"), accent = result.get("accent");
        if (normal == null || accent == null || normal.duration() != 6.40 || accent.duration() != 1.60
                || !normal.loop() || accent.loop()) throw new IllegalArgumentException("Pianist performance/accent timing does not match entity clocks");
        return Map.copyOf(result);
    }

    /**
     * Adds a·(b×c) for each fan triangle of every face, which is six times the signed volume the
     * element encloses; only its sign is used.
     */
    private static double signedVolume(List<Vector3f> vertices, JsonArray faces) {
        double volume = 0.0;
        for (JsonElement element : faces) {
            JsonArray face = element.getAsJsonArray();
            if (face.size() < 3) throw new IllegalArgumentException("Invalid Pianist face");
            Vector3f a = vertices.get(face.get(0).getAsInt());
            for (int i = 1; i < face.size() - 1; i++) {
                Vector3f b = vertices.get(face.get(i).getAsInt());
                Vector3f c = vertices.get(face.get(i + 1).getAsInt());
                volume += a.dot(new Vector3f(b).cross(c));
            }
        }
        return volume;
    }

    private static Vector3f vector(JsonArray array) {
        if (array.size() != 3) throw new IllegalArgumentException("Invalid Pianist vector");
        return new Vector3f(number(array, 0), number(array, 1), number(array, 2));
    }

    /**
     * Rejects NaN and infinities, including values too large for a float, such as 1e39, which
     * become infinite on conversion.
     */
    private static float number(JsonArray array, int index) {
        float number = array.get(index).getAsFloat();
        if (!Float.isFinite(number)) throw new IllegalArgumentException("Nonfinite Pianist coordinate");
        return number;
    }

    /**
     * Builds the render types and swaps in the new snapshot with a single write, after prepare has
     * finished.
     */
    @Override
    protected void apply(Data data, ResourceManager manager, ProfilerFiller profiler) {
        RenderType material = RenderType.create("carmen_pianist", RenderSetup.builder(SOLID)
                .withTexture("Sampler0", TEXTURE).useLightmap().useOverlay().createRenderSetup());
        ArrayList<RenderType> rims = new ArrayList<>();
        // One render type per rim layer, matched by index in submitRim; sortOnUpload orders the
        // translucent quads before drawing.
        for (int layer = 0; layer < 3; layer++) {
            rims.add(RenderType.create("carmen_pianist_accent_rim_" + layer, RenderSetup.builder(RIM)
                    .withTexture("Sampler0", RIM_TEXTURE).sortOnUpload().createRenderSetup()));
        }
        current = new Snapshot(data, material, List.copyOf(rims));
    }
}
