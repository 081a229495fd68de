/*
 * Loads a rabbit scene from JSON during client resource reload, bakes its character and rifle
 * geometry into flat vertex arrays for an idle and a shoot pose, and draws one of those poses each
 * frame. prepare reads and validates the scene, builds both poses through pose and bake, and reads
 * the muzzle flash frames through flashGeometry. apply then pairs that Data with two render types
 * in a Snapshot, published through a volatile static field that snapshot returns, which is null
 * until the first reload has applied. register must run on the mod event bus so the reload
 * listener and the custom pipeline exist. submit emits one baked Pose per call, swinging leg bones
 * and pitching the other bones while shooting.
 */
package dev.carmen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.joml.Vector3f;

final class RabbitSquadModel
    extends SimplePreparableReloadListener<RabbitSquadModel.Data>
{
    /**
     * Scene resource path, also used as the key under which the reload listener is added in
     * register.
     */
    private static final Identifier SCENE = Identifier.parse(
        "carmen:r_corp/rabbit/rabbit.scene.json");
    private static final Identifier CHARACTER = texture("rabbit.png");
    private static final Identifier RIFLE = texture("rabbit_rifle.png");
    /**
     * Entity pipeline with the per-face lighting define, an extra Sampler1 and culling off, so
     * faces draw whichever way they wind and the normals that bake flips only change lighting.
     */
    private static final RenderPipeline SOLID =
        RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/rabbit_squad"))
            .withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1")
            .withCull(false)
            .build();

    /**
     * One bone's geometry already moved into model space: vertices holds 8 floats per corner and 4
     * corners per face, so its length is a multiple of 32; pivot is the bone's model-space pivot,
     * used to swing legs.
     */
    record Mesh(String bone, boolean rifle, Vector3f pivot, float[] vertices) {}
    record Pose(List<Mesh> meshes, Vector3f muzzle) {}
    /**
     * frameEndMillis holds cumulative end times, so durations 30, 40, 30 become 30, 70, 100;
     * flashVertices holds 5 floats per corner per frame with uv already moved into that frame's
     * atlas cell.
     */
    record Effects(float[] frameEndMillis, float[][] flashVertices,
                   int columns, int rows, float tracerWidth,
                   float tracerMillis) {}
    record Data(Pose idle, Pose shoot, Effects effects) {}
    record Snapshot(Data data, RenderType character, RenderType rifle) {}

    /**
     * Replaced whole by apply; volatile so render code reading it sees a fully built Snapshot.
     */
    private static volatile Snapshot current;

    static Identifier texture(String file) {
        return Identifier.parse(
            "carmen:textures/entity/r_corp/rabbit/" + file);
    }

    static Snapshot snapshot() {
        return current;
    }

    static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) ->
            event.addListener(SCENE, new RabbitSquadModel())
        );
        bus.addListener((RegisterRenderPipelinesEvent event) ->
            event.registerPipeline(SOLID)
        );
    }

    /**
     * Draws each mesh of the chosen pose with its own push and pop, so one bone's rotation never
     * leaks into the next.
     */
    static void submit(
        Snapshot model,
        boolean shooting,
        float pitch,
        float walkPosition,
        float walkSpeed,
        PoseStack stack,
        SubmitNodeCollector collector,
        int light,
        int overlay
    ) {
        Pose state = shooting ? model.data().shoot() : model.data().idle();
        for (Mesh mesh : state.meshes()) {
            stack.pushPose();
            if (mesh.bone().startsWith("leg_")) {
                // Legs swing around their pivot on a cosine of walkPosition, with leg_R offset by
                // π so the legs alternate; amplitude is 0.65 rad scaled by walkSpeed capped at 1.
                // With walkPosition 0 and walkSpeed 0.5, leg_L turns cos(0)·0.65·0.5 = 0.325 rad
                // and leg_R −0.325 rad; at speed 0 neither moves.
                float stride = (float) Math.cos(
                    walkPosition * 0.6662F
                        + (mesh.bone().equals("leg_R") ? Math.PI : 0.0)
                ) * 0.65F * Math.min(walkSpeed, 1.0F);
                Vector3f pivot = mesh.pivot();
                stack.translate(pivot.x, pivot.y, pivot.z);
                stack.mulPose(Axis.XP.rotation(stride));
                stack.translate(-pivot.x, -pivot.y, -pivot.z);
            } else if (shooting) {
                // While shooting, every non-leg mesh, the rifle included, tilts by the pitch about
                // a horizontal axis at height 0.75, so body and rifle aim together; idle poses are
                // never pitched.
                stack.translate(0.0, 0.75, 0.0);
                stack.mulPose(Axis.XP.rotationDegrees(pitch));
                stack.translate(0.0, -0.75, 0.0);
            }
            // Rifle meshes use the rifle render type and character meshes the character one; every
            // corner gets white colour plus the passed light and overlay.
            collector.submitCustomGeometry(
                stack,
                mesh.rifle() ? model.rifle() : model.character(),
                (pose, buffer) -> {
                    // Each vertex: position (3), uv (2), normal (3)
                    float[] v = mesh.vertices();
                    // Stepping by 8 reads one corner at a time; bake emits four corners per face,
                    // so the buffer receives whole quads.
                    for (int i = 0; i < v.length; i += 8) {
                        buffer.addVertex(pose.pose(), v[i], v[i + 1], v[i + 2])
                            .setColor(0xFFFFFFFF)
                            .setUv(v[i + 3], v[i + 4])
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose, v[i + 5], v[i + 6], v[i + 7]);
                    }
                }
            );
            stack.popPose();
        }
    }

    @Override
    protected Data prepare(
        ResourceManager manager,
        ProfilerFiller profiler
    ) {
        try (BufferedReader reader = manager.openAsReader(SCENE)) {
            // Each texture is looked up before parsing, so a missing one fails this reload through
            // the IOException catch below instead of at draw time.
            for (Identifier texture : List.of(
                CHARACTER,
                RIFLE,
                texture("muzzle_flash.png"),
                texture("tracer.png")
            )) manager.getResourceOrThrow(texture);
            JsonObject source = JsonParser.parseReader(reader).getAsJsonObject();
            // Only schema 1 in minecraft_blocks units is accepted; anything else aborts the
            // reload.
            if (source.get("schema").getAsInt() != 1
                || !source.get("units").getAsString().equals("minecraft_blocks"))
                throw new IllegalArgumentException("Unsupported Rabbit scene schema or units");
            JsonObject states = source.getAsJsonObject("states");
            Pose shoot = pose(source, states.getAsJsonObject("shoot"));
            // The baked shoot muzzle must equal this fixed position within a squared distance of
            // 1e-10, about 1e-5 blocks, so a scene whose muzzle differs is rejected.
            Vector3f expected = new Vector3f(-0.3970671F, 1.3478074F, 1.0521946F);
            if (shoot.muzzle().distanceSquared(expected) > 1e-10F)
                throw new IllegalArgumentException("Rabbit rendering and authoritative muzzle do not match");
            JsonObject vfx = source.getAsJsonObject("vfx");
            JsonArray times = vfx.getAsJsonArray("frame_duration_ms");
            float[] ends = new float[times.size()];
            float accumulated = 0.0F;
            // Builds running sums of the frame durations; a zero, negative or non-finite duration
            // throws, so ends is strictly increasing.
            for (int i = 0; i < ends.length; i++) {
                float duration = finite(times, i);
                if (duration <= 0.0F)
                    throw new IllegalArgumentException("Invalid Rabbit flash duration");
                ends[i] = accumulated += duration;
            }
            int columns = vfx.get("columns").getAsInt();
            int rows = vfx.get("rows").getAsInt();
            // The atlas grid must have exactly one cell per frame, for example 3 columns by 2 rows
            // for 6 durations.
            if (columns <= 0 || rows <= 0 || columns * rows != ends.length)
                throw new IllegalArgumentException("Invalid Rabbit flash atlas");
            // The flash geometry file name is resolved inside the rabbit folder and must hold
            // ends.length frames.
            Identifier geometry = Identifier.parse(
                "carmen:r_corp/rabbit/" + vfx.get("flash_geometry").getAsString()
            );
            float[][] flash = flashGeometry(
                manager,
                geometry,
                ends.length,
                columns,
                rows
            );
            return new Data(
                pose(source, states.getAsJsonObject("idle")),
                shoot,
                new Effects(
                    ends,
                    flash,
                    columns,
                    rows,
                    vfx.get("tracer_width").getAsFloat(),
                    vfx.get("tracer_duration_ms").getAsFloat()
                )
            );
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load the Rabbit squad model", error);
        }
    }

    /**
     * Reads count flash frames, each a list of complete quads whose corners are x, y, z, u, v. x
     * below 0 is rejected, as is a frame-local uv outside 0 to 1; each uv is then rescaled into
     * the frame's cell of a columns by rows atlas, filled row by row.
     */
    static float[][] flashGeometry(
        ResourceManager manager,
        Identifier id,
        int count,
        int columns,
        int rows
    ) throws IOException {
        try (BufferedReader reader = manager.openAsReader(id)) {
            JsonObject source = JsonParser.parseReader(reader).getAsJsonObject();
            if (source.get("schema").getAsInt() != 1
                || !source.get("units").getAsString().equals("minecraft_blocks")
                || !source.get("axis").getAsString().equals("+X"))
                throw new IllegalArgumentException("Unsupported Rabbit flash geometry");
            JsonArray frames = source.getAsJsonArray("frames");
            if (frames.size() != count)
                throw new IllegalArgumentException("Missing Rabbit flash frames");
            float[][] result = new float[count][];
            for (int frame = 0; frame < count; frame++) {
                JsonArray vertices = frames.get(frame).getAsJsonObject()
                    .getAsJsonArray("vertices");
                if (vertices.isEmpty() || vertices.size() % 4 != 0)
                    throw new IllegalArgumentException("Rabbit flash needs complete quads");
                float[] data = new float[vertices.size() * 5];
                for (int i = 0; i < vertices.size(); i++) {
                    JsonArray vertex = vertices.get(i).getAsJsonArray();
                    if (vertex.size() != 5)
                        throw new IllegalArgumentException("Incomplete Rabbit flash vertex");
                    for (int field = 0; field < 5; field++)
                        data[i * 5 + field] = finite(vertex, field);
                    float u = data[i * 5 + 3];
                    float v = data[i * 5 + 4];
                    if (data[i * 5] < 0.0F
                        || u < 0.0F
                        || u > 1.0F
                        || v < 0.0F
                        || v > 1.0F)
                        throw new IllegalArgumentException(
                            "Rabbit flash extends behind muzzle or outside texture"
                        );
                    // Map the frame-local uv into its cell of the atlas
                    data[i * 5 + 3] = (frame % columns + u) / columns;
                    // frame / columns is integer division and gives the row. With 3 columns and 2
                    // rows, frame 4 sits in column 1, row 1, so u 0.5 becomes (1 + 0.5) / 3 = 0.5
                    // and v 0.25 becomes (1 + 0.25) / 2 = 0.625.
                    data[i * 5 + 4] = (frame / columns + v) / rows;
                }
                result[frame] = data;
            }
            return result;
        }
    }

    /**
     * Builds one pose from a state: each character bone's pivot is moved by that bone's matrix,
     * character elements are baked with per-bone matrices, and rifle elements with the state's
     * single rifle_model_to_world matrix. Character meshes come first in the result, then the
     * rifle, and the muzzle comes from muzzle_world.position.
     */
    private static Pose pose(JsonObject source, JsonObject state) {
        JsonObject character = source.getAsJsonObject("character");
        JsonObject transforms = state.getAsJsonObject(
            "character_model_space_transforms"
        );
        // Keeps bones in declaration order; a bone with no matrix in this state reaches matrix
        // with null and throws.
        LinkedHashMap<String, Vector3f> pivots = new LinkedHashMap<>();
        for (JsonElement value : character.getAsJsonArray("bones")) {
            JsonObject bone = value.getAsJsonObject();
            String name = bone.get("name").getAsString();
            pivots.put(
                name,
                matrix(transforms.getAsJsonArray(name))
                    .transformPosition(vector(bone.getAsJsonArray("pivot")))
            );
        }
        ArrayList<Mesh> result = new ArrayList<>();
        // Character baking passes no rifle matrix and rifle baking no per-bone map, since bake
        // reads only the one chosen by its rifle flag.
        bake(character, transforms, null, pivots, false, result);
        bake(
            source.getAsJsonObject("rifle"),
            null,
            matrix(state.getAsJsonArray("rifle_model_to_world")),
            pivots,
            true,
            result
        );
        return new Pose(
            List.copyOf(result),
            vector(state.getAsJsonObject("muzzle_world").getAsJsonArray(
                "position"
            ))
        );
    }

    /**
     * Transforms each element's vertices, works out its winding, then writes every face as four
     * corners into a float list per bone, keeping groups in first-seen order. All rifle elements
     * share the single group "rifle". Each group becomes one Mesh whose pivot comes from pivots,
     * or the origin when no bone of that name exists.
     */
    private static void bake(
        JsonObject scene,
        JsonObject transforms,
        Matrix4f rifleTransform,
        Map<String, Vector3f> pivots,
        boolean rifle,
        List<Mesh> result
    ) {
        LinkedHashMap<String, ArrayList<Float>> groups = new LinkedHashMap<>();
        for (JsonElement value : scene.getAsJsonArray("elements")) {
            JsonObject element = value.getAsJsonObject();
            String bone = rifle ? "rifle" : element.get("group").getAsString();
            Matrix4f transform = rifle
                ? rifleTransform
                : matrix(transforms.getAsJsonArray(bone));
            ArrayList<Vector3f> vertices = new ArrayList<>();
            for (JsonElement vertex : element.getAsJsonArray("vertices"))
                vertices.add(transform.transformPosition(vector(vertex.getAsJsonArray())));
            JsonArray faces = element.getAsJsonArray("faces");
            JsonArray uvs = element.getAsJsonArray("uvs");
            if (faces.size() != uvs.size())
                throw new IllegalArgumentException("Missing Rabbit UVs");
            // Signed volume tells whether the element's faces wind inward
            float volume = 0.0F;
            for (JsonElement faceValue : faces) {
                JsonArray face = faceValue.getAsJsonArray();
                // Each fan triangle (0, k, k+1) adds a·(b×c), six times the signed volume of the
                // tetrahedron it forms with the origin; for a closed element the sum is
                // independent of the origin, and a negative total means the faces wind inward.
                for (int k = 1; k < face.size() - 1; k++)
                    volume += vertices.get(face.get(0).getAsInt())
                        .dot(new Vector3f(vertices.get(face.get(k).getAsInt()))
                            .cross(vertices.get(face.get(k + 1).getAsInt())));
            }
            ArrayList<Float> output = groups.computeIfAbsent(bone, ignored -> new ArrayList<>());
            for (int i = 0; i < faces.size(); i++) {
                JsonArray face = faces.get(i).getAsJsonArray();
                JsonArray uv = uvs.get(i).getAsJsonArray();
                // A triangle or quad needs one uv per corner; any other corner count throws.
                if (face.size() < 3 || face.size() > 4 || face.size() != uv.size())
                    throw new IllegalArgumentException("Rabbit mesh needs triangle or quad faces");
                Vector3f a = vertices.get(face.get(0).getAsInt());
                Vector3f normal = new Vector3f(vertices.get(face.get(1).getAsInt())).sub(a)
                    .cross(new Vector3f(vertices.get(face.get(2).getAsInt())).sub(a));
                // A face whose first three corners are collinear is dropped whole, uvs included,
                // so the output keeps four corners per face.
                if (normal.lengthSquared() < 1e-12F) continue;
                normal.normalize();
                // Normals of inward-winding elements are negated so lighting faces outward, while
                // corner order stays unchanged.
                if (volume < 0.0F) normal.negate();
                // Triangles repeat their last corner to form a quad
                for (int corner = 0; corner < 4; corner++) {
                    // A triangle's corners 0, 1, 2 are emitted as 0, 1, 2, 2.
                    int index = Math.min(corner, face.size() - 1);
                    Vector3f p = vertices.get(face.get(index).getAsInt());
                    JsonArray tex = uv.get(index).getAsJsonArray();
                    output.add(p.x);
                    output.add(p.y);
                    output.add(p.z);
                    output.add(finite(tex, 0));
                    output.add(finite(tex, 1));
                    output.add(normal.x);
                    output.add(normal.y);
                    output.add(normal.z);
                }
            }
        }
        // Each bone group is copied into a primitive array and added as one Mesh, in first-seen
        // order.
        groups.forEach((name, values) -> {
            float[] data = new float[values.size()];
            for (int i = 0; i < data.length; i++) data[i] = values.get(i);
            result.add(new Mesh(
                name,
                rifle,
                pivots.getOrDefault(name, new Vector3f()),
                data
            ));
        });
    }

    /**
     * JSON gives four rows of four numbers; set(col, row) stores them into the column-major
     * Matrix4f, so rows[0][3] lands in column 3, the x translation.
     */
    private static Matrix4f matrix(JsonArray rows) {
        if (rows == null || rows.size() != 4)
            throw new IllegalArgumentException("Invalid Rabbit matrix");
        Matrix4f result = new Matrix4f();
        for (int row = 0; row < 4; row++) {
            JsonArray values = rows.get(row).getAsJsonArray();
            if (values.size() != 4)
                throw new IllegalArgumentException("Invalid Rabbit matrix row");
            for (int col = 0; col < 4; col++)
                result.set(col, row, finite(values, col));
        }
        return result;
    }

    private static Vector3f vector(JsonArray value) {
        if (value.size() != 3)
            throw new IllegalArgumentException("Invalid Rabbit vector");
        return new Vector3f(
            finite(value, 0),
            finite(value, 1),
            finite(value, 2)
        );
    }

    /**
     * Rejects NaN and infinities, so no later vector math sees a non-finite value.
     */
    private static float finite(JsonArray value, int index) {
        float number = value.get(index).getAsFloat();
        if (!Float.isFinite(number))
            throw new IllegalArgumentException("Nonfinite Rabbit coordinate");
        return number;
    }

    /**
     * Publishes the freshly parsed data with new render types, replacing whatever snapshot the
     * previous reload left.
     */
    @Override
    protected void apply(
        Data data,
        ResourceManager manager,
        ProfilerFiller profiler
    ) {
        current = new Snapshot(
            data,
            material("rabbit", CHARACTER),
            material("rabbit_rifle", RIFLE)
        );
    }

    /**
     * Creates a render type named carmen_ plus the name on the shared pipeline, binding the
     * texture to Sampler0 and enabling lightmap and overlay.
     */
    private static RenderType material(String name, Identifier texture) {
        return RenderType.create(
            "carmen_" + name,
            RenderSetup.builder(SOLID)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .createRenderSetup()
        );
    }
}
