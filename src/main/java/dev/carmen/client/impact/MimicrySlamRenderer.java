/*
 * Turns Mimicry strike packets into a short-lived ground slam drawn in the level. receive filters
 * each strike by loaded mesh, level, dimension, camera distance and age, then plans the mesh
 * against sampled ground height and queues it in a bounded list. extract runs each frame: it drops
 * expired entries and evaluates each started plan at the fractional tick into frames stored on the
 * render state. submit writes those frames as camera-relative vertices, all solid geometry before
 * all mist. Pipeline registration, resource reload, logout and a level change reset the static
 * queue, mesh and lazily built materials.
 */
package dev.carmen.client.impact;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import dev.carmen.core.vfx.MimicrySlamMesh;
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
 * Draws the Mimicry ground slam at each strike's ground contact, as an opaque
 * pass followed by a sorted mist pass.
 */
public final class MimicrySlamRenderer {
    /**
     * Upper bound on queued slams; receive evicts the oldest entry to make room, so a ninth strike
     * drops the first one.
     */
    private static final int MAX_ACTIVE = 8;
    private static final Identifier ATLAS = id("textures/vfx/mimicry/scarlet_slam_parts.png");
    private static final Identifier MIST = id("textures/vfx/mimicry/scarlet_mist.png");
    private static final Identifier SLATE = id("textures/vfx/mimicry/scarlet_slam_slate.png");
    private static final Identifier EROSION = id("textures/vfx/mimicry/scarlet_slam_dissolve.png");
    /**
     * The solid pass writes depth so later geometry is hidden behind it; the mist pass tests depth
     * but does not write it, so overlapping mist still blends.
     */
    private static final RenderPipeline CUTOUT = pipeline("mimicry_slam", true);
    private static final RenderPipeline TRANSLUCENT = pipeline("mimicry_slam_mist", false);
    /**
     * Queued slams in arrival order, which eviction relies on; receive appends and extract prunes.
     */
    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Key under which extract hands the per-frame geometry to submit through the level render
     * state.
     */
    private static final ContextKey<List<Frame>> FRAMES =
            new ContextKey<>(id("mimicry_slams"));
    /**
     * Level the queue belongs to; checkLevel compares it by identity against the client's current
     * level.
     */
    private static ClientLevel level;
    /**
     * Mesh data from the last resource reload; while it is null, receive and extract do nothing.
     */
    private static MimicrySlamMesh asset;
    /**
     * Built on first submit and reset to null whenever pipelines are re-registered or resources
     * reload, so they are recreated against the current pipelines.
     */
    private static RenderType solidMaterial;
    private static RenderType mistMaterial;

    private record Active(MimicryStrikeNetwork.Strike strike, MimicrySlamMesh.Plan plan) {
    }

    private record Frame(Vec3 center, MimicrySlamMesh.Geometry geometry) {
    }

    /**
     * Builds a pipeline on the emissive entity snippet with the shared slam shader, three extra
     * samplers, translucent blending and no face culling so both sides of the slam show;
     * depthWrite alone separates the solid and mist variants.
     */
    private static RenderPipeline pipeline(String name, boolean depthWrite) {
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(id("pipeline/" + name))
                .withVertexShader(Identifier.parse("carmen:core/mimicry_slam"))
                .withFragmentShader(Identifier.parse("carmen:core/mimicry_slam"))
                .withSampler("MistSampler").withSampler("SlateSampler")
                .withSampler("ErosionSampler")
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(new DepthStencilState(
                        CompareOp.LESS_THAN_OR_EQUAL, depthWrite))
                .build();
    }

    /**
     * Hooks the mod bus for pipeline registration and resource reload, and the game bus for
     * per-frame extract and submit and for logout; each call adds another full set of listeners.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(CUTOUT); event.registerPipeline(TRANSLUCENT);
            // Re-registering pipelines drops queued slams and the cached materials, which were
            // built against the previous pipelines.
            clear(); solidMaterial = null; mistMaterial = null;
        });
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                id("mimicry_slam"), new SimplePreparableReloadListener<MimicrySlamMesh>() {
                    @Override
                    protected MimicrySlamMesh prepare(ResourceManager m, ProfilerFiller p) {
                        // Fails the reload early if any of the four sampled textures is absent,
                        // instead of drawing with a missing texture later.
                        for (Identifier texture : List.of(
                                ATLAS, MIST, SLATE, EROSION))
                            if (m.getResource(texture).isEmpty()) throw new IllegalStateException(
                                    "Missing Mimicry slam texture: " + texture);
                        try (InputStream in = m.open(
                                id("kali/mimicry_slam.mesh.gz"))) {
                            // The gzip-named resource stream is passed to MimicrySlamMesh.read as
                            // opened, and any IOException becomes a reload failure.
                            return MimicrySlamMesh.read(in);
                        } catch (IOException e) {
                            throw new IllegalStateException("Cannot load Mimicry slam", e);
                        }
                    }

                    @Override
                    protected void apply(MimicrySlamMesh mesh, ResourceManager m, ProfilerFiller p) {
                        // Runs after prepare with the loaded mesh; queued plans came from the old
                        // mesh, so they are discarded with it.
                        clear(); asset = mesh; solidMaterial = null; mistMaterial = null;
                    }
                }));
        NeoForge.EVENT_BUS.addListener(MimicrySlamRenderer::extract);
        NeoForge.EVENT_BUS.addListener(MimicrySlamRenderer::submit);
        // Leaving a server empties the queue so slams do not carry over into the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void clear() {
        ACTIVE.clear(); level = null;
    }

    /**
     * Resets the queue whenever the client level object changes, including to or from null, so
     * strikes planned against one world's terrain are not drawn in another.
     */
    private static void checkLevel() {
        final ClientLevel current = Minecraft.getInstance().level;
        if (current != level) { clear(); level = current; }
    }

    /**
     * Queues one strike packet for display if it can be shown now; duplicate and out-of-range
     * strikes are ignored without notice.
     */
    public static void receive(MimicryStrikeNetwork.Strike strike) {
        checkLevel();
        // Rejects the strike unless the mesh is loaded, a level exists, the mesh accepts this
        // enhancement and stage with or without a ground contact, the strike is in the player's
        // dimension, and the contact lies within 64 blocks of the camera (squared distance at most
        // 4096); the distance test runs only after the other conditions have passed.
        if (asset == null || level == null || !MimicrySlamMesh.accepts(
                strike.enhanced(), strike.stage(), strike.groundContact() != null)
                || !level.dimension().identifier().equals(strike.dimension())
                || Minecraft.getInstance().gameRenderer.getMainCamera()
                .position().distanceToSqr(strike.groundContact()) > 64 * 64) return;
        // Age in whole ticks; negative when the packet stamps a tick the client has not reached
        // yet.
        final long age = level.getGameTime() - strike.gameTick();
        // Up to two ticks early is tolerated and the slam lasts 26 ticks, so at game time 100
        // strikes stamped 75 through 102 pass; an equal strike already queued is skipped.
        if (age < -2 || age >= 26
                || ACTIVE.stream().anyMatch(entry -> entry.strike.equals(strike))) return;
        final Vec3 center = strike.groundContact();
        // Plans the slam once, up front, around the contact point and rotated by the strike's yaw
        // in radians, sampling terrain height through the callback for each x, z pair near a
        // reference height.
        final MimicrySlamMesh.Plan plan = MimicrySlamMesh.plan(strike.radius(),
                center.x, center.y, center.z, Math.toRadians(strike.yaw()),
                (x, z, reference) -> {
                    final GroundSurface.Surface hit = GroundSurface.findCollision(
                            level, x, z, reference, 0.55, 0.55);
                    // NaN marks a sample where GroundSurface found no collision.
                    return hit == null ? Double.NaN : hit.position().y;
                });
        // Evicts the oldest queued slam when full, keeping at most MAX_ACTIVE entries.
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst();
        ACTIVE.add(new Active(strike, plan));
    }

    /**
     * Runs every frame before rendering: prunes expired slams and evaluates each started one into
     * geometry for submit.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        if (level == null || asset == null) {
            // Publishes an explicit empty list so submit finds no frames and draws nothing.
            event.getRenderState().setRenderData(FRAMES, List.of());
            return;
        }
        // Fractional game time: with game time 110 and partial tick 0.5, a strike stamped 100 is
        // evaluated at age 10.5.
        final double now = (double) level.getGameTime() + Minecraft.getInstance()
                .getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Drops slams once their fractional age reaches 26 ticks, matching the receive window.
        ACTIVE.removeIf(entry -> now - entry.strike.gameTick() >= 26);
        // Strikes stamped slightly ahead stay queued but are skipped until the clock reaches them;
        // each frame the stored plan is evaluated afresh at the current age.
        event.getRenderState().setRenderData(FRAMES,
                ACTIVE.stream().filter(entry -> now >= entry.strike.gameTick())
                        .map(entry -> new Frame(entry.strike.groundContact(),
                                asset.mesh(entry.plan, now - entry.strike.gameTick())))
                        .toList());
    }

    /**
     * Binds the part atlas as Sampler0 plus the mist, slate and erosion textures for either
     * pipeline; only the transparent variant requests sorting on upload.
     */
    private static RenderType material(RenderPipeline pipeline, boolean transparent) {
        final RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", ATLAS).withTexture("MistSampler", MIST)
                .withTexture("SlateSampler", SLATE).withTexture("ErosionSampler", EROSION);
        if (transparent) setup.sortOnUpload();
        return RenderType.create(transparent ? "carmen_mimicry_slam_mist" : "carmen_mimicry_slam",
                setup.createRenderSetup());
    }

    /**
     * Writes each frame's vertices into the level's custom geometry pass in two layers.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        final List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;
        // Materials are built lazily here because register and reload reset them to null.
        if (solidMaterial == null) {
            solidMaterial = material(CUTOUT, false);
            mistMaterial = material(TRANSLUCENT, true);
        }
        // Vertices are emitted relative to the camera, subtracting in double before the float cast
        // to keep precision far from the origin.
        final Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Layer 0 is the opaque geometry, layer 1 the mist.
        for (int layer = 0; layer < 2; layer++) {
            for (Frame frame : frames) {
                final float[] vertices = layer == 0 ? frame.geometry.opaque()
                        : frame.geometry.mist();
                if (vertices.length == 0) continue;
                // Solid geometry is submitted at order 3 and mist at order 4, keeping the two
                // passes apart.
                event.getSubmitNodeCollector().order(3 + layer).submitCustomGeometry(
                        event.getPoseStack(), layer == 0 ? solidMaterial : mistMaterial,
                        (pose, buffer) -> {
                            // Each vertex is 11 floats: 0-2 position relative to the center, 3-4
                            // UV, 5 and 8 the clock inputs, 6, 9 and 10 the colour channels and 7
                            // alpha.
                            for (int i = 0; i < vertices.length; i += 11) {
                                // Packs the clock into the overlay value: vertex[5] scaled by
                                // 30000 fills the low 16 bits and vertex[8] is shifted above them,
                                // so 0.5 and 2 give 15000 | 131072 = 146072.
                                final int clock = Math.round(vertices[i + 5] * 30_000f)
                                        | (Math.round(vertices[i + 8]) << 16);
                                // Red is scaled by 127.5, half the other channels, so an input of
                                // 1 yields 128; light is fixed at full brightness and the normal
                                // points straight up.
                                buffer.addVertex(pose.pose(),
                                                (float) (frame.center.x - camera.x + vertices[i]),
                                                (float) (frame.center.y - camera.y + vertices[i + 1]),
                                                (float) (frame.center.z - camera.z + vertices[i + 2]))
                                        .setColor(Math.round(vertices[i + 6] * 127.5f),
                                                Math.round(vertices[i + 9] * 255f),
                                                Math.round(vertices[i + 10] * 255f),
                                                Math.round(vertices[i + 7] * 255f))
                                        .setUv(vertices[i + 3], vertices[i + 4])
                                        .setOverlay(clock)
                                        .setLight(0xF000F0)
                                        .setNormal(pose, 0f, 1f, 0f);
                            }
                        });
            }
        }
    }

    /**
     * Builds identifiers in the carmen namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private MimicrySlamRenderer() {
    }
}
