/*
 * Draws an opaque black horizontal plane at a fixed world height whenever the client is in the
 * Pianist arena dimension. extract records in the level render state, once per frame, whether the
 * current level is that dimension. submit reads that flag and, only when it is true, queues one
 * camera-centred quad that reaches the far plane in every horizontal direction. The render type is
 * created lazily on the first frame that needs it, after the pipeline has been registered.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.registry.ModWorldgen;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Opaque black plane at a fixed height in the Pianist arena. */
public final class PianistVoidRenderer {
    /**
     * World height of the plane.
     */
    private static final double Y = 49.0;
    /**
     * Per-frame flag carried from extraction to submission.
     */
    private static final ContextKey<Boolean> ACTIVE = new ContextKey<>(Identifier.parse("carmen:pianist_void"));
    /**
     * Position-colour quads with depth writes on, so geometry behind the plane fails the depth
     * test.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/pianist_void")).withVertexShader("core/position_color")
            .withFragmentShader("core/position_color").withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true)).build();
    private static RenderType material;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        NeoForge.EVENT_BUS.addListener(PianistVoidRenderer::extract);
        NeoForge.EVENT_BUS.addListener(PianistVoidRenderer::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(ACTIVE, event.getLevel().dimension().equals(ModWorldgen.PIANIST_ARENA));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // A missing flag and false both skip drawing.
        if (!Boolean.TRUE.equals(event.getLevelRenderState().getRenderData(ACTIVE))) return;
        if (material == null) material = RenderType.create("carmen_pianist_void", RenderSetup.builder(PIPELINE).createRenderSetup());
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // Vertices are relative to the camera: at camera height 64 the plane sits at 49 − 64 =
        // −15. It spans depthFar each way, so its edges reach the far plane horizontally.
        float y = (float) (Y - camera.pos.y), extent = camera.depthFar;
        // Culling is off in the pipeline, so the quad shows from above and from below.
        event.getSubmitNodeCollector().order(-2).submitCustomGeometry(event.getPoseStack(), material, (pose, buffer) -> {
            buffer.addVertex(pose.pose(), -extent, y, -extent).setColor(0xFF000000);
            buffer.addVertex(pose.pose(), -extent, y, extent).setColor(0xFF000000);
            buffer.addVertex(pose.pose(), extent, y, extent).setColor(0xFF000000);
            buffer.addVertex(pose.pose(), extent, y, -extent).setColor(0xFF000000);
        });
    }

    private PianistVoidRenderer() {}
}
