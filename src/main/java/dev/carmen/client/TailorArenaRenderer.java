/*
 * Loads the arena scene on each client resource reload and draws it, with a surrounding sky cube,
 * after opaque world features while the player is in the arena dimension. prepare parses the scene
 * text and binary geometry off the main path, and apply publishes the result into the static scene
 * field. extract copies that scene into a per-frame Frame on the level render state, along with
 * the camera position relative to the nearest arena center, the time and the far plane. render
 * reads the Frame, rebuilds the GPU buffers when the scene instance changed, writes a 32-byte
 * uniform block and issues two draws. Logging out frees the buffers, and a fog listener tints the
 * dimension.
 */
package dev.carmen.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.TailorArenaAssets;
import dev.carmen.core.boss.TailorArenaAssets.Scene;
import dev.carmen.registry.ModWorldgen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class TailorArenaRenderer extends SimplePreparableReloadListener<Scene> {
    /**
     * Read as text and also used as the id of the reload listener registered in register.
     */
    private static final Identifier SCENE = Identifier.parse("carmen:tailor/arena/scene.json");
    private static final Identifier GEOMETRY = Identifier.parse("carmen:tailor/arena/geometry.bin");
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/tailor/arena.png");
    /**
     * Environment pipeline: samples Sampler0 and writes depth, because pipeline is called with
     * sky=false.
     */
    private static final RenderPipeline ENV = pipeline("tailor_library", false).withSampler("Sampler0")
            .withVertexShader(Identifier.parse("carmen:core/tailor_library"))
            .withFragmentShader(Identifier.parse("carmen:core/tailor_library")).build();
    /**
     * Sky pipeline: depth-tested but without depth writes, so the cube drawn first cannot hide the
     * environment geometry drawn after it in the same pass.
     */
    private static final RenderPipeline SKY = pipeline("tailor_sky", true)
            .withVertexShader(Identifier.parse("carmen:core/tailor_sky"))
            .withFragmentShader(Identifier.parse("carmen:core/tailor_sky")).build();
    /**
     * Per-frame snapshot handed from extract to render through the render state. It carries the
     * Scene reference so that render can tell when a reload replaced it.
     */
    private record Frame(Scene scene, double x, double y, double z, float time, float far) {}
    private static final ContextKey<Frame> FRAME = new ContextKey<>(Identifier.parse("carmen:tailor_arena"));
    /**
     * Written by apply and read by extract. volatile makes the newest reference visible to
     * whichever thread reads it next; null until the first successful reload.
     */
    private static volatile Scene scene;
    /**
     * Buffers for the scene last drawn. Only render and release touch it, and it is null before
     * the first arena frame and after a logout.
     */
    private static Gpu gpu;

    /**
     * Both pipelines draw triangle lists in POSITION_TEX_COLOR_NORMAL with the shared TailorFrame
     * uniform block. Culling is off, so both windings render. The sky flag only inverts the
     * depth-write switch.
     */
    private static RenderPipeline.Builder pipeline(final String name, final boolean sky) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + name))
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.TRIANGLES)
                .withUniform("TailorFrame", UniformType.UNIFORM_BUFFER).withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, !sky));
    }

    /**
     * Reload listeners and pipelines go on the supplied bus. Extraction, drawing, logout cleanup
     * and fog go on the game bus.
     */
    public static void register(final IEventBus bus) {
        bus.addListener((final AddClientReloadListenersEvent event) -> event.addListener(SCENE, new TailorArenaRenderer()));
        bus.addListener((final RegisterRenderPipelinesEvent event) -> { event.registerPipeline(ENV); event.registerPipeline(SKY); });
        NeoForge.EVENT_BUS.addListener(TailorArenaRenderer::extract);
        NeoForge.EVENT_BUS.addListener(TailorArenaRenderer::render);
        // Frees GPU memory on disconnect; the next arena frame recreates it from the current
        // scene.
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> release());
        NeoForge.EVENT_BUS.addListener((final ViewportEvent.ComputeFogColor event) -> {
            final ClientLevel level = Minecraft.getInstance().level;
            // Only the arena dimension changes the fog colour; elsewhere the event is left as it
            // was.
            if (level != null && level.dimension().equals(ModWorldgen.TAILOR_ARENA)) {
                event.setRed(0.112f); event.setGreen(0.19f); event.setBlue(0.245f);
            }
        });
    }

    @Override protected Scene prepare(final ResourceManager manager, final ProfilerFiller profiler) {
        // try-with-resources closes both streams even when parsing fails. The texture is only
        // checked for existence here, so a missing file fails the reload instead of the first
        // draw.
        try (BufferedReader reader = manager.openAsReader(SCENE); InputStream binary = manager.open(GEOMETRY)) {
            manager.getResourceOrThrow(TEXTURE);
            return TailorArenaAssets.read(reader, binary.readAllBytes());
        } catch (final IOException error) { throw new IllegalStateException("Cannot load Literature arena", error); }
    }

    @Override protected void apply(final Scene data, final ResourceManager manager, final ProfilerFiller profiler) {
        // Replacing the reference is enough: render compares gpu.source by identity and re-uploads
        // on the next frame.
        scene = data;
    }

    private static void extract(final ExtractLevelRenderStateEvent event) {
        final LevelRenderState state = event.getRenderState();
        final LocalPlayer player = Minecraft.getInstance().player;
        // Writing null instead of returning early makes sure render sees no frame outside the
        // arena, without a player, or before the assets have loaded.
        if (!event.getLevel().dimension().equals(ModWorldgen.TAILOR_ARENA) || player == null || scene == null) {
            state.setRenderData(FRAME, null);
            return;
        }
        // The center is chosen from the player's block position, while the offsets below use the
        // camera position.
        final BossArenaLayout.Center c = BossArenaLayout.nearestCenter(player.blockPosition().getX(), player.blockPosition().getZ());
        final CameraRenderState camera = state.cameraRenderState;
        // Ticks are converted to seconds at 20 per tick: game time 200 with a partial tick of 0.5
        // gives 200.5 × 0.05 = 10.025.
        final float time = (event.getLevel().getGameTime() + Minecraft.getInstance()
                .getDeltaTracker().getGameTimeDeltaPartialTick(false)) * 0.05f;
        // Camera position relative to the nearest arena center
        state.setRenderData(FRAME, new Frame(scene, camera.pos.x - c.x(),
                camera.pos.y - 64d - 1d, camera.pos.z - c.z(), time, camera.depthFar));
    }

    private static void render(final RenderLevelStageEvent.AfterOpaqueFeatures event) {
        final Frame f = event.getLevelRenderState().getRenderData(FRAME);
        // No frame means extract rejected this frame, so nothing is drawn and no buffers are
        // created.
        if (f == null) return;
        // Identity check: a reload produces a new Scene instance, so the old buffers are closed
        // before the new ones are uploaded.
        if (gpu == null || gpu.source != f.scene()) { release(); gpu = new Gpu(f.scene()); }
        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Staging memory for eight floats in native order, freed in the finally block even when
        // the write throws.
        final ByteBuffer data = MemoryUtil.memAlloc(32).order(ByteOrder.nativeOrder());
        try {
            // Layout: relative x, y and z, then time, then 30% of the far plane capped at 400,
            // then the far plane, then two zero pads. A far plane of 512 gives 153.6; 2000 would
            // give 600, capped to 400.
            data.putFloat((float) f.x()).putFloat((float) f.y()).putFloat((float) f.z()).putFloat(f.time())
                    .putFloat(Math.min(400f, f.far() * 0.30f)).putFloat(f.far()).putFloat(0f).putFloat(0f).flip();
            encoder.writeToBuffer(gpu.frame.slice(), data);
        } finally { MemoryUtil.memFree(data); }
        final RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Override targets, when set, take priority over the main render target for both colour
        // and depth.
        final GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        final GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        // Model-view from the event, with an all-ones colour, a zero offset and an identity
        // texture matrix.
        final GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                event.getModelViewMatrix(), new Vector4f(1f), new Vector3f(), new Matrix4f());
        final GpuTextureView texture = Minecraft.getInstance().getTextureManager()
                .getTexture(TEXTURE).getTextureView();
        final GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // Empty clear options keep the colour and depth already drawn, so the arena composites
        // over the world.
        try (RenderPass pass = encoder.createRenderPass(() -> "Literature library", color,
                OptionalInt.empty(), depth, OptionalDouble.empty())) {
            // The sky goes first: its 36 vertices are the cube built in Gpu, and because it leaves
            // depth unwritten, the environment is still tested only against the world's depth.
            pass.setPipeline(SKY); RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform); pass.setUniform("TailorFrame", gpu.frame);
            pass.setVertexBuffer(0, gpu.sky); pass.draw(0, 36);
            pass.setPipeline(ENV); pass.bindTexture("Sampler0", texture, sampler);
            // The vertex count comes from the scene, so it must match the geometry uploaded from
            // source.vertices().
            pass.setVertexBuffer(0, gpu.geometry); pass.draw(0, f.scene().count());
        }
    }

    /**
     * Safe to call repeatedly; nulling gpu forces render to rebuild.
     */
    private static void release() { if (gpu != null) { gpu.close(); gpu = null; } }

    private static GpuBuffer upload(final String name, final byte[] bytes) {
        // Copies the array off-heap for the upload, and the finally block frees that copy even
        // when buffer creation throws.
        final ByteBuffer data = MemoryUtil.memAlloc(bytes.length);
        try { data.put(bytes).flip(); return RenderSystem.getDevice().createBuffer(() -> name, 32, data); }
        finally { MemoryUtil.memFree(data); }
    }

    /**
     * Owns the three buffers built for one Scene, and remembers that Scene for the identity check
     * in render.
     */
    private static final class Gpu implements AutoCloseable {
        final Scene source; GpuBuffer geometry, sky, frame;
        Gpu(final Scene source) {
            this.source = source;
            try {
            geometry = upload("Literature saved geometry", source.vertices());
            // 32 bytes matches the uniform block written each frame in render.
            frame = RenderSystem.getDevice().createBuffer(() -> "Literature frame", 136, 32L);
            // Unit cube as 36 vertices at a 28-byte stride; only positions are written
            final ByteBuffer data = ByteBuffer.allocate(36 * 28).order(ByteOrder.LITTLE_ENDIAN);
            // The eight corners of a cube spanning -1..1 on every axis.
            final int[][] c = {{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
            // Each face lists four corners, split into the triangles (0,1,2) and (0,2,3): 6 faces
            // × 6 gives the 36 vertices drawn for the sky.
            for (final int[] face : new int[][] {{0,3,2,1},{4,5,6,7},{0,4,7,3},{1,2,6,5},{3,7,6,2},{0,1,5,4}})
                for (final int k : new int[] {0,1,2,0,2,3}) { final int p = data.position(); for (final int v : c[face[k]]) data.putFloat(v); data.position(p + 28); }
            sky = upload("Literature atmosphere", data.array());
            } catch (final RuntimeException error) { close(); throw error; }
        }
        /**
         * Each buffer is null-checked because the constructor may fail before all three exist.
         */
        @Override public void close() { if (geometry != null) geometry.close(); if (sky != null) sky.close(); if (frame != null) frame.close(); }
    }
}
