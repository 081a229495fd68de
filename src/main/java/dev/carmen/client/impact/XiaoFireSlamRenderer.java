/*
 * Shows the Xiao fire slam for first-stage strike packets through a receive, extract and submit
 * flow. receive filters and plans each strike against sampled terrain into a queue of at most
 * eight. extract prunes it and evaluates started plans at the fractional tick into frames on the
 * level render state. submit writes them camera-relative through one depth-writing material.
 * Pipeline registration, resource reload, logout and level changes reset the static queue and the
 * cached material.
 */
package dev.carmen.client.impact;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.vfx.XiaoFireSlam;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.vfx.GroundSurface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the Xiao fire slam from a single textured mesh, anchored at each
 * first-stage strike's ground contact.
 */
public final class XiaoFireSlamRenderer {
    /**
     * Queue limit; the oldest entry is evicted first.
     */
    private static final int MAX_ACTIVE = 8;
    /**
     * Single texture bound as Sampler0; its absence fails the reload.
     */
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/vfx/xiao/fire_slam.png");
    private record Active(MimicryStrikeNetwork.Strike strike, XiaoFireSlam.Plan plan) {}
    /**
     * One frame's geometry: the anchor point and the evaluated vertex array, read in STRIDE-sized
     * groups.
     */
    private record Frame(Vec3 center, float[] vertices) {}
    /**
     * Arrival-ordered queue, so removeFirst drops the oldest strike.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();
    private static final ContextKey<List<Frame>> FRAMES =
            new ContextKey<>(Identifier.parse("carmen:xiao_fire_slams"));
    /**
     * Level the queue was built for, compared by identity on each receive and extract.
     */
    private static ClientLevel level;
    private static XiaoFireSlam asset;
    /**
     * Entity vertex format as plain triangles, no culling and depth writes on, so the slam hides
     * what lies behind it.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
                    RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/xiao_fire_slam"))
            .withVertexShader(Identifier.parse("carmen:core/xiao_fire_slam"))
            .withFragmentShader(Identifier.parse("carmen:core/xiao_fire_slam"))
            .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.TRIANGLES)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    /**
     * Created on first submit; nulled on pipeline registration and reload so it is rebuilt against
     * the current pipeline.
     */
    private static RenderType material;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            // Queued slams and the material tied to the old pipeline are dropped.
            clear(); material = null;
        });
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.parse("carmen:xiao_fire_slam"), new SimplePreparableReloadListener<XiaoFireSlam>() {
                    @Override protected XiaoFireSlam prepare(ResourceManager manager, ProfilerFiller profiler) {
                        // Checks the texture before reading the mesh, so a missing file fails the
                        // reload instead of the draw.
                        if (manager.getResource(TEXTURE).isEmpty()) {
                            throw new IllegalStateException("Missing Xiao fire-slam texture");
                        }
                        try (InputStream in = manager.open(
                                Identifier.parse("carmen:vfx/xiao/fire_slam.mesh"))) {
                            return XiaoFireSlam.read(in);
                        } catch (IOException e) {
                            throw new IllegalStateException("Cannot load Xiao fire slam", e);
                        }
                    }
                    @Override protected void apply(XiaoFireSlam loaded, ResourceManager manager, ProfilerFiller profiler) {
                        // Old plans came from the previous mesh, so the queue is cleared along
                        // with the swap.
                        clear(); asset = loaded; material = null;
                    }
                }));
        NeoForge.EVENT_BUS.addListener(XiaoFireSlamRenderer::extract);
        NeoForge.EVENT_BUS.addListener(XiaoFireSlamRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Empties the queue and forgets the level, so the next checkLevel adopts the current one.
     */
    private static void clear() { ACTIVE.clear(); level = null; }
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        // Any change of level object, including to or from null, discards slams planned on the old
        // terrain.
        if (current != level) { clear(); level = current; }
    }

    public static void receive(MimicryStrikeNetwork.Strike strike) {
        checkLevel();
        // Only stage 0 strikes with a ground contact, in the player's dimension and within 64
        // blocks of the camera (squared 4096), are shown; the null check precedes the distance
        // test that uses the contact.
        if (asset == null || strike.stage() != 0 || strike.groundContact() == null
                || level == null || !level.dimension().identifier().equals(strike.dimension())
                || Minecraft.getInstance().gameRenderer.getMainCamera()
                .position().distanceToSqr(strike.groundContact()) > 64 * 64) return;
        // Whole-tick age; negative when the strike is stamped ahead of the client clock.
        long age = level.getGameTime() - strike.gameTick();
        // The window is 27.33 ticks; since age is whole, ages -2 through 27 pass, so at game time
        // 100 strikes stamped 73 through 102 are accepted.
        if (age < -2 || age >= 27.333333333333332) return;
        // Duplicates are detected by seed and game tick together, not by full strike equality.
        boolean present = ACTIVE.stream().anyMatch(entry ->
                entry.strike().seed() == strike.seed() && entry.strike().gameTick() == strike.gameTick());
        if (present) return;
        Vec3 center = strike.groundContact();
        // Plans once around the contact, rotated by yaw in radians, with terrain heights supplied
        // by the callback.
        XiaoFireSlam.Plan plan = XiaoFireSlam.plan(strike.radius(), center.x, center.y, center.z,
                Math.toRadians(strike.yaw()), (x, z, reference) -> {
                    GroundSurface.Surface ground = GroundSurface.findCollision(
                            level, x, z, reference, 0.55, 0.55);
                    // NaN stands for a column where no collision was found.
                    return ground == null ? Double.NaN : ground.position().y;
                });
        // At eight entries the oldest is evicted before the new one is added.
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst();
        ACTIVE.add(new Active(strike, plan));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        if (level == null || asset == null) {
            event.getRenderState().setRenderData(FRAMES, List.of()); return;
        }
        double now = (double) level.getGameTime() + Minecraft.getInstance()
                .getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Expiry uses fractional age, so a strike stamped 100 is dropped once game time plus
        // partial tick reaches 127.33.
        ACTIVE.removeIf(entry -> now - entry.strike.gameTick() >= 27.333333333333332);
        // Future-stamped strikes stay queued but produce no frame until the clock reaches their
        // tick.
        event.getRenderState().setRenderData(FRAMES, ACTIVE.stream()
                .filter(entry -> now >= entry.strike.gameTick())
                .map(entry -> new Frame(entry.strike.groundContact(),
                        asset.mesh(entry.plan, now - entry.strike.gameTick())))
                .toList());
    }

    /**
     * Emits every frame's triangles through the single lazily built material, without an explicit
     * order.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;
        // Rebuilt here after register or reload cleared it.
        if (material == null) {
            material = RenderType.create("carmen_xiao_fire_slam", RenderSetup.builder(PIPELINE)
                    .withTexture("Sampler0", TEXTURE).createRenderSetup());
        }
        // Positions are made camera-relative in double before the float cast.
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (Frame frame : frames) {
            event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), material,
                    (pose, buffer) -> {
                        float[] vertices = frame.vertices;
                        for (int i = 0; i < vertices.length; i += XiaoFireSlam.STRIDE) {
                            // Offsets 0-2 are position relative to the center, 3-4 UV and 5 the
                            // clock, so a clock of 0.25 becomes overlay 7500; colour is fixed
                            // opaque white, light full bright and the normal straight up.
                            buffer.addVertex(pose.pose(),
                                            (float) (frame.center.x - camera.x + vertices[i]),
                                            (float) (frame.center.y - camera.y + vertices[i + 1]),
                                            (float) (frame.center.z - camera.z + vertices[i + 2]))
                                    .setColor(0xFFFFFFFF)
                                    .setUv(vertices[i + 3], vertices[i + 4])
                                    // The overlay slot carries the packed clock value.
                                    .setOverlay(Math.round(vertices[i + 5] * 30_000f))
                                    .setLight(0xF000F0)
                                    .setNormal(pose, 0f, 1f, 0f);
                        }
                    });
        }
    }
    private XiaoFireSlamRenderer() {}
}
