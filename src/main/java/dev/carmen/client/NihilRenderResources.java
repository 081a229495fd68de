/*
 * Builds the render pipelines and per-clip render types for the animated Nihil models, and turns a
 * clip name plus a time into draw submissions. A reload listener works in two steps. Its prepare
 * step reads the clip list from an index manifest, parses each gzip-compressed clip against one
 * shared mesh source, and reads left-palm samples from an anchor file. Its apply step builds the
 * normal, faded and cue render types, a mesh order and precomputed vertices for zero-duration
 * clips, then publishes them by replacing the volatile map. draw and sword sample a pose from that
 * map, and submit emits one custom geometry node per visible mesh.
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

import dev.carmen.core.model.NihilAssets;
import dev.carmen.core.model.RedWolfAssets;
import dev.carmen.core.model.SharedMeshData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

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

/** Runtime render pipelines and loader for the compressed animated Nihil models. */
public final class NihilRenderResources {
    /**
     * Everything apply derives for one clip. The three material lists are indexed by material
     * index, and cueMaterials is empty except for the weakpoint clip. orderedMeshes holds mesh
     * indices sorted by ascending order value. staticVertices is shared by every draw when the
     * clip has zero duration and is null otherwise.
     */
    public record Appearance(NihilAssets.Model model, List<RenderType> materials,
            List<RenderType> fadedMaterials, List<RenderType> cueMaterials, List<Integer> orderedMeshes,
            List<float[]> staticVertices) {}
    /**
     * One frame of a clip, with vertices indexed by mesh at 8 floats per vertex. A non-null
     * swordId limits submission to meshes carrying that sword id. A non-null meshAlpha replaces
     * the per-mesh alpha computed from the pose time. Draws built in this class leave meshAlpha
     * null.
     */
    public record Draw(Appearance appearance, NihilAssets.Pose pose, List<float[]> vertices, float alpha,
            String swordId, float[] meshAlpha) {}
    /**
     * Opaque entity pipeline with per-face lighting and culling off, so both sides of each face
     * are drawn. It is used when a material is neither blended nor marked additive.
     */
    private static final RenderPipeline SOLID = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/nihil_actor")).withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1").withCull(false).build();
    /**
     * Translucent blending with the depth test kept but depth writes off, so blended meshes do not
     * hide meshes submitted after them. It also serves every faded material that is not additive.
     */
    private static final RenderPipeline TRANSPARENT = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/nihil_transparent")).withSampler("Sampler1").withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Same depth setup as TRANSPARENT but with the LIGHTNING blend function. It is chosen when the
     * material extras set blend_mode to additive.
     */
    private static final RenderPipeline ADDITIVE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/nihil_additive")).withSampler("Sampler1").withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Weakpoint cue pipeline on the emissive snippet. Its depth test always passes and it writes
     * no depth, so the cue is drawn over any geometry already in the depth buffer.
     */
    private static final RenderPipeline CUE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(id("pipeline/nihil_weakpoint_cue")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .build();
    /**
     * Replaced as a whole by Loader.apply with an immutable map; being volatile, readers see
     * either the old or the new map. It is empty until the first reload, so get returns null until
     * then.
     */
    private static volatile Map<String, Appearance> loaded = Map.of();
    /**
     * Left-palm anchor built from the charged punch anchor file. It is null until the first reload
     * has applied.
     */
    private static volatile NihilAssets.Anchor playerLeftPalm;
    /**
     * Fraction in 0..1 by which lit materials are darkened; see shade.
     */
    private static volatile float environmentDarken;
    /**
     * Makes repeated register calls add the listeners only once.
     */
    private static boolean registered;
    private NihilRenderResources() {}
    public static Identifier id(String path) { return Identifier.parse("carmen:" + path); }
    public static Appearance get(String clip) { return loaded.get(clip); }
    public static Map<String, Appearance> models() { return loaded; }

    static NihilAssets.Anchor playerLeftPalm() {
        return playerLeftPalm;
    }

    /**
     * Out-of-range values are clamped. For example, 1.4 is stored as 1, which makes shade scale
     * lit material RGB by 0 while keeping alpha.
     */
    public static void environmentDarken(float amount) { environmentDarken = Math.clamp(amount, 0F, 1F); }
    public static void register(IEventBus bus) {
        if (registered) return;
        registered = true;
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(TRANSPARENT);
            event.registerPipeline(ADDITIVE);
            event.registerPipeline(CUE);
        });
        bus.addListener((AddClientReloadListenersEvent event) ->
                event.addListener(id("nihil"), new Loader()));
    }

    /**
     * Returns null for an unknown clip, and for every clip before the first reload. Zero-duration
     * clips reuse their precomputed vertices. Other clips get fresh vertices for the pose sampled
     * at the given seconds.
     */
    public static Draw draw(String clip, double seconds, float alpha) {
        Appearance appearance = get(clip);
        if (appearance == null) return null;
        NihilAssets.Pose pose = NihilAssets.sample(appearance.model, seconds);
        return new Draw(appearance, pose,
                appearance.staticVertices != null ? appearance.staticVertices
                : NihilAssets.vertices(appearance.model, pose), alpha, null, null);
    }
    /**
     * Same pose and vertices as draw, but submit then skips every mesh whose swordId differs. A
     * null swordId leaves the draw unfiltered.
     */
    public static Draw sword(String clip, double seconds, float alpha, String swordId) {
        Draw draw = draw(clip, seconds, alpha);
        return draw == null ? null : new Draw(draw.appearance, draw.pose, draw.vertices, alpha, swordId, null);
    }

    public static void submit(Draw draw, PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        submit(draw, pose, collector, light, overlay, false);
    }

    /**
     * Cue render types are built only for the jester_chest_weakpoint clip; draws of any other clip
     * have an empty cue list.
     */
    static void submitCue(Draw draw, PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        submit(draw, pose, collector, light, overlay, true);
    }

    /**
     * Walks meshes in ascending order value. It skips meshes removed by the sword filter and
     * meshes whose combined alpha is at most 0.0001. A draw alpha below 1 switches every mesh to
     * the faded, blended render types, even when a mesh's own scalar is 1.
     */
    private static void submit(Draw draw, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean cue) {
        if (draw == null || draw.alpha <= 0F) return;
        NihilAssets.Model model = draw.appearance.model;
        RedWolfAssets.Model geometry = model.geometry();
        for (int mesh : draw.appearance.orderedMeshes) {
            NihilAssets.MeshInfo meshInfo = model.meshes().get(mesh);
            if (draw.swordId != null && !draw.swordId.equals(meshInfo.swordId())) continue;
            // The combined alpha is the draw alpha times the mesh scalar; for example, 0.5 × 0.4
            // gives 0.2.
            float scalar = draw.meshAlpha == null
                    ? NihilAssets.alpha(model, mesh, draw.pose.seconds()) : draw.meshAlpha[mesh];
            float alpha = draw.alpha * scalar;
            if (alpha <= 0.0001F) continue;
            RedWolfAssets.Mesh definition = geometry.meshes().get(mesh);
            RedWolfAssets.Material material = geometry.materials().get(definition.material());
            JsonObject materialMetadata = model.materialMetadata().get(definition.material());
            // Unlit materials are detected by the glTF KHR_materials_unlit extension in the
            // material metadata.
            boolean unlit = materialMetadata.has("extensions")
                    && materialMetadata.getAsJsonObject("extensions").has("KHR_materials_unlit");
            // Emissive and unlit materials ignore world light and the environment darkening.
            int lit = material.emissive() || unlit ? 15728880 : light;
            // Lit materials are dimmed channel by channel. For example, with environmentDarken
            // 0.25, a red channel of 200 becomes 150.
            int color = material.emissive() || unlit ? material.color()
                    : shade(material.color(), 1F - environmentDarken);
            float[] vertices = draw.vertices.get(mesh);
            // Cue takes precedence over fade, and fade over the normal render types. All three
            // lists are indexed by material index, not mesh index.
            RenderType type = (cue ? draw.appearance.cueMaterials
                    : draw.alpha < 1F ? draw.appearance.fadedMaterials : draw.appearance.materials)
                    .get(definition.material());
            // Cue meshes are raised by 300. Non-blended cue meshes get 10 more, and
            // heart_white_core another 10. For example, an opaque heart_white_core with order 5
            // ends at 5 + 300 + 10 + 10 = 325. Non-cue meshes keep their own order.
            int order = meshInfo.order() + (cue
                    ? 300 + (material.blend() ? 0 : 10) + (meshInfo.name().equals("heart_white_core") ? 10 : 0) : 0);
            collector.order(order).submitCustomGeometry(pose, type, (matrix, consumer) -> {
                // Each triangle (3 vertices of 8 floats) is emitted as a quad with the last corner repeated.
                for (int triangle = 0; triangle < vertices.length; triangle += 24)
                    for (int tri = 0; tri < 4; tri++) {
                        // tri runs 0..3 and maps to corners 0, 1, 2, 2. A triangle starting at
                        // float 24 reads offsets 24, 32, 40, 40. Each vertex holds position at
                        // +0..2, normal at +3..5 and UV at +6..7. index / 8 is the vertex number
                        // used to look up its colour.
                        int index = triangle + Math.min(tri, 2) * 8;
                        int vertexColor = multiply(color, definition.colors()[index / 8], alpha);
                        consumer.addVertex(matrix.pose(), vertices[index], vertices[index + 1],
                                vertices[index + 2]).setColor(vertexColor)
                                .setUv(vertices[index + 6], vertices[index + 7]).setOverlay(overlay)
                                .setLight(lit).setNormal(matrix, vertices[index + 3],
                                vertices[index + 4], vertices[index + 5]);
                    }
            });
        }
    }
    /**
     * Multiplies two packed ARGB colours channel by channel, dividing by 255 with truncation. Only
     * the alpha byte is then scaled by alpha and rounded. For example, alpha bytes 0x80 and 0xFF
     * give 128, and with alpha 0.5 that becomes 64. The unsigned shift keeps the top byte
     * positive.
     */
    private static int multiply(int first, int second, float alpha) {
        int result = 0;
        for (int shift : new int[] { 0, 8, 16, 24 }) {
            int component = ((first >>> shift) & 0xFF) * ((second >>> shift) & 0xFF) / 255;
            if (shift == 24) component = Math.round(component * alpha);
            result |= component << shift;
        }
        return result;
    }
    /**
     * Keeps the alpha byte and scales RGB by amount with rounding. For example, 0xFF102030 at
     * amount 0.5 gives 0xFF081018.
     */
    private static int shade(int color, float amount) {
        int result = color & 0xFF000000;
        for (int shift : new int[] { 0, 8, 16 })
            result |= Math.round(((color >>> shift) & 0xFF) * amount) << shift;
        return result;
    }

    /**
     * prepare does the file reading and parsing. apply creates render types and publishes the
     * results. preparedPalm carries the anchor from one step to the other.
     */
    private static final class Loader extends SimplePreparableReloadListener<Map<String, NihilAssets.Model>> {
        private NihilAssets.Anchor preparedPalm;
        @Override protected Map<String, NihilAssets.Model> prepare(ResourceManager resources,
                                                                   ProfilerFiller profiler) {
            Map<String, NihilAssets.Model> result = new HashMap<>();
            // One SharedMeshData resolving names under nihil/ is handed to every clip read in this
            // pass.
            SharedMeshData sharedMeshes = new SharedMeshData(name ->
                    resources.open(id("nihil/" + name)));
            try (BufferedReader manifestReader = resources.openAsReader(id("nihil/index.json"))) {
                JsonObject manifest = JsonParser.parseReader(manifestReader).getAsJsonObject();
                // Each clip name in the manifest maps to nihil/<clip>.json.gz.
                for (JsonElement value : manifest.getAsJsonArray("clips")) {
                    String clip = value.getAsString();
                    try (var input = new InputStreamReader(new GZIPInputStream(
                            resources.open(id("nihil/" + clip + ".json.gz"))), StandardCharsets.UTF_8)) {
                        NihilAssets.Model model = NihilAssets.read(input, sharedMeshes);
                        // Looks up every texture a clip names so that a missing one fails the
                        // reload here, through the IOException handler below, rather than during
                        // rendering.
                        for (RedWolfAssets.Material material : model.geometry().materials())
                            if (material.texture() != null)
                                resources.getResourceOrThrow(Identifier.parse(material.texture()));
                        result.put(clip, model);
                    }
                }
                // Only the left palm position of each sample is kept. Each forward vector is fixed
                // to (0, 0, 1). For example, 2 samples give 2 times and 6 floats in each of palms
                // and forwards.
                try (BufferedReader anchorReader = resources.openAsReader(
                        id("nihil/player_charged_punch.anchors.json"))) {
                    JsonArray samples = JsonParser.parseReader(anchorReader).getAsJsonObject()
                            .getAsJsonArray("samples");
                    double[] times = new double[samples.size()];
                    float[] palms = new float[samples.size() * 3];
                    float[] forwards = new float[palms.length];
                    for (int index = 0; index < samples.size(); index++) {
                        JsonObject sample = samples.get(index).getAsJsonObject();
                        times[index] = sample.get("time").getAsDouble();
                        JsonArray left = sample.getAsJsonObject("palms").getAsJsonArray("left");
                        for (int axis = 0; axis < 3; axis++)
                            palms[index * 3 + axis] = left.get(axis).getAsFloat();
                        forwards[index * 3 + 2] = 1F;
                    }
                    preparedPalm = new NihilAssets.Anchor(times, palms, forwards);
                }
                // An IOException from the manifest, any clip, texture lookup or the anchor file
                // aborts the whole prepare. Nothing is then passed to apply, and the previous map
                // stays published.
                return Map.copyOf(result);
            } catch (IOException exception) { throw new IllegalStateException("Cannot load Nihil publication", exception); }
        }
        @Override protected void apply(Map<String, NihilAssets.Model> data, ResourceManager resources,
                                       ProfilerFiller profiler) {
            Map<String, Appearance> result = new HashMap<>();
            data.forEach((clip, model) -> {
                List<RenderType> materials = new ArrayList<>();
                List<RenderType> fadedMaterials = new ArrayList<>();
                List<RenderType> cueMaterials = new ArrayList<>();
                for (RedWolfAssets.Material material : model.geometry().materials()) {
                    // materials.size() serves as the current material index, since exactly one
                    // entry is added per iteration. The metadata list must therefore line up with
                    // the materials list.
                    JsonObject metadata = model.materialMetadata().get(materials.size());
                    JsonObject extras = metadata.getAsJsonObject("extras");
                    boolean additive = extras != null && extras.has("blend_mode")
                            && extras.get("blend_mode").getAsString().equals("additive");
                    // Additive takes precedence over blend. A material that is both uses ADDITIVE,
                    // not TRANSPARENT.
                    RenderPipeline pipeline = additive ? ADDITIVE
                            : material.blend() ? TRANSPARENT : SOLID;
                    // Materials without a texture fall back to red_wolf/white.png. Names carry the
                    // clip and the material index.
                    materials.add(RenderType.create("carmen_nihil_" + clip + "_" + materials.size(),
                            RenderSetup.builder(pipeline).withTexture("Sampler0",
                                    material.texture() == null ? id("red_wolf/white.png")
                                            : Identifier.parse(material.texture())).useLightmap()
                                    .useOverlay().createRenderSetup()));
                    // Faded types are always blended, keeping additive where the material has it,
                    // so fading works for opaque materials too.
                    fadedMaterials.add(RenderType.create("carmen_nihil_fade_" + clip + "_" + fadedMaterials.size(),
                            RenderSetup.builder(additive ? ADDITIVE : TRANSPARENT).withTexture("Sampler0",
                                    material.texture() == null ? id("red_wolf/white.png")
                                            : Identifier.parse(material.texture())).useLightmap()
                                    .useOverlay().createRenderSetup()));
                    // Cue types use the white texture whatever the material's texture is, and set
                    // no overlay.
                    if (clip.equals("jester_chest_weakpoint"))
                        cueMaterials.add(RenderType.create("carmen_nihil_cue_" + cueMaterials.size(),
                                RenderSetup.builder(CUE).withTexture("Sampler0", id("red_wolf/white.png"))
                                        .useLightmap().createRenderSetup()));
                }
                List<Integer> ordered = new ArrayList<>();
                for (int index = 0; index < model.meshes().size(); index++) ordered.add(index);
                // List.sort is stable, so meshes with equal order values keep their index order.
                ordered.sort(Comparator.comparingInt(index -> model.meshes().get(index).order()));
                // Zero-duration clips have their vertices computed once at time 0, and every draw
                // shares them.
                List<float[]> staticVertices = model.geometry().duration() == 0D
                        ? NihilAssets.vertices(model, NihilAssets.sample(model, 0D)) : null;
                result.put(clip, new Appearance(model, List.copyOf(materials), List.copyOf(fadedMaterials),
                        List.copyOf(cueMaterials), List.copyOf(ordered), staticVertices));
            });
            // Publishes the new map before the new palm anchor, both by volatile write.
            loaded = Map.copyOf(result);
            playerLeftPalm = preparedPalm;
        }
    }
}
