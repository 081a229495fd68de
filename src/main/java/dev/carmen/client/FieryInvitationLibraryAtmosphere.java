/*
 * Draws a translucent haze over the library arena as one custom-geometry batch. During level
 * render-state extraction it decides whether haze applies this frame: the scene must be active and
 * not in phase two, the camera must not be in fluid fog, and the camera entity must not be
 * blinded. If it applies, it builds or reuses a camera-dependent mesh and hands it to the submit
 * event through a render-data key. Two static fields are shared between the handlers: the lazily
 * created render type and the last mesh with its camera pose. Pipeline registration clears both.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.boss.FieryInvitationLibraryHaze;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FieryInvitationLibraryAtmosphere {
    /**
     * Position-colour quads with translucent blending and no face culling. They are depth-tested
     * with LESS_THAN_OR_EQUAL, and the false flag keeps the haze from writing depth.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/fiery_library_haze"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Carries this frame's mesh from extract to submit; a null value means draw nothing.
     */
    private static final ContextKey<FieryInvitationLibraryHaze.Mesh> FRAME = new ContextKey<>(Identifier.parse("carmen:fiery_library_haze"));
    /**
     * Built on first use in submit and dropped whenever the pipeline is registered again.
     */
    private static RenderType material;
    // Last built haze mesh, reused while the camera position, orientation and far plane stay unchanged.
    private record CachedMesh(double x, double y, double z, float qx, float qy, float qz, float qw, double far, FieryInvitationLibraryHaze.Mesh mesh) {}
    private static CachedMesh cachedMesh;

    private FieryInvitationLibraryAtmosphere() {}

    /**
     * The pipeline listener goes on the given mod bus, while extract and submit listen on the game
     * event bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            material = null;
            cachedMesh = null;
        });
        NeoForge.EVENT_BUS.addListener(FieryInvitationLibraryAtmosphere::extract);
        NeoForge.EVENT_BUS.addListener(FieryInvitationLibraryAtmosphere::submit);
    }

    /**
     * Blindness or darkness on the camera entity suppresses the haze; any non-living camera entity
     * does not.
     */
    static boolean obscured() {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        return entity instanceof LivingEntity living && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        CameraRenderState camera = state.cameraRenderState;
        if (!FieryInvitationSceneClient.active() || FieryInvitationSceneClient.phaseTwo() || camera.fogType != FogType.NONE || obscured()) {
            // Clearing the cache as well as the frame data forces a rebuild when haze comes back.
            cachedMesh = null;
            state.setRenderData(FRAME, null);
            return;
        }

        // Camera position is made relative to the arena centre and a floor at Y 64. A camera at x
        // 1010 with centre x 1000 gives cx 10.
        double cx = camera.pos.x - FieryInvitationSceneClient.centerX();
        double cy = camera.pos.y - 64.0;
        double cz = camera.pos.z - FieryInvitationSceneClient.centerZ();
        Quaternionf orientation = camera.orientation;
        // Exact equality on every component means any movement, turn or far-plane change rebuilds
        // the mesh.
        if (cachedMesh != null && cachedMesh.x() == cx && cachedMesh.y() == cy && cachedMesh.z() == cz
            && cachedMesh.qx() == orientation.x() && cachedMesh.qy() == orientation.y() && cachedMesh.qz() == orientation.z()
            && cachedMesh.qw() == orientation.w() && cachedMesh.far() == camera.depthFar) {
            state.setRenderData(FRAME, cachedMesh.mesh());
            return;
        }
        // The camera's basis vectors, with forward along -Z as in the camera's local frame, passed
        // as plain arrays to the mesh builder.
        Vector3f right = new Vector3f(1F, 0F, 0F).rotate(camera.orientation);
        Vector3f up = new Vector3f(0F, 1F, 0F).rotate(camera.orientation);
        Vector3f forward = new Vector3f(0F, 0F, -1F).rotate(camera.orientation);
        var mesh = FieryInvitationLibraryHaze.mesh(cx, cy, cz,
            new double[]{right.x, right.y, right.z},
            new double[]{up.x, up.y, up.z},
            new double[]{forward.x, forward.y, forward.z},
            camera.depthFar);
        cachedMesh = new CachedMesh(cx, cy, cz, orientation.x(), orientation.y(), orientation.z(),
            orientation.w(), camera.depthFar, mesh);
        state.setRenderData(FRAME, mesh);
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        var frame = event.getLevelRenderState().getRenderData(FRAME);
        // An empty colour array means a mesh with no vertices, so nothing is submitted.
        if (frame == null || frame.colors().length == 0) {
            return;
        }
        if (material == null) {
            material = RenderType.create("carmen_fiery_library_haze", RenderSetup.builder(PIPELINE).createRenderSetup());
        }
        // The vertex count comes from colors, and vertex i reads positions 3i to 3i+2. Vertex 2
        // uses entries 6, 7 and 8, and every four vertices form one quad.
        event.getSubmitNodeCollector().order(20).submitCustomGeometry(event.getPoseStack(), material, (pose, buffer) -> {
            for (int i = 0; i < frame.colors().length; i++) {
                buffer.addVertex(pose.pose(), frame.positions()[i * 3], frame.positions()[i * 3 + 1],
                    frame.positions()[i * 3 + 2]).setColor(frame.colors()[i]);
            }
        });
    }

}
