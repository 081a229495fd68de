/*
 * Loads an arena scene from a JSON resource on each client resource reload and draws it with a sky
 * box whenever the client is in the arena dimension. prepare reads the scene and checks that its
 * textures exist, then apply turns each mesh into a Draw: a render type plus one packed colour per
 * vertex. These are published through the volatile static draws list. Each frame, extract stores a
 * Frame snapshot of the camera relative to the nearest arena centre, or null outside the arena,
 * and submit uses that snapshot to queue the sky cube, then solid and water meshes, then fog
 * meshes sorted far to near.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RicardoArenaAssets;
import dev.carmen.registry.ModWorldgen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class RicardoArenaRenderer
        extends SimplePreparableReloadListener<RicardoArenaAssets.Scene> {

    /**
     * Serves both as the reload listener's id and as the path of the scene file read in prepare.
     */
    private static final Identifier SCENE =
            Identifier.parse("carmen:ricardo/arena/scene.json");
    private static final RenderPipeline TEXTURED = pipeline("textured", true, false);
    private static final RenderPipeline SOLID = pipeline("solid", false, false);
    private static final RenderPipeline WATER = pipeline("water", true, false);
    private static final RenderPipeline MIST = pipeline("mist", true, true);
    /**
     * Sky cube pipeline: position-only quads with the depth test on and depth writes off, so later
     * geometry is never hidden by it.
     */
    private static final RenderPipeline SKY =
            RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                    .withLocation(Identifier.parse("carmen:pipeline/ricardo_sky"))
                    .withVertexShader(Identifier.parse("carmen:core/ricardo_sky"))
                    .withFragmentShader(Identifier.parse("carmen:core/ricardo_sky"))
                    .withVertexFormat(DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS)
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(
                            CompareOp.LESS_THAN_OR_EQUAL, false))
                    .build();
    /**
     * One mesh ready to draw: its render type and its ARGB colours, indexed by vertex number.
     */
    private record Draw(
            RicardoArenaAssets.Mesh mesh,
            RenderType type,
            int[] colors) {
        /**
         * Squared distance from the mesh origin to the arena-relative camera. It is used only to
         * sort fog meshes, so no square root is needed.
         */
        double distance(Frame frame) {
            return Math.pow(mesh.x() - frame.x(), 2)
                    + Math.pow(mesh.y() - frame.y(), 2)
                    + Math.pow(mesh.z() - frame.z(), 2);
        }
    }
    /**
     * Per-frame snapshot passed from extract to submit: the camera in arena coordinates, the time
     * in seconds, and the camera's far distance.
     */
    private record Frame(
            List<Draw> draws,
            double x,
            double y,
            double z,
            double seconds,
            float far) {
    }
    private static final ContextKey<Frame> FRAME =
            new ContextKey<>(Identifier.parse("carmen:ricardo_arena"));
    /**
     * Written by apply during a reload and read by extract each frame. It is always replaced as a
     * whole by an immutable list, so readers never see a half-built list.
     */
    private static volatile List<Draw> draws = List.of();
    /**
     * Built lazily by submit and reset to null when pipelines are registered, so the next submit
     * rebuilds it.
     */
    private static RenderType sky;

    /**
     * Builds a triangle pipeline with culling off. Translucent pipelines skip depth writes and
     * blend. Textured pipelines take UVs and a Sampler0 texture. The fragment shader is the
     * vanilla one when translucent; otherwise it is a water, textured or solid arena shader.
     */
    private static RenderPipeline pipeline(
            String name,
            boolean textured,
            boolean translucent) {
        RenderPipeline.Builder builder =
                RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                        .withLocation(Identifier.parse("carmen:pipeline/ricardo_" + name))
                        .withVertexFormat(textured
                                        ? DefaultVertexFormat.POSITION_TEX_COLOR
                                        : DefaultVertexFormat.POSITION_COLOR,
                                VertexFormat.Mode.TRIANGLES)
                        .withCull(false)
                        .withDepthStencilState(new DepthStencilState(
                                CompareOp.LESS_THAN_OR_EQUAL, !translucent));
        if (textured) {
            builder.withVertexShader("core/position_tex_color");
        } else {
            builder.withVertexShader("core/position_color");
        }
        if (translucent) {
            builder.withFragmentShader("core/position_tex_color");
        } else if (textured) {
            if (name.equals("water")) {
                builder.withFragmentShader(Identifier.parse("carmen:core/ricardo_water"));
            } else {
                builder.withFragmentShader(Identifier.parse("carmen:core/ricardo_textured"));
            }
        } else {
            builder.withFragmentShader(Identifier.parse("carmen:core/ricardo_solid"));
        }
        if (textured) {
            builder.withSampler("Sampler0");
        }
        if (translucent) {
            builder.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
        }
        return builder.build();
    }

    /**
     * Reload and pipeline hooks go on the given mod bus. Per-frame render and fog hooks go on the
     * NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) ->
                event.addListener(SCENE, new RicardoArenaRenderer()));
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            for (RenderPipeline pipeline : List.of(TEXTURED, SOLID, WATER, MIST, SKY)) {
                event.registerPipeline(pipeline);
            }
            sky = null;
        });
        NeoForge.EVENT_BUS.addListener(RicardoArenaRenderer::extract);
        NeoForge.EVENT_BUS.addListener(RicardoArenaRenderer::submit);
        // Overrides the fog colour only while the client level is the arena dimension; elsewhere
        // the event is left untouched.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && level.dimension()
                    .equals(ModWorldgen.RICARDO_ARENA)) {
                event.setRed(0.26F);
                event.setGreen(0.43F);
                event.setBlue(0.29F);
            }
        });
    }

    /**
     * Runs in the reload's prepare phase. A missing texture throws from getResourceOrThrow here,
     * so the reload fails before apply runs.
     */
    @Override
    protected RicardoArenaAssets.Scene prepare(
            ResourceManager manager,
            ProfilerFiller profiler) {
        try (var reader = manager.openAsReader(SCENE)) {
            RicardoArenaAssets.Scene scene = RicardoArenaAssets.read(reader);
            for (var texture : scene.textures().values()) {
                manager.getResourceOrThrow(Identifier.parse(texture.path()));
            }
            return scene;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Ricardo arena", error);
        }
    }

    /**
     * Builds one Draw per scene mesh, in scene order. The shading is baked into the colours here,
     * so per-frame work only adjusts alpha and positions.
     */
    @Override
    protected void apply(
            RicardoArenaAssets.Scene scene,
            ResourceManager manager,
            ProfilerFiller profiler) {
        ArrayList<Draw> result = new ArrayList<>();
        int index = 0;
        for (RicardoArenaAssets.Mesh mesh : scene.meshes()) {
            // A solid material has no texture, so it always takes the solid pipeline. Otherwise
            // role is checked before material, so fog and water meshes get their own pipeline
            // whatever their texture is.
            RenderPipeline pipeline = mesh.material().equals("solid")
                    ? SOLID
                    : mesh.role().equals("fog")
                    ? MIST
                    : mesh.role().equals("water")
                    ? WATER
                    : TEXTURED;
            RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline);
            // Solid meshes bind no texture. Any other material must be a key of the scene's
            // texture map.
            if (!mesh.material().equals("solid")) {
                setup.withTexture("Sampler0", Identifier.parse(
                        scene.textures().get(mesh.material()).path()));
            }
            float[] vertices = mesh.vertices();
            int[] colors = new int[mesh.vertexCount()];
            // Each vertex is 12 floats: position, normal, uv, rgba.
            for (int i = 0; i < colors.length; i++) {
                int offset = i * 12;
                // Fog is brightened by a fixed 1.13. Other meshes get Lambert shading against
                // light direction (-0.25, 1, 0.35), whose squared length is 1.185; the dot product
                // is normalised by sqrt(1.185), giving shade between 0.77 and 1. Example: normal
                // (0, 1, 0) gives dot 1/1.0886 = 0.919 and shade 0.77 + 0.23 * 0.919 = 0.981; a
                // downward normal gives 0.77.
                float shade = mesh.role().equals("fog")
                        ? 1.13F
                        : (float) (0.77 + 0.23 * Math.max(0, (
                        -0.25 * vertices[offset + 3]
                                + vertices[offset + 4]
                                + 0.35 * vertices[offset + 5])
                        / Math.sqrt(1.185)));
                // Packs ARGB: alpha comes from the vertex's own alpha unshaded, and RGB is
                // multiplied by shade. channel clamps values that shade pushes past 1, as 1.13 can
                // for fog.
                colors[i] =
                        channel(vertices[offset + 11]) << 24
                                | channel(vertices[offset + 8] * shade) << 16
                                | channel(vertices[offset + 9] * shade) << 8
                                | channel(vertices[offset + 10] * shade);
            }
            // The counter gives each mesh a distinct render type name.
            result.add(new Draw(mesh,
                    RenderType.create("carmen_ricardo_" + index++,
                            setup.createRenderSetup()),
                    colors));
        }
        draws = List.copyOf(result);
    }

    /**
     * Maps [0, 1] to 0–255 with clamping and rounding. Example: 0.5 gives 127.5, which rounds to
     * 128; 1.3 clamps to 255.
     */
    private static int channel(double value) {
        return (int) Math.round(Math.clamp(value, 0, 1) * 255);
    }

    /**
     * Storing null clears the previous frame's data, so submit draws nothing outside the arena,
     * with no player, or before a scene has loaded.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        LocalPlayer player = Minecraft.getInstance().player;
        if (!event.getLevel().dimension().equals(ModWorldgen.RICARDO_ARENA)
                || player == null
                || draws.isEmpty()) {
            state.setRenderData(FRAME, null);
            return;
        }
        // The arena centre nearest the player's block x/z becomes the scene origin, with y 65 (64
        // + 1) as the origin height. Example: camera y 70 gives frame y 5.
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                player.blockPosition().getX(),
                player.blockPosition().getZ());
        CameraRenderState camera = state.cameraRenderState;
        // Game time plus the partial tick gives smooth time; multiplied by 0.05 it becomes seconds
        // at 20 ticks per second.
        double ticks = (double) event.getLevel().getGameTime()
                + Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        state.setRenderData(FRAME, new Frame(draws,
                camera.pos.x - center.x(),
                camera.pos.y - 64 - 1,
                camera.pos.z - center.z(),
                ticks * 0.05,
                camera.depthFar));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) {
            return;
        }
        if (sky == null) {
            sky = RenderType.create("carmen_ricardo_sky",
                    RenderSetup.builder(SKY).createRenderSetup());
        }
        // The sky uses order -200, below the 0 used for meshes and the 20 and upward used for fog.
        event.getSubmitNodeCollector().order(-200)
                .submitCustomGeometry(event.getPoseStack(), sky,
                        (pose, buffer) -> {
                            // Keeps the cube well inside the far distance. Its corners lie at
                            // radius * sqrt(3), about 0.52 of far. Example: far 512 gives radius
                            // 153.6; far 2000 hits the 400 cap.
                            float radius = Math.min(400, frame.far() * 0.3F);
                            // Corners 0–3 lie on the bottom (y = -1) and corners 4–7 on the top.
                            int[][] corners = {
                                    {-1, -1, -1}, {1, -1, -1},
                                    {1, -1, 1}, {-1, -1, 1},
                                    {-1, 1, -1}, {1, 1, -1},
                                    {1, 1, 1}, {-1, 1, 1}
                            };
                            // Six faces of four corner indices each; SKY has culling off, so
                            // winding order does not matter.
                            for (int[] face : new int[][]{
                                    {0, 3, 2, 1}, {4, 5, 6, 7},
                                    {0, 1, 5, 4}, {1, 2, 6, 5},
                                    {2, 3, 7, 6}, {3, 0, 4, 7}
                            }) {
                                for (int k : face) {
                                    buffer.addVertex(pose.pose(),
                                            corners[k][0] * radius,
                                            corners[k][1] * radius,
                                            corners[k][2] * radius);
                                }
                            }
                        });
        // Non-fog meshes keep scene order. Fog meshes follow, sorted farthest first so their
        // translucent layers blend back to front.
        ArrayList<Draw> ordered = new ArrayList<>();
        frame.draws().stream()
                .filter(draw -> !draw.mesh().role().equals("fog"))
                .forEach(ordered::add);
        frame.draws().stream()
                .filter(draw -> draw.mesh().role().equals("fog"))
                .sorted(Comparator.comparingDouble((Draw draw) -> draw.distance(frame)).reversed())
                .forEach(ordered::add);
        // Each fog draw gets its own increasing order, so the draws keep the far-to-near sort
        // order.
        int mistOrder = 20;
        for (Draw draw : ordered) {
            boolean water = draw.mesh().role().equals("water");
            boolean mist = draw.mesh().role().equals("fog");
            event.getSubmitNodeCollector()
                    .order(mist ? mistOrder++ : 0)
                    .submitCustomGeometry(event.getPoseStack(), draw.type(),
                            (pose, buffer) -> {
                                float[] v = draw.mesh().vertices();
                                // Fleet meshes shrink toward the camera when the far distance is
                                // short. Example: far 256 gives 256 * 0.65 / 500 = 0.333; far 800
                                // gives 1.04, capped at 1.
                                float scale = draw.mesh().role().equals("fleet")
                                        ? Math.min(1, frame.far() * 0.65F / 500)
                                        : 1;
                                // index walks the 12-float vertex records, and vertex indexes the
                                // matching precomputed colour.
                                for (int index = 0, vertex = 0;
                                        index < v.length;
                                        index += 12, vertex++) {
                                    double x = v[index];
                                    double y = v[index + 1];
                                    double z = v[index + 2];
                                    float u = v[index + 6];
                                    // V is flipped here.
                                    float texV = 1 - v[index + 7];
                                    // Water bobs by up to 0.18 blocks along a travelling sine. Its
                                    // UVs are replaced by a planar mapping that repeats every 45
                                    // blocks and scrolls slowly over time.
                                    if (water) {
                                        y += Math.sin(x * 0.18 + z * 0.13
                                                + frame.seconds() * 0.6) * 0.18;
                                        u = (float) (x / 45
                                                + frame.seconds() * 0.002);
                                        texV = (float) (z / 45
                                                - frame.seconds() * 0.001);
                                    }
                                    int color = draw.colors()[vertex];
                                    // Fog alpha flickers between 0.76 and 1.0 of its stored alpha.
                                    // For other meshes, the stored alpha is ignored and the value
                                    // of RicardoArenaAssets.fog for the vertex and camera
                                    // positions is used instead.
                                    int alpha = mist
                                            ? (int) ((color >>> 24)
                                            * (0.88 + 0.12 * Math.sin(
                                            frame.seconds() * 0.1 + x * 0.025)))
                                            : channel(RicardoArenaAssets.fog(x, y, z,
                                            frame.x(), frame.y(), frame.z()));
                                    // Keeps the baked RGB and swaps in the new alpha bits.
                                    color = (color & 0xffffff) | alpha << 24;
                                    // Positions are relative to the arena-space camera, so fleet
                                    // scaling happens about the camera.
                                    VertexConsumer out = buffer
                                            .addVertex(pose.pose(),
                                                    (float) ((x - frame.x()) * scale),
                                                    (float) ((y - frame.y()) * scale),
                                                    (float) ((z - frame.z()) * scale));
                                    // The solid pipeline's vertex format has no UV element, so UVs
                                    // are set only for textured formats.
                                    if (!draw.mesh().material().equals("solid")) {
                                        out.setUv(u, texV);
                                    }
                                    out.setColor(color);
                                }
                            });
        }
    }
}
