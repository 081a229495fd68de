/*
 * Draws the arena dimension's night sky, city geometry and instanced crowd with three custom
 * pipelines. A resource reload reads the scene description and publishes it through a volatile
 * static field. During render-state extraction, the camera position relative to the nearest arena
 * center and an animation clock are packed into a Frame attached to the level render state. After
 * opaque features, that Frame drives a single render pass. GPU buffers for a scene are built
 * lazily on the first draw, rebuilt when a reload swaps the scene, and freed on logout, and fog
 * colour is overridden while the client level is the arena dimension.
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
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.SweeperArenaAssets;
import dev.carmen.registry.ModWorldgen;

import java.io.BufferedReader;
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

public final class SweeperArenaRenderer extends SimplePreparableReloadListener<SweeperArenaAssets.Scene> {
    private static final Identifier SCENE = Identifier.parse("carmen:sweepers/arena/scene.json");
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/sweepers/a.png");
    private static final RenderPipeline ENV = pipeline("sweeper_city", false, false)
            .withVertexShader(Identifier.parse("carmen:core/sweeper_city"))
            .withFragmentShader(Identifier.parse("carmen:core/sweeper_city"))
            .build();
    private static final RenderPipeline CROWD = pipeline("sweeper_crowd", true, false)
            .withVertexShader(Identifier.parse("carmen:core/sweeper_crowd"))
            .withFragmentShader(Identifier.parse("carmen:core/sweeper_crowd"))
            .build();
    /**
     * The sky flag turns depth writes off, so the cube drawn first never hides the city or crowd.
     */
    private static final RenderPipeline SKY = pipeline("sweeper_sky", false, true)
            .withVertexShader(Identifier.parse("carmen:core/sweeper_sky"))
            .withFragmentShader(Identifier.parse("carmen:core/sweeper_sky"))
            .build();
    /**
     * Camera position in scene space, animation time in seconds, and the camera's far distance for
     * one frame.
     */
    private record Frame(SweeperArenaAssets.Scene scene, double x, double y, double z, float time, float far) {}
    private static final ContextKey<Frame> FRAME = new ContextKey<>(Identifier.parse("carmen:sweeper_arena"));
    private static volatile SweeperArenaAssets.Scene scene;
    private static Gpu gpu;
    /**
     * Held only for identity comparison; together with observedCenter it decides when the
     * animation clock restarts.
     */
    private static Object observedLevel;
    private static BossArenaLayout.Center observedCenter;
    private static long started;

    /**
     * All three pipelines share the vertex format, the CrowdFrame uniform, disabled culling and a
     * less-or-equal depth test. The crowd variant adds a texture sampler, a per-batch Instances
     * buffer and Bones0 to Bones4, matching the five bone palettes uploaded in Gpu.
     */
    private static RenderPipeline.Builder pipeline(String name, boolean crowd, boolean sky) {
        RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + name))
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.TRIANGLES)
                .withUniform("CrowdFrame", UniformType.UNIFORM_BUFFER)
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, !sky));
        if (crowd) {
            b.withSampler("Sampler0").withUniform("Instances", UniformType.UNIFORM_BUFFER);
            for (int i = 0; i < 5; i++) b.withUniform("Bones" + i, UniformType.UNIFORM_BUFFER);
        }
        return b;
    }

    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(SCENE, new SweeperArenaRenderer()));
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(ENV);
            event.registerPipeline(CROWD);
            event.registerPipeline(SKY);
        });
        NeoForge.EVENT_BUS.addListener(SweeperArenaRenderer::extract);
        NeoForge.EVENT_BUS.addListener(SweeperArenaRenderer::render);
        // Forgetting the tracked level and center restarts the clock on the next visit; release()
        // frees the GPU buffers.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> { observedLevel = null; observedCenter = null; release(); });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && level.dimension().equals(ModWorldgen.SWEEPER_ARENA)) { event.setRed(0.105f); event.setGreen(0.240f); event.setBlue(0.193f); }
        });
    }

    @Override
    protected SweeperArenaAssets.Scene prepare(ResourceManager manager, ProfilerFiller profiler) {
        // A missing texture or scene file, or a read failure, surfaces as an IllegalStateException
        // from the reload.
        try (BufferedReader reader = manager.openAsReader(SCENE)) { manager.getResourceOrThrow(TEXTURE); return SweeperArenaAssets.read(reader); }
        catch (IOException error) { throw new IllegalStateException("Cannot load Sweeper arena", error); }
    }
    /**
     * The render step sees the new scene as a mismatch with gpu.source and rebuilds the buffers.
     */
    @Override protected void apply(SweeperArenaAssets.Scene data, ResourceManager manager, ProfilerFiller profiler) { scene = data; }

    private static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        LocalPlayer player = Minecraft.getInstance().player;
        // Clearing the frame makes render() skip the pass, and resetting observedLevel makes
        // re-entry restart the clock.
        if (!event.getLevel().dimension().equals(ModWorldgen.SWEEPER_ARENA) || player == null || scene == null) {
            state.setRenderData(FRAME, null); observedLevel = null; return;
        }
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(player.blockPosition().getX(), player.blockPosition().getZ());
        // The clock restarts on a new level object or when another arena center becomes nearest,
        // so each arena's animation begins at time zero.
        if (observedLevel != event.getLevel() || !center.equals(observedCenter)) {
            observedLevel = event.getLevel(); observedCenter = center;
            started = event.getLevel().getGameTime();
        }
        CameraRenderState camera = state.cameraRenderState;
        // Ticks times 0.05 gives seconds at 20 ticks per second: 100 ticks with partial tick 0.5
        // gives 5.025.
        float time = (event.getLevel().getGameTime() - started + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)) * 0.05f;
        // x and z become offsets from the arena center, and y is lowered by 65 blocks.
        state.setRenderData(FRAME, new Frame(scene, camera.pos.x - center.x(), camera.pos.y - 64.0 - 1.0, camera.pos.z - center.z(), time, camera.depthFar));
    }

    private static void render(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        Frame f = event.getLevelRenderState().getRenderData(FRAME);
        if (f == null) return;
        // Builds buffers on first use and rebuilds them when the published scene changes.
        if (gpu == null || gpu.source != f.scene()) { release(); gpu = new Gpu(f.scene()); }
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        // Eight 4-byte floats fill exactly the 32-byte frame buffer created in Gpu; native order
        // matches what the GPU upload expects.
        ByteBuffer data = MemoryUtil.memAlloc(32).order(ByteOrder.nativeOrder());
        try {
            data.putFloat((float)f.x()).putFloat((float)f.y()).putFloat((float)f.z()).putFloat(f.time())
                    .putFloat(f.scene().period()).putFloat(f.scene().weaveAmplitude()).putFloat(f.scene().weaveFrequency())
                    .putFloat(Math.min(400.0f, f.far() * 0.3f)).flip();
            // Writing into an existing buffer needs the copy-destination usage the frame buffer
            // was created with.
            encoder.writeToBuffer(gpu.frame.slice(), data);
        } finally { MemoryUtil.memFree(data); }
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Override targets, when set, take precedence over the main framebuffer for both colour
        // and depth.
        GpuTextureView color = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depth = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        // Only the model-view matrix varies; the colour, offset and texture-matrix arguments are
        // fixed neutral values.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(event.getModelViewMatrix(), new Vector4f(1f), new Vector3f(), new Matrix4f());
        GpuTextureView crowdTexture = Minecraft.getInstance().getTextureManager().getTexture(TEXTURE).getTextureView();
        GpuSampler crowdSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // Empty clear values leave the colour and depth already rendered in place, so the arena
        // draws over existing opaque geometry.
        try (RenderPass pass = encoder.createRenderPass(() -> "Sweeper night city and instanced crowd", color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
            // The transform and CrowdFrame uniforms set here are not set again for the city and
            // crowd draws later in this pass.
            pass.setPipeline(SKY); RenderSystem.bindDefaultUniforms(pass); pass.setUniform("DynamicTransforms", transform); pass.setUniform("CrowdFrame", gpu.frame); pass.setVertexBuffer(0, gpu.sky); pass.draw(0, 36);
            pass.setPipeline(ENV); pass.setVertexBuffer(0, gpu.environment); pass.draw(0, f.scene().environment().count());
            pass.setPipeline(CROWD);
            pass.bindTexture("Sampler0", crowdTexture, crowdSampler);
            for (int i = 0; i < 5; i++) pass.setUniform("Bones" + i, gpu.bones.get(i));
            pass.setIndexBuffer(gpu.indices, VertexFormat.IndexType.INT);
            // Each batch binds its own instance profile buffer and draws its mesh batch.count()
            // times through the shared sequential index buffer.
            for (int i = 0; i < f.scene().batches().size(); i++) {
                SweeperArenaAssets.Batch batch = f.scene().batches().get(i);
                // A lite batch uses the second crowd mesh, so any lite batch needs at least two
                // meshes in scene.crowds().
                int lod = batch.lite() ? 1 : 0;
                pass.setUniform("Instances", gpu.instances.get(i));
                pass.setVertexBuffer(0, gpu.crowds.get(lod));
                pass.drawIndexed(0, 0, f.scene().crowds().get(lod).count(), batch.count());
            }
        }
    }
    private static void release() { if (gpu != null) { gpu.close(); gpu = null; } }
    /**
     * Copies the bytes into native memory for buffer creation and frees that copy whether or not
     * creation succeeds.
     */
    private static GpuBuffer upload(String name, int usage, byte[] bytes) {
        ByteBuffer data = MemoryUtil.memAlloc(bytes.length); try { data.put(bytes).flip(); return RenderSystem.getDevice().createBuffer(() -> name, usage, data); }
        finally { MemoryUtil.memFree(data); }
    }
    /**
     * Holds every GPU buffer for one scene; keep() records each one in owned so close() frees them
     * all, including after a partial build.
     */
    private static final class Gpu implements java.lang.AutoCloseable {
        final SweeperArenaAssets.Scene source; final java.util.List<GpuBuffer> owned = new java.util.ArrayList<>();
        /**
         * crowds is indexed by mesh level, bones by palette 0 to 4, and instances by batch
         * position in source.batches().
         */
        final java.util.List<GpuBuffer> crowds = new java.util.ArrayList<>(), bones = new java.util.ArrayList<>(), instances = new java.util.ArrayList<>();
        GpuBuffer environment, sky, indices, frame;
        Gpu(SweeperArenaAssets.Scene source) {
            this.source = source;
            // Any RuntimeException during the build closes the buffers kept so far before
            // rethrowing, so the caller's gpu field stays null and the next frame tries again.
            try {
                environment = keep(SweeperArenaRenderer.upload("Sweeper city", GpuBuffer.USAGE_VERTEX, source.environment().vertices()));
                for (SweeperArenaAssets.Mesh mesh : source.crowds()) {
                    crowds.add(keep(SweeperArenaRenderer.upload("Sweeper shared crowd mesh", GpuBuffer.USAGE_VERTEX, mesh.vertices())));
                }
                // Each bone palette is a fixed 8320-byte slice of the packed bone data.
                for (int i = 0; i < 5; i++) {
                    // Palette i covers bytes i*8320 up to (i+1)*8320, e.g. 33280 to 41600 for
                    // palette 4; copyOfRange pads with zeros when the source is shorter than the
                    // end.
                    bones.add(keep(SweeperArenaRenderer.upload("Sweeper native bone palette", GpuBuffer.USAGE_UNIFORM, java.util.Arrays.copyOfRange(source.bones(), i * 8320, (i + 1) * 8320))));
                }
                for (SweeperArenaAssets.Batch batch : source.batches()) instances.add(keep(SweeperArenaRenderer.upload("Sweeper instance profiles", GpuBuffer.USAGE_UNIFORM, batch.profiles())));
                // One index list sized for the largest crowd mesh serves every mesh: meshes of 900
                // and 300 vertices give indices 0 to 899 in 3600 bytes. No crowd meshes throws
                // here.
                int count = source.crowds().stream().mapToInt(SweeperArenaAssets.Mesh::count).max().orElseThrow();
                ByteBuffer ix = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < count; i++) ix.putInt(i);
                indices = keep(SweeperArenaRenderer.upload("Sweeper shared indices", GpuBuffer.USAGE_INDEX, ix.array()));
                // Created empty; render() refills all 32 bytes each frame.
                frame = keep(RenderSystem.getDevice().createBuffer(() -> "Sweeper camera/time", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 32L));
                // Sky cube: 36 vertices with a 28-byte stride; only positions are written.
                ByteBuffer skyData = ByteBuffer.allocate(1008).order(ByteOrder.LITTLE_ENDIAN);
                int[][] corners = {{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
                // Each face's four corners form two triangles through the orders 0,1,2 and 0,2,3,
                // giving 6 faces times 6 = 36 vertices. Jumping to start + 28 leaves the remaining
                // bytes of each vertex zero.
                for (int[] face : new int[][]{{0,3,2,1},{4,5,6,7},{0,4,7,3},{1,2,6,5},{3,7,6,2},{0,1,5,4}})
                    for (int k : new int[]{0,1,2,0,2,3}) { int start = skyData.position(); for (int v : corners[face[k]]) skyData.putFloat(v); skyData.position(start + 28); }
                sky = keep(SweeperArenaRenderer.upload("Sweeper night sky", GpuBuffer.USAGE_VERTEX, skyData.array()));
            } catch (RuntimeException error) { close(); throw error; }
        }
        GpuBuffer keep(GpuBuffer buffer) { owned.add(buffer); return buffer; }
        /**
         * Clearing the list after closing keeps a second close() from closing the same buffers
         * again.
         */
        @Override public void close() { owned.forEach(GpuBuffer::close); owned.clear(); }
    }
}
