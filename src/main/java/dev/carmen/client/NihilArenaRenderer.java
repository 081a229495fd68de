/*
 * Draws the arena model around the nearest arena center in the arena dimension, and tints and
 * darkens the fog while a nearby jester's charge or burst plays. Each frame, extract runs first:
 * it leaves a Frame, or null outside the arena, in the level render state under FRAME. It also
 * culls far entities. render then reads that Frame after opaque features and draws one Batch per
 * mesh. The Gpu holding those batches is built lazily and kept in a static field until logout or
 * until the arena appearance object changes. mechanismDarken is shared by the fog listener and
 * extract, so the fog and the mesh darken by the same amount.
 */
package dev.carmen.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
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

import dev.carmen.boss.NihilActorEntity;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.model.NihilAssets;
import dev.carmen.core.model.RedWolfAssets;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModWorldgen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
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

/** Renders the boss-local arena mesh and darkens the scene during the jester's charge and burst motions. */
public final class NihilArenaRenderer {
    /**
     * Both pipelines use the same shader pair; the light variant differs only in blending and
     * depth writes, as set in pipeline().
     */
    private static final RenderPipeline SOLID = pipeline("nihil_circus", false);
    private static final RenderPipeline LIGHT = pipeline("nihil_circus_light", true);
    /**
     * Hands the per-frame snapshot from extract to render through the level render state; a null
     * value tells render to skip the arena.
     */
    private static final ContextKey<Frame> FRAME = new ContextKey<>(id("nihil_circus"));
    /**
     * Created on the first rendered arena frame and owned here; release() closes its GPU buffers
     * and clears it.
     */
    private static Gpu gpu;

    public static void register(final IEventBus bus) {
        bus.addListener((final RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(LIGHT);
        });
        NeoForge.EVENT_BUS.addListener(NihilArenaRenderer::extract);
        NeoForge.EVENT_BUS.addListener(NihilArenaRenderer::render);
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> release());
        // Inside the arena, the fog base color (23, 17, 29) moves toward its own Rec. 709
        // luminance by sceneGray, then scales by 1 - darken. With gray 1, every channel becomes l
        // ≈ 0.0751; a darken of 0.5 then gives about 0.0375.
        NeoForge.EVENT_BUS.addListener((final ViewportEvent.ComputeFogColor event) -> {
            final Minecraft client = Minecraft.getInstance();
            if (client.level != null && client.level.dimension().equals(ModWorldgen.NIHIL_ARENA)) {
                final float gray = NihilBattleClient.sceneGray(NihilBattleClient.tick());
                final float r = 23f / 255f, g = 17f / 255f, b = 29f / 255f;
                final float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                final float brightness = 1f - mechanismDarken(NihilBattleClient.tick());
                event.setRed((r + (l - r) * gray) * brightness);
                event.setGreen((g + (l - g) * gray) * brightness);
                event.setBlue((b + (l - b) * gray) * brightness);
            }
        });
    }

    private static void extract(final ExtractLevelRenderStateEvent event) {
        final LevelRenderState state = event.getRenderState();
        final Minecraft client = Minecraft.getInstance();
        final NihilRenderResources.Appearance source = NihilRenderResources.get("arena");
        // Outside the arena, with no player, or without the arena appearance, the environment
        // darken resets to 0 and the frame clears. This stops a darken left from the last arena
        // frame from lingering.
        if (!event.getLevel().dimension().equals(ModWorldgen.NIHIL_ARENA) || client.player == null || source == null) {
            NihilRenderResources.environmentDarken(0f);
            state.setRenderData(FRAME, null);
            return;
        }
        // The center comes from the player's block X/Z, not the camera, so a detached camera still
        // uses the player's arena.
        final BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                client.player.blockPosition().getX(), client.player.blockPosition().getZ());
        final CameraRenderState camera = state.cameraRenderState;
        // Reads the client tick once so that darken, light levels, gray and seconds in this frame
        // all share one time.
        final double clientTick = NihilBattleClient.tick();
        final float darken = mechanismDarken(clientTick);
        NihilRenderResources.environmentDarken(darken);
        final float[] lights = new float[4];
        for (int index = 0; index < 4; index++) lights[index] = NihilBattleClient.lightGray(index, clientTick);
        final float[] visible = new float[4];
        for (int index = 0; index < 4; index++) visible[index] = NihilBattleClient.spotlightVisible(index) ? 1f : 0f;
        // Camera position relative to the nearest arena center, which the arena mesh is placed at.
        state.setRenderData(FRAME, new Frame(source,
                (float) (camera.pos.x - center.x()),
                (float) (camera.pos.y - 64d - 1d),
                (float) (camera.pos.z - center.z()),
                (float) (clientTick * 0.05), NihilBattleClient.sceneGray(clientTick),
                lights, visible, darken));
        // Hide block entities and entities farther than 80 blocks from the arena center.
        state.blockEntityRenderStates.removeIf(block -> Math.hypot(block.blockPos.getX() - center.x(),
                block.blockPos.getZ() - center.z()) > 80d);
        // The radius test uses only X/Z distance (Math.hypot), so height never culls anything.
        state.entityRenderStates.removeIf(entity -> Math.hypot(
                entity.x - center.x(), entity.z - center.z()) > 80d);
    }

    private static void render(final RenderLevelStageEvent.AfterOpaqueFeatures event) {
        final Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) return;
        // Compares by identity: any new Appearance instance rebuilds every buffer, even if its
        // contents are equal.
        if (gpu == null || gpu.source != frame.source) {
            release();
            gpu = new Gpu(frame.source);
        }
        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Each batch gets a 96-byte block of 24 floats, written in this order: camera x/y/z,
        // seconds; kind, gray, pillar index, emissive flag; four light levels; four visibility
        // flags; tint R, G, B, A; pillar center x/y/z, darken. The order must match the
        // NihilCircus uniform block in the shader.
        for (final Batch batch : gpu.batches) {
            // Off-heap staging memory must be freed by hand, which the finally block does even if
            // the write throws.
            final ByteBuffer data = MemoryUtil.memAlloc(96).order(ByteOrder.nativeOrder());
            try {
                data.putFloat(frame.x).putFloat(frame.y).putFloat(frame.z).putFloat(frame.seconds);
                data.putFloat(batch.kind).putFloat(frame.gray).putFloat(batch.girl).putFloat(batch.emissive ? 1f : 0f);
                for (final float light : frame.lights) data.putFloat(light);
                for (final float visible : frame.visibleLights) data.putFloat(visible);
                // The tint is packed as ARGB, so shifts 16, 8, 0, 24 give R, G, B, A; for example,
                // 0x80FF0000 gives 1, 0, 0, about 0.502.
                for (final int shift : new int[]{16, 8, 0, 24}) data.putFloat(((batch.tint >>> shift) & 255) / 255f);
                data.putFloat(batch.cx).putFloat(batch.cy).putFloat(batch.cz).putFloat(frame.darken).flip();
                encoder.writeToBuffer(batch.uniform.slice(), data);
            } finally {
                MemoryUtil.memFree(data);
            }
        }
        final RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Draws into an output override when one is set, otherwise into the main target. The pass
        // then joins whatever the rest of the frame is rendering into.
        final var color = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        final var depth = RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        // Only the model-view matrix varies; the color is white, the offset is zero and the
        // texture matrix is identity.
        final GpuBufferSlice dynamics = RenderSystem.getDynamicUniforms().writeTransform(
                event.getModelViewMatrix(), new Vector4f(1f), new Vector3f(), new Matrix4f());
        final GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // Textures are looked up before the pass opens, one per batch, in the same order as
        // gpu.batches.
        final GpuTextureView[] textures = new GpuTextureView[gpu.batches.size()];
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        for (int i = 0; i < gpu.batches.size(); i++) {
            textures[i] = textureManager.getTexture(gpu.batches.get(i).texture).getTextureView();
        }
        // The empty clear values keep the existing color and depth, so the arena is composed onto
        // the scene already drawn.
        try (RenderPass pass = encoder.createRenderPass(() -> "Nihil circus", color, OptionalInt.empty(),
                depth, OptionalDouble.empty())) {
            for (int i = 0; i < gpu.batches.size(); i++) {
                final Batch batch = gpu.batches.get(i);
                // Batches are already sorted so that transparent ones come after the opaque ones;
                // the pipeline is picked per batch.
                pass.setPipeline(batch.transparent ? LIGHT : SOLID);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamics);
                pass.setUniform("NihilCircus", batch.uniform);
                pass.bindTexture("Sampler0", textures[i], sampler);
                pass.setVertexBuffer(0, batch.vertices);
                pass.draw(0, batch.count);
            }
        }
    }

    /**
     * GPU-side data for one mesh: a packed vertex buffer, a per-frame uniform buffer, and
     * constants derived from the mesh's layer, pillar and material.
     */
    private static final class Batch implements AutoCloseable {
        GpuBuffer vertices;
        GpuBuffer uniform;
        final int count;
        final int kind;
        final int girl;
        final int tint;
        final float cx;
        final float cy;
        final float cz;
        final boolean transparent;
        final boolean emissive;
        final Identifier texture;

        Batch(final NihilRenderResources.Appearance source, final int mesh) {
            final var model = source.model();
            final RedWolfAssets.Mesh meshData = model.geometry().meshes().get(mesh);
            final RedWolfAssets.Material material = model.geometry().materials().get(meshData.material());
            final NihilAssets.MeshInfo info = model.meshes().get(mesh);
            final String layer = info.extras().get("layer").getAsString();
            // Layer name to shader kind: "stage" gives 1, "beam_*" 2, "pool_*" 3, "card_*" 4, and
            // anything else 0.
            this.kind = layer.equals("stage") ? 1 : layer.startsWith("beam_") ? 2
                    : layer.startsWith("pool_") ? 3 : layer.startsWith("card_") ? 4 : 0;
            // A missing pillar_id is treated as an empty string and falls to the default, -1.
            this.girl = switch (info.extras().has("pillar_id")
                    ? info.extras().get("pillar_id").getAsString() : "") {
                case "greed" -> 0; case "hatred" -> 1; case "despair" -> 2; case "wrath" -> 3; default -> -1;
            };
            // Pillar centers sit at the corners (±15, 9.5, ±15): greed (15, 15), hatred (-15, 15),
            // despair (15, -15), wrath (-15, -15). A girl of -1 also gets (-15, -15).
            this.cx = this.girl == 0 || this.girl == 2 ? 15f : -15f;
            this.cz = this.girl == 0 || this.girl == 1 ? 15f : -15f;
            this.cy = 9.5f;
            this.tint = material.color();
            this.emissive = material.emissive();
            this.transparent = material.blend();
            this.texture = material.texture() == null
                    ? id("red_wolf/white.png") : Identifier.parse(material.texture());
            final float[] values = source.staticVertices().get(mesh);
            // Each source vertex has 8 floats: position 0–2, normal 3–5, UV 6–7. Integer division
            // drops any trailing partial vertex. meshData.colors() must hold at least count
            // entries.
            this.count = values.length / 8;
            // 28 bytes per vertex follow POSITION_TEX_COLOR_NORMAL: 12 for position, 8 for UV, 4
            // color bytes, 3 normal bytes and 1 padding byte.
            final ByteBuffer data = MemoryUtil.memAlloc(this.count * 28).order(ByteOrder.nativeOrder());
            try {
                for (int i = 0; i < this.count; i++) {
                    final int base = i * 8;
                    final int color = meshData.colors()[i];
                    data.putFloat(values[base]).putFloat(values[base + 1]).putFloat(values[base + 2]);
                    data.putFloat(values[base + 6]).putFloat(values[base + 7]);
                    // The ARGB vertex color is reordered to the R, G, B, A byte order.
                    data.put((byte) (color >>> 16)).put((byte) (color >>> 8))
                            .put((byte) color).put((byte) (color >>> 24));
                    for (int s = 3; s < 6; s++) {
                        // Each normal component is clamped to [-1, 1] and scaled to a signed byte;
                        // for example, -1 becomes -127 and 0.5 becomes 64.
                        data.put((byte) Math.round(Math.clamp(values[base + s], -1f, 1f) * 127f));
                    }
                    data.put((byte) 0);
                }
                data.flip();
                this.vertices = RenderSystem.getDevice().createBuffer(() -> "Nihil arena " + layer,
                        GpuBuffer.USAGE_VERTEX, data);
                // Created empty with COPY_DST so that render can overwrite its 96 bytes each frame
                // through writeToBuffer.
                this.uniform = RenderSystem.getDevice().createBuffer(() -> "Nihil arena material state",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 96L);
            } catch (final RuntimeException error) {
                // If creation fails partway, any buffer already made is closed before rethrowing;
                // the finally still frees the staging memory.
                close();
                throw error;
            } finally {
                MemoryUtil.memFree(data);
            }
        }

        @Override public void close() {
            if (vertices != null) vertices.close();
            if (uniform != null) uniform.close();
        }
    }

    /**
     * Holds every batch built for one Appearance; its source is checked by identity in render to
     * decide on a rebuild.
     */
    private static final class Gpu implements AutoCloseable {
        final NihilRenderResources.Appearance source;
        final List<Batch> batches = new ArrayList<>();

        Gpu(final NihilRenderResources.Appearance source) {
            this.source = source;
            try {
                for (final int index : source.orderedMeshes()) batches.add(new Batch(source, index));
                // List.sort is stable. Opaque batches (key 0) keep their mesh order ahead of
                // transparent ones, which go stage, beam, pool, then card. A transparent batch of
                // kind 0 ties with the opaque ones and stays in place.
                batches.sort(Comparator.comparingInt(batch -> batch.transparent ? batch.kind : 0));
            } catch (final RuntimeException error) {
                // Closes the batches built before the failure so that their buffers are not left
                // open.
                close();
                throw error;
            }
        }

        @Override public void close() {
            for (final Batch batch : batches) batch.close();
        }
    }

    /**
     * Runs on logout and before a rebuild; it can be called again safely because it nulls the
     * field.
     */
    private static void release() {
        if (gpu != null) {
            gpu.close();
            gpu = null;
        }
    }

    /**
     * Both pipelines use less-or-equal depth testing and no face culling. Only the light variant
     * disables depth writes and adds translucent blending, so overlapping glows do not hide each
     * other.
     */
    private static RenderPipeline pipeline(final String name, final boolean light) {
        final RenderPipeline.Builder builder = RenderPipeline.builder(
                        RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(id("pipeline/" + name))
                .withVertexShader(Identifier.parse("carmen:core/nihil_circus"))
                .withFragmentShader(Identifier.parse("carmen:core/nihil_circus"))
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.TRIANGLES)
                .withUniform("NihilCircus", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0").withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, !light));
        if (light) builder.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
        return builder.build();
    }

    /**
     * Returns the darken curve of the first jester found within 80 blocks of the battle center
     * whose motion is CHARGE or BURST. It returns 0 when there is no level, no battle state, or no
     * such jester. The clip is "ground_charge" at stage 0, else "air_charge"; "burst" for BURST.
     * The value is clamped to [0, 1]. Which jester wins depends on entitiesForRendering order.
     */
    private static float mechanismDarken(final double clientTick) {
        final Minecraft client = Minecraft.getInstance();
        final NihilBattleNetwork.State state = NihilBattleClient.state();
        if (client.level == null || state == null) return 0f;
        for (final Entity actual : client.level.entitiesForRendering()) {
            if (!(actual instanceof NihilActorEntity actor)
                    || actor.kind() != NihilActorEntity.Kind.JESTER
                    || actor.position().distanceToSqr(state.center()) >= 80d * 80d) continue;
            final String clip = switch (actor.motion()) {
                case CHARGE -> actor.stage() == 0 ? "ground_charge" : "air_charge";
                case BURST -> "burst";
                default -> null;
            };
            if (clip != null) {
                return (float) Math.clamp(NihilVisuals.mechanismValue(
                        clip, actor.actionSeconds(clientTick), "darken"), 0d, 1d);
            }
        }
        return 0f;
    }

    private NihilArenaRenderer() {
    }

    private static Identifier id(final String path) {
        return Identifier.parse("carmen:" + path);
    }

    /**
     * Values are captured at extract time; the arrays are newly allocated each extract and read by
     * render without copying.
     */
    private record Frame(NihilRenderResources.Appearance source, float x, float y, float z,
                         float seconds, float gray, float[] lights, float[] visibleLights,
                         float darken) {
    }
}
