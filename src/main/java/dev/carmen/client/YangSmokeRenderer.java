/*
 * Draws precomputed smoke quads as translucent, unculled, full-bright geometry, with one render
 * type for each smoke texture. register hooks two listeners: one registers the shared pipeline,
 * and a resource reload listener checks that each texture exists in prepare, then rebuilds the
 * render type list in apply and drops the sword smoke emitters. submit reads that list, which
 * starts empty, so nothing is drawn until a reload has run. Each quad picks its render type by its
 * texture index.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.model.YangHandSmoke;

import java.util.List;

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

/**
 * Geometry form of {@link YangHandSmoke}.
 */
final class YangSmokeRenderer {
    /**
     * Depth is tested with LESS_THAN_OR_EQUAL but never written, so overlapping translucent smoke
     * layers do not occlude each other; culling is off so quads show from both sides.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(id("pipeline/yang_giant_hand_smoke"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * The order is meaningful: a quad with texture index n is drawn with the nth render type built
     * from this list.
     */
    private static final List<String> TEXTURES = List.of("smoke_atlas", "smoke_fibre", "smoke_chip");
    /**
     * Replaced as a whole by the reload listener and read once per submit; until the first reload
     * it is empty and submit draws nothing.
     */
    private static volatile List<RenderType> materials = List.of();

    /**
     * Registers the smoke pipeline and a reload listener that builds one render type per texture.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(id("yang_smoke"),
                new SimplePreparableReloadListener<List<Identifier>>() {
                    @Override
                    protected List<Identifier> prepare(ResourceManager resources, ProfilerFiller profiler) {
                        return TEXTURES.stream().map(name -> {
                            Identifier texture = id("textures/vfx/yang_giant_hands/" + name + ".png");
                            // A missing texture throws during prepare, so the reload fails before
                            // apply can replace the current render types.
                            if (resources.getResource(texture).isEmpty()) {
                                throw new IllegalStateException("Missing Yang smoke texture " + texture);
                            }
                            return texture;
                        }).toList();
                    }

                    @Override
                    protected void apply(List<Identifier> checked, ResourceManager resources, ProfilerFiller profiler) {
                        // One render type per checked texture, in the same order, named after the
                        // texture path and sorted on upload as translucent geometry.
                        materials = checked.stream().map(texture -> RenderType.create(
                                "carmen_yang_" + texture.getPath(),
                                RenderSetup.builder(PIPELINE).withTexture("Sampler0", texture)
                                        .sortOnUpload().createRenderSetup())).toList();
                        // Existing sword emitters are discarded every time the render types are
                        // rebuilt.
                        YangSwordSmoke.clear();
                    }
                }));
    }

    /**
     * Submits precomputed smoke quads, grouped by texture. No simulation happens in the submit callback.
     */
    static void submit(List<YangHandSmoke.Quad> smoke, PoseStack pose, SubmitNodeCollector collector) {
        // Local snapshot, so a reload that swaps the list cannot change it partway through the
        // loop.
        List<RenderType> loaded = materials;
        for (int n = 0; n < loaded.size(); n++) {
            int texture = n;
            // Quads are grouped by texture index; an index outside 0 to size minus one matches no
            // render type and is never drawn.
            List<YangHandSmoke.Quad> quads = smoke.stream().filter(q -> q.texture() == texture).toList();
            if (!quads.isEmpty()) {
                // Each texture gets its own order slot, 2, 3 and 4 for the three textures, and
                // each quad emits its four corners a, b, c, d in sequence.
                collector.order(2 + n).submitCustomGeometry(pose, loaded.get(n), (matrix, buffer) -> {
                    for (YangHandSmoke.Quad q : quads) {
                        vertex(buffer, matrix, q.a()); vertex(buffer, matrix, q.b());
                        vertex(buffer, matrix, q.c()); vertex(buffer, matrix, q.d());
                    }
                });
            }
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, YangHandSmoke.Vertex v) {
        YangHandSmoke.Vec p = v.point();
        // Alpha 0..1 is scaled to a byte and clamped, so 0.5 gives 127 and 1.2 gives 255; it goes
        // in the top byte with white RGB, and light 0xF000F0 is full brightness.
        int alpha = Math.clamp((int) (v.alpha() * 255.0f), 0, 255);
        buffer.addVertex(pose.pose(), (float) p.x(), (float) p.y(), (float) p.z())
                .setColor((alpha << 24) | 0x00FFFFFF).setUv(v.u(), v.v())
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    /**
     * All identifiers here live in the carmen namespace.
     */
    private static Identifier id(String path) {
        return Identifier.parse("carmen:" + path);
    }

    private YangSmokeRenderer() {}
}
