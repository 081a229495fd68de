/*
 * Loads two skeletal actors from scene and animation JSON, checks them, and draws them as custom
 * geometry with per-bone transforms. The reload thread runs prepare, which calls readActor to
 * build immutable Data (meshes, joint wedges, bones, hold pose, clips and an optional trail).
 * apply then pairs that Data with a fresh RenderType in a Snapshot and publishes it to a volatile
 * static field for its actor. Render code calls snapshot(boolean), sample() to get one Transform
 * per bone at a time, and submit or submitLibrarian to emit the meshes and deformed wedges.
 * register must run on the event bus first; until the first reload applies, snapshot(boolean)
 * returns null.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.boss.FieryInvitationActorAssets;
import dev.carmen.core.model.JointSurface;
import dev.carmen.core.model.YesodCoatMotion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Loads the Fiery invitation actors' skeletal scenes and animations. */
final class FieryInvitationActorModel
        extends SimplePreparableReloadListener<FieryInvitationActorModel.Data> {
    /**
     * The scene identifiers also serve as the reload listener ids in register, and readActor
     * compares against YESOD_SCENE to decide which elements can be coat geometry.
     */
    static final Identifier YESOD_SCENE = Identifier.parse(
            "carmen:fiery_invitation/actors/yesod.scene.json");
    static final Identifier YESOD_ANIMATION = Identifier.parse(
            "carmen:fiery_invitation/actors/yesod.animation.json");
    static final Identifier YESOD_TEXTURE = Identifier.parse(
            "carmen:textures/entity/fiery_invitation/yesod.png");
    static final Identifier LIBRARIAN_SCENE = Identifier.parse(
            "carmen:fiery_invitation/actors/librarian.scene.json");
    static final Identifier LIBRARIAN_ANIMATION = Identifier.parse(
            "carmen:fiery_invitation/actors/librarian.animation.json");
    static final Identifier LIBRARIAN_TEXTURE = Identifier.parse(
            "carmen:textures/entity/fiery_invitation/librarian.png");
    /**
     * Shared by both actors' render types built in snapshot(Data, ...). Face culling is off, so
     * faces draw whichever way they are wound.
     */
    private static final RenderPipeline SOLID = RenderPipeline.builder(
            RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/fiery_invitation_actor"))
            .withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1").withCull(false).build();
    /**
     * Written only by apply and read by render code through snapshot(boolean); volatile so a
     * reader sees either the old or the new Snapshot, never a half-built one.
     */
    private static volatile Snapshot yesodModel;
    private static volatile Snapshot librarianModel;
    /**
     * Chooses which actor's assets prepare reads and which static field apply writes.
     */
    private final boolean librarian;

    /**
     * parent is an index into the same bone list, or -1 for a root; readActor only accepts bones
     * whose parent was declared earlier, so parent is always below the bone's own index.
     */
    record Bone(String name, int parent, Vector3f pivot) {
    }

    record Transform(Vector3f translation, Quaternionf rotation) {
    }

    /**
     * Key that groups geometry into one Mesh: elements with equal bone, hinge lower bone, xMid and
     * coat flag are merged. lower is -1 when the element has no hinge bias.
     */
    record Binding(int bone, int lower, float xMid, boolean coat) {
    }

    /**
     * vertices holds 8 floats per vertex (x, y, z, u, v, nx, ny, nz) and four vertices per face; a
     * triangle repeats its last corner.
     */
    record Mesh(Binding binding, float[] vertices) {
        int bone() {
            return binding.bone();
        }
    }

    /**
     * Joint-filling geometry for one side (-1 or +1) of the hinge between a parent bone and its
     * child. It uses the same 8-float layout and is reshaped each frame by
     * JointSurface.deformWedge.
     */
    record Wedge(int upper, int lower, float side, float xMid, float[] vertices) {
    }

    record Frame(double time, List<Transform> pose) {
    }

    /**
     * readActor only builds a Clip whose frame times rise strictly from exactly 0 to exactly
     * duration, with at least two frames.
     */
    record Clip(double duration, List<Frame> frames, boolean nlerp) {
    }

    /**
     * hold is the pose used when no clip applies; trail is null for the librarian.
     */
    record Data(List<Mesh> meshes, List<Wedge> wedges, List<Bone> bones,
                List<Transform> hold, Map<String, Clip> clips, TrailProfile trail) {
    }

    record Snapshot(Data data, RenderType material) {
    }

    private FieryInvitationActorModel(boolean librarian) {
        this.librarian = librarian;
    }

    static Snapshot snapshot(boolean librarian) {
        return librarian ? librarianModel : yesodModel;
    }

    static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> {
            event.addListener(YESOD_SCENE, new FieryInvitationActorModel(false));
            event.addListener(LIBRARIAN_SCENE, new FieryInvitationActorModel(true));
        });
        bus.addListener((RegisterRenderPipelinesEvent event)
                -> event.registerPipeline(SOLID));
    }

    /**
     * Returns the hold pose when the animation name has no clip, so a misspelled name freezes the
     * actor rather than failing.
     */
    static List<Transform> sample(Snapshot snapshot, String animation, double seconds) {
        Data data = snapshot.data();
        return sample(data.clips().get(animation), seconds, data.hold());
    }

    static void submit(Snapshot snapshot, List<Transform> transforms, PoseStack pose,
                       SubmitNodeCollector collector, int light, int overlay) {
        submitActor(snapshot, transforms, false, 0.0F, 0.0F, 0.0F, pose, collector, light, overlay);
    }

    static void submit(Snapshot snapshot, List<Transform> transforms, float coatPosition,
                       float coatSpeed,
                       PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        submitActor(snapshot, transforms, false, 0.0F, coatPosition, coatSpeed, pose, collector,
                light, overlay);
    }

    static void submitLibrarian(Snapshot snapshot, List<Transform> transforms, float pitch,
                                PoseStack pose, SubmitNodeCollector collector, int light,
                                int overlay) {
        submitActor(snapshot, transforms, true, pitch, 0.0F, 0.0F, pose, collector, light, overlay);
    }

    /**
     * Each mesh is drawn inside its own push/pop, so one mesh's bone chain never leaks into the
     * next. Wedges are drawn afterwards from model-space bone matrices computed once per call.
     */
    private static void submitActor(Snapshot snapshot, List<Transform> transforms, boolean librarian,
            float pitch, float coatPosition, float coatSpeed, PoseStack pose,
            SubmitNodeCollector collector, int light, int overlay) {
        Data data = snapshot.data();
        for (Mesh mesh : data.meshes()) {
            pose.pushPose();
            // Aim pitch is applied before the bone chain, so it rotates the whole posed bone about
            // the aim pivot in model space.
            aimPitch(data, mesh.bone(), librarian, pitch, pose);
            applyBone(data.bones(), transforms, mesh.bone(), pose);
            Binding binding = mesh.binding();
            // 0.002 pixel hinge bias in block units, applied while the lower bone is bent outward.
            float meshBias = binding.lower() >= 0
                    && JointSurface.outerSign(transforms.get(binding.lower()).rotation()) != 0.0F
                    ? 0.000125F : 0.0F;
            // Only Yesod elements can have coat set, because readActor sets it only for
            // YESOD_SCENE. The extra rotation turns the bone-posed geometry about the point (0,
            // WAIST, 0).
            if (binding.coat()) {
                pose.rotateAround(
                        YesodCoatMotion.rotation(coatPosition, coatSpeed), 0.0F, YesodCoatMotion.WAIST, 0.0F);
            }
            collector.submitCustomGeometry(pose, snapshot.material(), (matrix, buffer) -> {
                float[] meshVertices = mesh.vertices();
                // Stride of 8 matches the vertex layout built in readActor.
                for (int i = 0; i < meshVertices.length; i += 8) {
                    // x is pushed away from xMid by the bias. For example, with x 0.3, xMid 0.25
                    // and bias 0.000125, x becomes 0.300125. A vertex exactly on xMid stays put,
                    // and all vertices stay put when the bias is zero.
                    buffer.addVertex(matrix.pose(),
                                    meshVertices[i] + Math.signum(meshVertices[i] - binding.xMid())
                                            * meshBias,
                                    meshVertices[i + 1], meshVertices[i + 2])
                            .setColor(0xFFFFFFFF).setUv(meshVertices[i + 3], meshVertices[i + 4])
                            .setOverlay(overlay).setLight(light).setNormal(matrix, meshVertices[i + 5],
                                    meshVertices[i + 6], meshVertices[i + 7]);
                }
            });
            pose.popPose();
        }
        // Skips building the bone matrices when the scene declares no joint surfaces.
        if (data.wedges().isEmpty()) {
            return;
        }
        // Holds the cumulative model-space matrix of each bone, using the same pivot composition
        // as applyBone. Bones are processed in list order, so a parent's matrix always exists
        // before its child reads it.
        ArrayList<Matrix4f> matrices = new ArrayList<>(data.bones().size());
        for (int i = 0; i < data.bones().size(); i++) {
            Bone bone = data.bones().get(i);
            Transform channel = transforms.get(i);
            Vector3f pivot = bone.pivot();
            // The parent's matrix is copied because JOML translate and rotate change the matrix in
            // place.
            Matrix4f matrix = bone.parent() < 0 ? new Matrix4f()
                    : new Matrix4f(matrices.get(bone.parent()));
            matrices.add(matrix.translate(new Vector3f(pivot).add(channel.translation()))
                    .rotate(channel.rotation()).translate(-pivot.x, -pivot.y, -pivot.z));
        }
        for (Wedge wedge : data.wedges()) {
            float[] vertices = JointSurface.deformWedge(wedge.vertices(), wedge.side(),
                    wedge.xMid(), transforms.get(wedge.lower()).rotation(),
                    matrices.get(wedge.upper()), matrices.get(wedge.lower()));
            // An empty array from deformWedge means nothing is drawn for this wedge at this pose.
            if (vertices.length == 0) {
                continue;
            }
            // The bone transforms are already built into the deformed vertices through the
            // matrices, so only the upper bone's aim pitch is applied to the pose.
            pose.pushPose();
            aimPitch(data, wedge.upper(), librarian, pitch, pose);
            collector.submitCustomGeometry(pose, snapshot.material(), (matrix, buffer) -> {
                for (int i = 0; i < vertices.length; i += 8) {
                    buffer.addVertex(matrix.pose(), vertices[i], vertices[i + 1],
                                    vertices[i + 2]).setColor(0xFFFFFFFF)
                            .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay)
                            .setLight(light).setNormal(matrix, vertices[i + 5],
                                    vertices[i + 6], vertices[i + 7]);
                }
            });
            pose.popPose();
        }
    }

    /** Rotates librarian bones that receive aim pitch about the aim pivot. */
    private static void aimPitch(Data data, int bone, boolean librarian, float pitch,
                                 PoseStack pose) {
        // The translate, rotate and translate-back sequence turns the geometry about a horizontal
        // X axis at height AIM_PIVOT_Y, by pitch degrees.
        if (librarian && FieryInvitationActorAssets.receivesAimPitch(data.bones().get(bone).name())) {
            pose.translate(0.0, FieryInvitationActorAssets.AIM_PIVOT_Y, 0.0);
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.translate(0.0, -FieryInvitationActorAssets.AIM_PIVOT_Y, 0.0);
        }
    }

    /** Applies a bone's parent chain, then its own translation and rotation about its pivot. */
    static void applyBone(List<Bone> bones, List<Transform> transforms, int index, PoseStack pose) {
        // Recursing to the parent first multiplies the root's transform on first, so the child's
        // transform acts inside its parent's space. The pivot point itself ends up at pivot plus
        // translation: a pivot of (0, 1.5, 0) with translation (0, 0.1, 0) lands at (0, 1.6, 0).
        Bone bone = bones.get(index);
        if (bone.parent() >= 0) {
            applyBone(bones, transforms, bone.parent(), pose);
        }
        Transform transform = transforms.get(index);
        Vector3f pivot = bone.pivot();
        pose.translate(pivot.x + transform.translation().x,
                pivot.y + transform.translation().y, pivot.z + transform.translation().z);
        pose.mulPose(transform.rotation());
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private static List<Transform> sample(Clip clip, double seconds, List<Transform> hold) {
        // A missing clip, NaN or infinite time falls back to the hold pose.
        if (clip == null || !Double.isFinite(seconds)) {
            return hold;
        }
        List<Frame> frames = clip.frames();
        // Times outside the clip clamp to the first or last frame, so a finished clip holds its
        // last pose.
        if (seconds <= 0.0) {
            return frames.getFirst().pose();
        }
        if (seconds >= clip.duration()) {
            return frames.getLast().pose();
        }
        int lower = 0;
        int upper = frames.size() - 1;
        // Binary search keeps frames[lower].time <= seconds < frames[upper].time. For frames at 0,
        // 0.5 and 1.0 and seconds 0.75, middle 1 moves lower to 1, and the search stops with t =
        // (0.75 - 0.5) / (1.0 - 0.5) = 0.5.
        while (upper - lower > 1) {
            int middle = (lower + upper) >>> 1;
            if (frames.get(middle).time() <= seconds) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        Frame a = frames.get(lower);
        Frame b = frames.get(upper);
        // The divisor is never zero, because clips() requires strictly increasing frame times.
        float t = (float) ((seconds - a.time()) / (b.time() - a.time()));
        return blend(a.pose(), b.pose(), t, clip.nlerp());
    }

    /**
     * Public blending always uses slerp, whatever the clip's setting.
     */
    static List<Transform> blend(List<Transform> a, List<Transform> b, float fraction) {
        return blend(a, b, fraction, false);
    }

    /**
     * Walks a's entries, so b must have at least as many. fraction is clamped to 0..1. Rotations
     * and translations are copied before blending, so the source poses stay unchanged. nlerp
     * normalizes a straight blend, while slerp turns at constant angular speed.
     */
    private static List<Transform> blend(List<Transform> a, List<Transform> b, float fraction,
                                         boolean nlerp) {
        float t = Math.clamp(fraction, 0.0F, 1.0F);
        ArrayList<Transform> result = new ArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            Transform from = a.get(i);
            Transform to = b.get(i);
            Quaternionf rotation = new Quaternionf(from.rotation());
            if (nlerp) {
                rotation.nlerp(to.rotation(), t);
            } else {
                rotation.slerp(to.rotation(), t);
            }
            result.add(new Transform(
                    new Vector3f(from.translation()).lerp(to.translation(), t), rotation));
        }
        return List.copyOf(result);
    }

    @Override
    protected Data prepare(ResourceManager manager, ProfilerFiller profiler) {
        // The required clip names are checked in clips(); only Yesod loads a Regret trail profile.
        return readActor(manager, librarian ? LIBRARIAN_SCENE : YESOD_SCENE,
                librarian ? LIBRARIAN_ANIMATION : YESOD_ANIMATION,
                librarian ? LIBRARIAN_TEXTURE : YESOD_TEXTURE,
                librarian ? Set.of("black_fire", "white_fire") :
                        Set.of("slam", "rise", "charge", "charged_slam", "wheels_sweep",
                                "wheels_slam", "stagger"),
                librarian ? null : Identifier.parse(
                        "carmen:fiery_invitation/actors/yesod_regret_trail.json"));
    }

    /**
     * Validates in order: texture presence, units, matching skeletons, bone hierarchy, mesh
     * elements, clips, trail and joint surfaces. Any IllegalArgumentException is rethrown with
     * both resource ids in front of the message.
     */
    static Data readActor(ResourceManager manager, Identifier sceneId,
                          Identifier animationId, Identifier textureId,
                          Set<String> requiredClips, Identifier trailId) {
        try (var reader = manager.openAsReader(sceneId);
             var motionReader = manager.openAsReader(animationId)) {
            manager.getResourceOrThrow(textureId);
            var scene = JsonParser.parseReader(reader).getAsJsonObject();
            var animation = JsonParser.parseReader(motionReader).getAsJsonObject();
            // Both files must declare block units; the renderer uses their coordinates as-is,
            // without scaling.
            if (!"minecraft_blocks".equals(scene.get("units").getAsString())
                    || !"minecraft_blocks".equals(animation.get("units").getAsString())) {
                throw new IllegalArgumentException("Fiery invitation actor must use block coordinates");
            }
            // The two bone arrays must be JSON-equal, so bone indices from the scene stay valid
            // for the animation poses.
            if (!scene.getAsJsonArray("bones").equals(animation.getAsJsonArray("bones"))) {
                throw new IllegalArgumentException("Fiery actor mesh and animation skeletons differ");
            }
            ArrayList<Bone> bones = new ArrayList<>();
            LinkedHashMap<String, Integer> boneIndices = new LinkedHashMap<>();
            for (var value : scene.getAsJsonArray("bones")) {
                var bone = value.getAsJsonObject();
                String name = bone.get("name").getAsString();
                var parentValue = bone.get("parent");
                // A null parent marks a root (-1). A parent name not declared earlier maps to -2
                // and is rejected, which forces parents before children and rules out cycles.
                // putIfAbsent rejects duplicate bone names.
                int parent = parentValue.isJsonNull() ? -1 : boneIndices.getOrDefault(
                        parentValue.getAsString(), -2);
                if (parent == -2 || boneIndices.putIfAbsent(name, bones.size()) != null) {
                    throw new IllegalArgumentException("Invalid Fiery invitation actor bone hierarchy: " + name);
                }
                bones.add(new Bone(name, parent, vector(bone.getAsJsonArray("pivot"))));
            }
            if (bones.isEmpty()) {
                throw new IllegalArgumentException("Empty Fiery invitation actor skeleton");
            }

            // Insertion order is kept, so meshes draw in the order their Binding first appears.
            LinkedHashMap<Binding, ArrayList<Float>> groups = new LinkedHashMap<>();
            HashSet<String> seen = new HashSet<>();
            for (var value : scene.getAsJsonArray("elements")) {
                var element = value.getAsJsonObject();
                String name = element.get("name").getAsString();
                if (!seen.add(name)) {
                    throw new IllegalArgumentException("Duplicate Fiery invitation actor element: " + name);
                }
                ArrayList<Vector3f> vertices = new ArrayList<>();
                for (var vertex : element.getAsJsonArray("vertices")) {
                    vertices.add(vector(vertex.getAsJsonArray()));
                }
                var faces = element.getAsJsonArray("faces");
                var uvs = element.getAsJsonArray("uvs");
                if (faces.size() != uvs.size()) {
                    throw new IllegalArgumentException("Missing Fiery invitation actor UVs: " + name);
                }
                // The winding direction of the whole element decides normal orientation. A
                // negative volume means inward winding, so every face normal of that element is
                // flipped.
                double volume = signedVolume(vertices, faces);
                Integer binding = boneIndices.get(element.get("group").getAsString());
                if (binding == null) {
                    throw new IllegalArgumentException("Unknown Fiery actor mesh bone: " + name);
                }
                var bias = element.getAsJsonObject("render_hinge_bias");
                // An unknown lower name maps to -1, which never equals a bone index, so it fails
                // the check below. The hinge must name the element's own bone, and its pixel value
                // must match JointSurface.RENDER_BIAS_PIXELS.
                int lower = bias == null ? -1
                        : boneIndices.getOrDefault(bias.get("lower").getAsString(), -1);
                float xMid = bias == null ? 0.0F : bias.get("x_mid").getAsFloat();
                if (bias != null && (lower != binding || !Float.isFinite(xMid)
                        || Math.abs(bias.get("pixels").getAsFloat() - JointSurface.RENDER_BIAS_PIXELS) > 1.0E-7F)) {
                    throw new IllegalArgumentException("Invalid Fiery actor shared hinge bias: " + name);
                }
                boolean coat = sceneId.equals(YESOD_SCENE)
                        && YesodCoatMotion.isCoat(
                        element.get("group").getAsString(), name);
                ArrayList<Float> group = groups.computeIfAbsent(
                        new Binding(binding, lower, xMid, coat), ignored -> new ArrayList<>());
                for (int i = 0; i < faces.size(); i++) {
                    var face = faces.get(i).getAsJsonArray();
                    var uv = uvs.get(i).getAsJsonArray();
                    if (face.size() < 3 || face.size() > 4 || face.size() != uv.size()) {
                        throw new IllegalArgumentException("Fiery actor mesh needs triangle or quad faces: " + name);
                    }
                    Vector3f a = vertices.get(face.get(0).getAsInt());
                    Vector3f b = vertices.get(face.get(1).getAsInt());
                    Vector3f c = vertices.get(face.get(2).getAsInt());
                    // The normal comes from the first three corners only, even for a quad. Faces
                    // with near-zero area are dropped entirely, with no vertices emitted.
                    Vector3f normal = new Vector3f(b).sub(a).cross(
                            new Vector3f(c).sub(a));
                    if (normal.lengthSquared() < 1.0E-12F) {
                        continue;
                    }
                    normal.normalize();
                    if (volume < 0.0) {
                        normal.negate();
                    }
                    // Four corners are always written: a triangle's corners come out as 0, 1, 2,
                    // 2, so every face fits the four-vertex layout.
                    for (int corner = 0; corner < 4; corner++) {
                        int index = Math.min(corner, face.size() - 1);
                        Vector3f p = vertices.get(face.get(index).getAsInt());
                        var tex = uv.get(index).getAsJsonArray();
                        group.add(p.x);
                        group.add(p.y);
                        group.add(p.z);
                        group.add(number(tex, 0));
                        group.add(number(tex, 1));
                        group.add(normal.x);
                        group.add(normal.y);
                        group.add(normal.z);
                    }
                }
            }
            ArrayList<Mesh> meshes = new ArrayList<>();
            groups.forEach((binding, values) -> {
                float[] data = new float[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i);
                }
                meshes.add(new Mesh(binding, data));
            });
            // A scene whose elements were all degenerate still produces meshes, because groups are
            // created before the faces are checked; only a scene with no elements ends up here.
            if (meshes.isEmpty()) {
                throw new IllegalArgumentException("Empty Fiery invitation actor");
            }
            Map<String, Clip> clips = clips(animation, bones, requiredClips);
            TrailProfile trail = null;
            // The trail needs a bone named regret. Each window's stage must name a loaded clip,
            // and the window must end within that clip's duration. Every layer texture must exist.
            if (trailId != null) {
                try (var trailReader = manager.openAsReader(trailId)) {
                    trail = new Gson().fromJson(trailReader, TrailProfile.class);
                }
                if (!boneIndices.containsKey("regret")) {
                    throw new IllegalArgumentException("Missing Regret trail bone");
                }
                for (var window : trail.windows()) {
                    Clip clip = clips.get(window.stage());
                    if (clip == null || window.end() > clip.duration()) {
                        throw new IllegalArgumentException("Invalid Regret trail window");
                    }
                    for (var layer : trail.layersForWindow(trail.windows().indexOf(window))) {
                        manager.getResourceOrThrow(Identifier.parse(layer.texture()));
                    }
                }
            }
            // Joint surfaces are read last, after the bone indices are final.
            return new Data(List.copyOf(meshes), readWedges(scene, bones, boneIndices),
                    List.copyOf(bones), readPose(animation.getAsJsonObject("hold"), bones),
                    clips, trail);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load actor resources " + sceneId + " / " + animationId, error);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid actor resources " + sceneId + " / "
                    + animationId + ": " + error.getMessage(), error);
        }
    }

    /**
     * Each joint surface needs upper to be the direct parent of lower, and each lower bone may
     * appear only once. It also needs the fixed method and uv_source strings and the shared bias
     * value. Each accepted joint yields two wedges, for sides -1 and +1, both split at the lower
     * pivot's x.
     */
    private static List<Wedge> readWedges(JsonObject scene, List<Bone> bones,
                                          Map<String, Integer> indices) {
        ArrayList<Wedge> result = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        for (var value : scene.getAsJsonArray("joint_surfaces")) {
            var source = value.getAsJsonObject();
            int upper = indices.getOrDefault(source.get("upper").getAsString(), -1);
            int lower = indices.getOrDefault(source.get("lower").getAsString(), -1);
            if (upper < 0 || lower < 0 || bones.get(lower).parent() != upper
                    || !seen.add(lower) || !source.get("method").getAsString()
                    .equals("hard_edge_hinge_wedge") || !source.get("uv_source").getAsString()
                    .equals("upper_joint_end") || Math.abs(source.get("render_bias_pixels")
                    .getAsFloat() - JointSurface.RENDER_BIAS_PIXELS) > 1.0E-7F) {
                throw new IllegalArgumentException("Invalid Fiery actor automatic joint surface");
            }
            var ring = source.getAsJsonArray("ring");
            Vector3fc[] points = new Vector3fc[ring.size()];
            for (int i = 0; i < points.length; i++) {
                points[i] = vector(ring.get(i).getAsJsonArray());
            }
            var rectangle = source.getAsJsonArray("uv_rect");
            float[] uv = new float[rectangle.size()];
            for (int i = 0; i < uv.length; i++) {
                uv[i] = number(rectangle, i);
            }
            float xMid = bones.get(lower).pivot().x;
            try {
                for (float side : new float[] { -1.0F, 1.0F }) {
                    result.add(new Wedge(upper, lower, side, xMid,
                            JointSurface.ringWedge(points, uv, bones.get(lower).pivot(), side)));
                }
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("Invalid actor hinge "
                        + bones.get(lower).name() + ": " + error.getMessage(), error);
            }
        }
        return List.copyOf(result);
    }

    /**
     * An equal key count, plus a lookup for every bone name, means the pose keys match the bone
     * names exactly. Quaternions are read in x, y, z, w order.
     */
    private static List<Transform> readPose(JsonObject source, List<Bone> bones) {
        if (source.size() != bones.size()) {
            throw new IllegalArgumentException("Incomplete Fiery invitation actor pose");
        }
        ArrayList<Transform> result = new ArrayList<>(bones.size());
        for (Bone bone : bones) {
            if (!source.has(bone.name())) {
                throw new IllegalArgumentException("Missing Fiery invitation actor pose bone: " + bone.name());
            }
            var channel = source.getAsJsonObject(bone.name());
            var rotation = channel.getAsJsonArray("rotation");
            if (rotation.size() != 4) {
                throw new IllegalArgumentException("Invalid Fiery invitation actor quaternion");
            }
            Quaternionf quaternion = new Quaternionf(number(rotation, 0), number(rotation, 1),
                    number(rotation, 2), number(rotation, 3));
            // Squared length must be within 0.0001 of 1; the quaternion is then normalized to
            // remove the small error.
            if (Math.abs(quaternion.lengthSquared() - 1.0F) > 0.0001) {
                throw new IllegalArgumentException("Fiery invitation actor quaternion must have unit length");
            }
            result.add(new Transform(vector(channel.getAsJsonArray("translation")), quaternion.normalize()));
        }
        return List.copyOf(result);
    }

    /**
     * previous starts at -1, so a first frame at time 0 passes. The interpolation flag is read
     * from the top level of the animation file, so it applies to every clip in that file.
     */
    private static Map<String, Clip> clips(JsonObject animation, List<Bone> bones,
                                           Set<String> required) {
        HashMap<String, Clip> result = new HashMap<>();
        for (var value : animation.getAsJsonArray("clips")) {
            var source = value.getAsJsonObject();
            String id = source.get("id").getAsString();
            double duration = source.get("duration").getAsDouble();
            if (id.isBlank() || !Double.isFinite(duration) || duration <= 0.0) {
                throw new IllegalArgumentException("Invalid Fiery invitation actor clip: " + id);
            }
            ArrayList<Frame> frames = new ArrayList<>();
            double previous = -1.0;
            for (var frame : source.getAsJsonArray("frames")) {
                var key = frame.getAsJsonObject();
                double time = key.get("time").getAsDouble();
                if (!Double.isFinite(time) || time <= previous || time < 0.0 || time > duration) {
                    throw new IllegalArgumentException("Invalid Fiery actor animation time: " + id);
                }
                previous = time;
                frames.add(new Frame(time, readPose(key.getAsJsonObject("pose"), bones)));
            }
            if (frames.size() < 2 || frames.getFirst().time() != 0.0
                    || frames.getLast().time() != duration) {
                throw new IllegalArgumentException("Incomplete Fiery invitation actor motion: " + id);
            }
            if (result.put(id, new Clip(duration, List.copyOf(frames),
                    animation.has("interpolation") && animation.get("interpolation").getAsString()
                            .equals("quaternion_nlerp"))) != null) {
                throw new IllegalArgumentException("Duplicate Fiery invitation actor motion: " + id);
            }
        }
        // Extra clips are allowed, but every required combat clip must be present.
        if (!result.keySet().containsAll(required)) {
            throw new IllegalArgumentException("Missing Fiery invitation actor combat motion");
        }
        return Map.copyOf(result);
    }

    /**
     * Fans each face from its first corner and sums a·(b×c). For a closed mesh this is six times
     * its signed volume; only the sign is used.
     */
    private static double signedVolume(List<Vector3f> vertices, JsonArray faces) {
        double volume = 0.0;
        for (var value : faces) {
            var face = value.getAsJsonArray();
            if (face.size() < 3) {
                throw new IllegalArgumentException("Invalid Fiery invitation actor face");
            }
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
        if (array.size() != 3) {
            throw new IllegalArgumentException("Invalid Fiery invitation actor vector");
        }
        return new Vector3f(number(array, 0), number(array, 1), number(array, 2));
    }

    /**
     * Rejects NaN and infinities, including finite JSON numbers that overflow float.
     */
    private static float number(JsonArray array, int index) {
        float number = array.get(index).getAsFloat();
        if (!Float.isFinite(number)) {
            throw new IllegalArgumentException("Nonfinite Fiery invitation actor coordinate");
        }
        return number;
    }

    @Override
    protected void apply(Data result, ResourceManager manager, ProfilerFiller profiler) {
        Snapshot snapshot = snapshot(result, librarian ? LIBRARIAN_TEXTURE : YESOD_TEXTURE,
                librarian ? "carmen_librarian" : "carmen_yesod");
        if (librarian) {
            librarianModel = snapshot;
        } else {
            yesodModel = snapshot;
        }
    }

    /**
     * Binds the actor texture to Sampler0 and enables the lightmap and overlay, which match the
     * light and overlay values written per vertex in submitActor.
     */
    static Snapshot snapshot(Data data, Identifier texture, String name) {
        return new Snapshot(data, RenderType.create(name,
                RenderSetup.builder(SOLID).withTexture("Sampler0", texture)
                        .useLightmap().useOverlay().createRenderSetup()));
    }

}
