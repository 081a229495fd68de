/*
 * Plays back wave bursts received from the network on the client. Each accepted burst is clipped
 * against loaded blocks once, kept while it travels and fades, rebuilt as a mesh every render
 * frame and drawn in three textured layers. receive filters bursts into ACTIVE and uses SEEN to
 * drop repeated event ids, and the client tick expires entries in both. extract turns ACTIVE into
 * Frame lists stored on the level render state under WAVES, and submit reads them back and emits
 * quads per material. All static state belongs to playbackLevel and is wiped when the client level
 * changes, on logout, and on a resource reload.
 */
package dev.carmen.client.mook;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.combat.MookWaveFrame;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.vfx.MookWaveMesh;
import dev.carmen.network.MookWaveNetwork;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MookWaveEffects {

    /**
     * Bounds concurrent waves; when full, the oldest arrival is evicted, since the LinkedHashMap
     * iterates in insertion order.
     */
    private static final int MAX_ACTIVE = 32;
    /**
     * Bounds remembered event ids, evicted oldest-first the same way as ACTIVE.
     */
    private static final int MAX_SEEN = 128;

    /**
     * Edge layer: translucent and back-face culled, depth tested without writing depth, so
     * overlapping edge quads blend instead of hiding each other.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mook_wave")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    // Alpha-cutout core that writes depth, so nearer sheets hide the ones behind them.
    private static final RenderPipeline CORE_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mook_wave_core")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true)).build();
    // Culling is off so the thin wake stays visible from behind.
    private static final RenderPipeline WAKE_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mook_wave_wake")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Key under which extract hands the per-frame wave list to submit through the level render
     * state.
     */
    private static final ContextKey<List<Frame>> WAVES = new ContextKey<>(
            Identifier.parse("carmen:mook_waves"));

    /**
     * Waves being played, keyed by event id; insertion order makes the first key the oldest
     * arrival.
     */
    private static final Map<UUID, Active> ACTIVE = new LinkedHashMap<>();
    /**
     * Event id to the burst's game tick, used to ignore an id that already arrived; entries are
     * dropped 80 ticks after that tick.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Level the stored state belongs to; null while no client level exists.
     */
    private static ClientLevel playbackLevel;
    /**
     * Render types built lazily per layer; each captures the texture current at creation, so it is
     * cleared with the rest of the state.
     */
    private static final Map<MookWaveMesh.Material, RenderType> MATERIALS = new EnumMap<>(MookWaveMesh.Material.class);

    /**
     * Pipeline registration, the payload handler, the reload listener and the charge renderer go
     * on the given bus; render, tick and logout handlers go on the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            event.registerPipeline(CORE_PIPELINE);
            event.registerPipeline(WAKE_PIPELINE);
        });
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event
                .register(MookWaveNetwork.Burst.TYPE, (payload, context) -> receive(payload)));
        bus.addListener(MookWaveResources::register);
        MookChargeRenderer.register(bus);
        NeoForge.EVENT_BUS.addListener(MookWaveEffects::extract);
        NeoForge.EVENT_BUS.addListener(MookWaveEffects::submit);
        // After syncing to the current level, each client tick drops finished waves and stale seen
        // ids.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            checkLevel();
            if (playbackLevel == null) {
                return;
            }
            long now = playbackLevel.getGameTime();
            // Uses the same travel-plus-fade limit as receive and extract; with travel 20 and fade
            // 10, a burst stamped at tick 100 is removed once the clock passes 130.
            ACTIVE.values().removeIf(active -> now - active.event.gameTick()
                    > MookWaveDefinition.INSTANCE.travelTicks(active.event.chargeSeconds()) + MookWaveMesh.fadeTicks());
            SEEN.values().removeIf(tick -> now - tick > 80L);
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Called on level change, logout and resource reload; also drops cached render types so a new
     * texture is picked up.
     */
    static void clear() {
        ACTIVE.clear();
        SEEN.clear();
        playbackLevel = null;
        MATERIALS.clear();
    }

    /**
     * Compares by identity, so any change, including to or from null, wipes the state and no wave
     * carries over between levels.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != playbackLevel) {
            clear();
            playbackLevel = current;
        }
    }

    /**
     * Rejects a burst when there is no level, player or loaded resources, when its dimension
     * differs, when the camera is over 80 blocks from its origin (a squared compare avoids a
     * square root), or when its id was seen.
     */
    private static void receive(MookWaveNetwork.Burst event) {
        checkLevel();
        Minecraft mc = Minecraft.getInstance();
        if (playbackLevel == null || mc.player == null || MookWaveResources.current == null
                || !playbackLevel.dimension().identifier().equals(event.dimension())
                || mc.gameRenderer.getMainCamera().position().distanceToSqr(event.origin()) > 80D * 80D
                || SEEN.containsKey(event.eventId())) {
            return;
        }
        // A burst stamped up to 2 ticks ahead of the client clock is still accepted (extract skips
        // it until its age turns positive); one that would already have faded is ignored.
        long age = playbackLevel.getGameTime() - event.gameTick();
        if (age < -2 || age >= MookWaveDefinition.INSTANCE.travelTicks(event.chargeSeconds()) + MookWaveMesh.fadeTicks()) {
            return;
        }
        // The id is known to be absent here, so evicting one entry first keeps the map at most
        // MAX_SEEN.
        if (SEEN.size() >= MAX_SEEN) {
            SEEN.remove(SEEN.keySet().iterator().next());
        }
        SEEN.put(event.eventId(), event.gameTick());
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
        // Obstruction caps are computed once on arrival, not per frame.
        ACTIVE.put(event.eventId(), new Active(event, segments(event)));
    }

    /**
     * Splits the arc into count equal angular slices; each slice's cap is the shortest of three
     * rays cast at its left edge, middle and right edge. With count 4, slice 0 has a=0 and b=0.25,
     * giving angles of -1, -0.75 and -0.5 times halfAngle.
     */
    private static double[] segments(MookWaveNetwork.Burst event) {
        MookWaveDefinition definition = MookWaveDefinition.INSTANCE;
        double halfAngle = Math.toRadians(definition.arcDegrees(event.chargeSeconds()) * 0.5D);
        double range = definition.distance(event.chargeSeconds());
        int count = MookWaveMesh.segments(event.chargeSeconds());
        double[] segments = new double[count];
        BlockGetter blocks = loadedBlocks(playbackLevel);
        for (int index = 0; index < count; index++) {
            double a = (double) index / count;
            double b = (index + 1D) / count;
            Vec3 left = rotate(event.direction(), (2D * a - 1D) * halfAngle);
            Vec3 right = rotate(event.direction(), (2D * b - 1D) * halfAngle);
            Vec3 middle = rotate(event.direction(), ((a + b) - 1D) * halfAngle);
            double cap = Math.min(cap(blocks, event.origin(), left, range),
                    Math.min(cap(blocks, event.origin(), middle, range), cap(blocks, event.origin(), right, range)));
            segments[index] = cap;
        }
        return segments;
    }

    /**
     * Casts along block collision shapes, ignoring fluids; a miss yields the full range, and a hit
     * yields the hit distance pulled back 0.015 blocks, never below zero.
     */
    private static double cap(BlockGetter blocks, Vec3 origin, Vec3 direction, double range) {
        BlockHitResult result = blocks.clip(new ClipContext(origin, origin.add(direction.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
        return result.getType() == HitResult.Type.MISS
                ? range
                : Math.max(0D, result.getLocation().distanceTo(origin) - 0.015D);
    }

    /**
     * Read-only view of the level for ray casts: positions in unloaded chunks read as barrier
     * blocks, so a ray stops at them; block entities are always null and fluids come from the
     * block state.
     */
    private static BlockGetter loadedBlocks(ClientLevel level) {
        return new BlockGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return null;
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                return level.hasChunkAt(pos) ? level.getBlockState(pos) : Blocks.BARRIER.defaultBlockState();
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return getBlockState(pos).getFluidState();
            }

            @Override
            public int getHeight() {
                return level.getHeight();
            }

            @Override
            public int getMinY() {
                return level.getMinY();
            }
        };
    }

    /**
     * Builds a local frame from the direction and maps the local unit vector (sin, 0, cos) back to
     * world space, so angle 0 gives the frame's local z axis.
     */
    private static Vec3 rotate(Vec3 direction, double radians) {
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        MookWaveFrame frame = MookWaveFrame.of(direction);
        return frame.world(sine, 0D, cosine);
    }

    /**
     * Adds the partial tick to the game time so age advances smoothly between ticks; waves not yet
     * started or already faded are skipped. The mesh seed, XOR of the id's two halves, is fixed
     * per wave across frames. The render data is replaced every call, even with an empty list.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        List<Frame> frames = new ArrayList<>();
        if (playbackLevel != null) {
            double now = (double) playbackLevel.getGameTime()
                    + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            MookWaveDefinition definition = MookWaveDefinition.INSTANCE;
            for (Active active : ACTIVE.values()) {
                double age = now - active.event.gameTick();
                double duration = definition.travelTicks(active.event.chargeSeconds());
                if (age <= 0D || age >= duration + MookWaveMesh.fadeTicks()) {
                    continue;
                }
                List<MookWaveMesh.Quad> mesh = MookWaveMesh.build(active.event.chargeSeconds(), age,
                        active.event.eventId().getMostSignificantBits()
                                ^ active.event.eventId().getLeastSignificantBits(), active.caps);
                if (!mesh.isEmpty()) {
                    frames.add(new Frame(active.event.origin(), active.event.direction(), mesh, age));
                }
            }
        }
        event.getRenderState().setRenderData(WAVES, List.copyOf(frames));
    }

    /**
     * Draws layers in the order CORE, WAKE, EDGE with submit orders 0 to 2; each layer submits one
     * geometry per frame holding only that layer's quads. The atlas frame is floor(age * frameRate
     * / 20) mod frameCount: age 25, rate 16 and 8 frames give floor(20) mod 8 = 4.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(WAVES);
        if (frames == null || frames.isEmpty() || MookWaveResources.current == null) {
            return;
        }
        MookWaveResources.Data resources = MookWaveResources.current;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (MookWaveMesh.Material layer : List.of(MookWaveMesh.Material.CORE, MookWaveMesh.Material.WAKE,
                MookWaveMesh.Material.EDGE)) {
            Identifier texture = switch (layer) {
                case CORE -> resources.coreTexture();
                case WAKE -> resources.wakeTexture();
                case EDGE -> resources.edgeTexture();
            };
            // Created once per layer with the texture from the resources at that moment; clear is
            // what lets a reload take effect.
            RenderType material = MATERIALS.computeIfAbsent(layer, key -> RenderType.create(
                    "carmen_mook_wave_" + key.name().toLowerCase(Locale.ROOT),
                    RenderSetup.builder(switch (layer) {
                        case CORE -> CORE_PIPELINE;
                        case WAKE -> WAKE_PIPELINE;
                        case EDGE -> PIPELINE;
                    }).withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));
            int order = switch (layer) {
                case CORE -> 0;
                case WAKE -> 1;
                case EDGE -> 2;
            };
            for (Frame frame : frames) {
                // Vertices are built relative to the camera.
                Vec3 base = frame.origin.subtract(camera);
                int index = Math.floorMod((int) Math.floor(frame.ageTicks * resources.frameRate() / 20D),
                        resources.frameCount());
                // Cell heights match the atlas sizes checked in MookWaveResources: 32 pixels for
                // edge, 64 for the others.
                int height = layer == MookWaveMesh.Material.EDGE ? 32 : 64;
                event.getSubmitNodeCollector().order(order).submitCustomGeometry(event.getPoseStack(), material,
                        (pose, buffer) -> {
                            for (MookWaveMesh.Quad quad : frame.mesh) {
                                if (quad.material() == layer) {
                                    vertex(buffer, pose, base, frame.direction, quad.a(), index,
                                            resources.frameCount(), height);
                                    vertex(buffer, pose, base, frame.direction, quad.b(), index,
                                            resources.frameCount(), height);
                                    vertex(buffer, pose, base, frame.direction, quad.c(), index,
                                            resources.frameCount(), height);
                                    vertex(buffer, pose, base, frame.direction, quad.d(), index,
                                            resources.frameCount(), height);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Maps the point's UV into its frame's cell of a 128-pixel-wide vertical atlas, inset half a
     * texel on each side. With height 64, 4 frames and frame 2, v=0 gives 128.5/256 and v=1 gives
     * 191.5/256. The local point goes through the direction's frame and is offset by the
     * camera-relative origin; light is packed full brightness and the normal is fixed up.
     */
    private static void vertex(
            VertexConsumer buffer, PoseStack.Pose pose, Vec3 origin, Vec3 direction, MookWaveMesh.Vertex point,
            int frame, int count, int height) {
        float u = (0.5F + point.u() * 127F) / 128F;
        float v = (frame * height + 0.5F + point.v() * (height - 1)) / (height * count);
        Vec3 position = origin.add(MookWaveFrame.of(direction).world(point.x(), point.y(), point.z()));
        buffer.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
                .setColor(point.color()).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15_728_880)
                .setNormal(pose, 0F, 1F, 0F);
    }

    private MookWaveEffects() {
    }

    /**
     * A burst with one obstruction distance per arc slice.
     */
    private record Active(MookWaveNetwork.Burst event, double[] caps) {
    }

    /**
     * One wave's snapshot for a single render frame.
     */
    private record Frame(Vec3 origin, Vec3 direction, List<MookWaveMesh.Quad> mesh, double ageTicks) {
    }
}
