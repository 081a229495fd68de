/*
 * Loads the Moonlit Forest arena scene on resource reload and draws it, with a sky cube, into the
 * level after opaque features whenever the client is in the arena dimension. Each frame, extract
 * finds the nearest arena centre, feeds nearby wolves into the shared lighting state and stores a
 * camera-relative Frame in the render state. render reads that Frame, fills the uniform buffer and
 * issues two draws. GPU buffers live in a lazily built Gpu holder that is rebuilt when the scene
 * reference changes and closed on logout. Fog colour follows the same lighting mode.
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

import dev.carmen.boss.RedWolfEntity;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RedWolfArenaAssets;
import dev.carmen.core.boss.RedWolfArenaLighting;
import dev.carmen.registry.ModWorldgen;

import java.io.IOException;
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
import net.minecraft.world.entity.Entity;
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

/** Draws the Moonlit Forest arena environment and applies its lighting. */
public final class RedWolfArenaRenderer extends SimplePreparableReloadListener<RedWolfArenaAssets.Scene> {
    private static final Identifier SCENE = Identifier.parse("carmen:red_wolf/arena.json");
    private static final Identifier GEOMETRY = Identifier.parse("carmen:red_wolf/arena.bin");
    private static final Identifier TEXTURE = Identifier.parse("carmen:red_wolf/arena.png");
    private static final Identifier SHADOW = Identifier.parse("carmen:red_wolf/moon_occlusion.png");

    /**
     * Textured forest pipeline with two samplers and depth writes on, so geometry drawn later is
     * tested against it.
     */
    private static final RenderPipeline ENV = pipeline("red_wolf_forest", false)
            .withSampler("Sampler0").withSampler("Sampler1")
            .withVertexShader(Identifier.parse("carmen:core/red_wolf_forest"))
            .withFragmentShader(Identifier.parse("carmen:core/red_wolf_forest")).build();
    /**
     * Sky pipeline built with depth writes off: it still depth-tests with less-than-or-equal, but
     * leaves the depth buffer untouched.
     */
    private static final RenderPipeline SKY = pipeline("red_wolf_sky", true)
            .withVertexShader(Identifier.parse("carmen:core/red_wolf_sky"))
            .withFragmentShader(Identifier.parse("carmen:core/red_wolf_sky")).build();

    /**
     * Values captured during extraction for the render step; x, y and z are the camera position
     * relative to the arena centre, not world coordinates.
     */
    private record Frame(RedWolfArenaAssets.Scene scene, double x, double y, double z, float time, float far,
                         RedWolfArenaLighting.Palette lighting) {
    }

    private static final ContextKey<Frame> FRAME = new ContextKey<>(Identifier.parse("carmen:red_wolf_arena"));

    /**
     * Written by apply and read by the event handlers; volatile makes a reloaded scene reference
     * visible across threads.
     */
    private static volatile RedWolfArenaAssets.Scene scene;
    private static Gpu gpu;
    /**
     * Shared by extract, the fog handler and logout; extract calls enter before observe and reads
     * mode afterwards.
     */
    private static final RedWolfArenaLighting.State lightingState = new RedWolfArenaLighting.State();

    /**
     * Common builder for both pipelines; culling is off so every cube and scene face is drawn
     * whichever way it winds, and the sky flag only switches depth writes.
     */
    private static RenderPipeline.Builder pipeline(String name, boolean sky) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + name))
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.TRIANGLES)
                .withUniform("RedWolfFrame", UniformType.UNIFORM_BUFFER)
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, !sky));
    }

    /**
     * Reload and pipeline registration go on the mod bus passed in, while per-frame, fog and
     * logout handlers go on the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(SCENE, new RedWolfArenaRenderer()));
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(ENV);
            event.registerPipeline(SKY);
        });
        NeoForge.EVENT_BUS.addListener(RedWolfArenaRenderer::extract);
        NeoForge.EVENT_BUS.addListener(RedWolfArenaRenderer::render);
        // Leaving a server frees the GPU buffers and resets lighting, so the next world starts
        // from a fresh Gpu and state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            release();
            lightingState.clear();
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
            ClientLevel level = Minecraft.getInstance().level;
            // Fog is recoloured only inside the arena dimension once a scene has loaded, using the
            // fog colour of the current lighting mode.
            if (level != null && level.dimension().equals(ModWorldgen.RED_WOLF_ARENA) && scene != null) {
                RedWolfArenaLighting.Color fog = scene.lighting(lightingState.mode()).fog();
                event.setRed(fog.red()); event.setGreen(fog.green()); event.setBlue(fog.blue());
            }
        });
    }

    @Override
    protected RedWolfArenaAssets.Scene prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Both the JSON reader and the binary stream are closed by try-with-resources even when
        // parsing throws.
        try (var reader = manager.openAsReader(SCENE); var binary = manager.open(GEOMETRY)) {
            // Fails the reload early when either texture is absent, because getResourceOrThrow
            // throws an IOException that the catch below wraps.
            manager.getResourceOrThrow(TEXTURE); manager.getResourceOrThrow(SHADOW);
            return RedWolfArenaAssets.read(reader, binary.readAllBytes());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Moonlit forest arena", error);
        }
    }

    @Override
    protected void apply(RedWolfArenaAssets.Scene data, ResourceManager manager, ProfilerFiller profiler) {
        scene = data;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        LocalPlayer player = Minecraft.getInstance().player;
        // Clearing the frame makes render return at once, and clearing lighting stops a stale mode
        // carrying into the next arena visit.
        if (!event.getLevel().dimension().equals(ModWorldgen.RED_WOLF_ARENA) || player == null || scene == null) {
            state.setRenderData(FRAME, null); lightingState.clear(); return;
        }
        // The centre comes from the player's block position, not the camera, so a detached camera
        // still uses the player's arena.
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                player.blockPosition().getX(), player.blockPosition().getZ());
        CameraRenderState camera = state.cameraRenderState;
        lightingState.enter(event.getLevel(), center.x(), center.z());
        // Only wolves within a horizontal distance of 32 blocks of the centre count; for example a
        // wolf 20 east and 25 north is at about 32.02 and is ignored.
        for (Entity entity : event.getLevel().entitiesForRendering()) {
            if (entity instanceof RedWolfEntity wolf
                    && Math.hypot(wolf.getX() - center.x(), wolf.getZ() - center.z()) <= 32.0D) {
                lightingState.observe(wolf.red(), wolf.enraged());
            }
        }
        // Game ticks plus the partial tick, times 0.05, gives seconds at 20 ticks per second; tick
        // 1200 with partial 0.5 gives 60.025.
        float time = (event.getLevel().getGameTime() + Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false)) * 0.05F;
        // Besides subtracting the centre horizontally, 65 is taken off the camera height before it
        // is stored.
        state.setRenderData(FRAME, new Frame(scene, camera.pos.x - center.x(),
                camera.pos.y - 64.0D - 1.0D, camera.pos.z - center.z(), time, camera.depthFar,
                scene.lighting(lightingState.mode())));
    }

    private static void render(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) return;
        // Scene identity is compared, so a resource reload that installs a new Scene object frees
        // the old buffers and uploads fresh ones.
        if (gpu == null || gpu.source != frame.scene()) { release(); gpu = new Gpu(frame.scene()); }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Native memory for the uniform data is freed in the finally block even if a write throws.
        ByteBuffer data = MemoryUtil.memAlloc(RedWolfArenaLighting.FRAME_BYTES)
                .order(ByteOrder.nativeOrder());
        try {
            // Eight floats (32 bytes) come first: camera offset, time, a fog distance of 30% of
            // the far plane capped at 400, the far plane, and two zeros. With far 512 the fog
            // value is 153.6; with far 2000 it caps at 400.
            data.putFloat((float) frame.x()).putFloat((float) frame.y()).putFloat((float) frame.z())
                    .putFloat(frame.time()).putFloat(java.lang.Math.min(400.0F, frame.far() * 0.30F))
                    .putFloat(frame.far()).putFloat(0.0F).putFloat(0.0F);
            // The lighting palette and shadow data follow the header, then flip limits the upload
            // to the bytes actually written.
            frame.lighting().write(data); frame.scene().shadow().write(data); data.flip();
            encoder.writeToBuffer(gpu.frame.slice(), data);
        } finally { MemoryUtil.memFree(data); }

        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Override targets, when set, take the place of the main render target's colour and depth
        // views.
        GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        // The transform uniform uses the stage's model-view matrix with a white colour modulator
        // and zero offset.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                event.getModelViewMatrix(), new Vector4f(1F), new Vector3f(), new Matrix4f());
        GpuTextureView sourceTexture = Minecraft.getInstance().getTextureManager()
                .getTexture(TEXTURE).getTextureView();
        GpuTextureView occlusion = Minecraft.getInstance().getTextureManager()
                .getTexture(SHADOW).getTextureView();
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

        // Neither colour nor depth is cleared, so both draws blend into the already rendered
        // level.
        try (RenderPass pass = encoder.createRenderPass(() -> "Moonlit forest library", color,
                OptionalInt.empty(), depth, OptionalDouble.empty())) {
            pass.setPipeline(SKY);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setUniform("RedWolfFrame", gpu.frame);
            // Sky goes first with its 36 cube vertices; the forest then reuses the same bound
            // uniforms under the second pipeline.
            pass.setVertexBuffer(0, gpu.sky); pass.draw(0, 36);
            pass.setPipeline(ENV);
            pass.bindTexture("Sampler0", sourceTexture, sampler);
            pass.bindTexture("Sampler1", occlusion, sampler);
            // The vertex count comes from the scene, so it must match the vertex bytes uploaded
            // from that same scene.
            pass.setVertexBuffer(0, gpu.geometry); pass.draw(0, frame.scene().count());
        }
    }

    /**
     * Nulling the field lets render rebuild the holder on the next frame.
     */
    private static void release() { if (gpu != null) { gpu.close(); gpu = null; } }

    /**
     * Copies the array into native memory for the device call and frees it afterwards, whether or
     * not the buffer creation succeeds.
     */
    private static GpuBuffer upload(String name, byte[] bytes) {
        ByteBuffer data = MemoryUtil.memAlloc(bytes.length);
        try { data.put(bytes).flip(); return RenderSystem.getDevice().createBuffer(
                () -> name, GpuBuffer.USAGE_VERTEX, data); }
        finally { MemoryUtil.memFree(data); }
    }

    /**
     * Owns the three GPU buffers for one scene; source records which scene they were built from.
     */
    private static final class Gpu implements AutoCloseable {
        final RedWolfArenaAssets.Scene source;
        GpuBuffer geometry, sky, frame;

        Gpu(RedWolfArenaAssets.Scene source) {
            this.source = source;
            // If any upload throws, close releases the buffers already created before the error is
            // rethrown.
            try {
                geometry = upload("Moonlit forest saved geometry", source.vertices());
                frame = RenderSystem.getDevice().createBuffer(() -> "Moonlit forest frame",
                        GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_UNIFORM, RedWolfArenaLighting.FRAME_BYTES);
                // Unit cube, 36 vertices of 28 bytes each; only the position is filled in.
                ByteBuffer data = ByteBuffer.allocate(6 * 6 * 28).order(ByteOrder.LITTLE_ENDIAN);
                int[][] corners = {{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},
                        {-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
                // Each row lists a face's four corner indices; the pattern 0,1,2,0,2,3 splits it
                // into two triangles sharing the 0-2 diagonal.
                int[][] faces = {{0,3,2,1},{4,5,6,7},{0,4,7,3},{1,2,6,5},{3,7,6,2},{0,1,5,4}};
                for (int[] face : faces) for (int index : new int[] {0,1,2,0,2,3}) {
                    // Only the 12 bytes of position are written; jumping to before + 28 leaves the
                    // rest of the vertex at the zeros of the fresh array.
                    int before = data.position(); for (int axis : corners[face[index]]) data.putFloat(axis);
                    data.position(before + 28);
                }
                sky = upload("Moonlit forest atmosphere", data.array());
            } catch (RuntimeException error) { close(); throw error; }
        }

        @Override public void close() {
            // Null checks let close run on a partly built holder from the constructor's failure
            // path.
            if (geometry != null) geometry.close(); if (sky != null) sky.close();
            if (frame != null) frame.close();
        }
    }
}
