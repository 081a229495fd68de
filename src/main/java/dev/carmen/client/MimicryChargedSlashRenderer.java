/*
 * Draws the enhanced charged slash effect on the client for strikes that arrive over the network.
 * Accepted strikes are kept in a bounded, insertion-ordered map keyed by seed. On each extraction
 * pass, a mesh is built for every live strike and the results are stored in the level render
 * state. The submit pass reads those frames and writes each mesh layer into a camera-relative
 * basis built from the strike. The shared static state is reset on a level change, on logout and
 * on resource reload, and `register` must run before any of this happens.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.impact.XiaoFireSlamRenderer;
import dev.carmen.combat.MeleeRange;
import dev.carmen.core.vfx.MimicryChargedSlashMesh;
import dev.carmen.network.LongShengJiuZiNetwork;
import dev.carmen.network.MimicryStrikeNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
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
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MimicryChargedSlashRenderer
{
    /**
     * Upper bound on stored strikes; once the map reaches it, each new strike evicts the oldest
     * entry.
     */
    private static final int MAX_ACTIVE = 24;
    private static final Identifier BODY = Identifier.parse("carmen:textures/vfx/mimicry/mimicry_charged_body.png");
    private static final Identifier RIBBONS = Identifier.parse("carmen:textures/vfx/mimicry/mimicry_charged_ribbons.png");
    /**
     * Translucent emissive pipeline with culling off, so both faces of every slash quad are drawn.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.parse("carmen:pipeline/mimicry_charged_slash"))
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .build();
    /**
     * Same settings as `PIPELINE`, but with the `xiao_fire` fragment shader and the
     * `CHARGED_BRUSH` define; strikes whose `fire` flag is true use it.
     */
    private static final RenderPipeline FIRE_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.parse("carmen:pipeline/guandao_charged_slash"))
        .withFragmentShader(Identifier.parse("carmen:core/xiao_fire"))
        .withShaderDefine("CHARGED_BRUSH")
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .build();
    /**
     * Keyed by strike seed. Because a `LinkedHashMap` keeps insertion order, the first key is the
     * earliest accepted strike, which is what eviction removes.
     */
    private static final Map<Long, Active> ACTIVE = new LinkedHashMap<>();
    /**
     * Carries the meshes built during extraction over to the submit pass of the same frame.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.parse("carmen:mimicry_charged_slashes"));
    /**
     * The level that `ACTIVE` belongs to; `checkLevel` compares it by identity.
     */
    private static ClientLevel level;
    /**
     * All four materials stay null until the first submit that has frames, and the reload listener
     * sets them back to null.
     */
    private static RenderType bodyMaterial;
    private static RenderType ribbonsMaterial;
    private static RenderType fireBodyMaterial;
    private static RenderType fireCoreMaterial;

    public static void register(IEventBus bus)
    {
        MimicryFanRenderer.register(bus);
        MimicryThrustRenderer.register(bus);
        // Stage 2 payloads go to the thrust renderer, and every other stage is stored here as a
        // fire slash. Every payload is also passed to `XiaoFireSlamRenderer`, whatever its stage.
        bus.addListener(RegisterClientPayloadHandlersEvent.class, event -> event.register(
            LongShengJiuZiNetwork.Strike.TYPE,
            (payload, context) -> {
                if (payload.geometry().stage() == 2) XiaoChargedThrustRenderer.receive(payload);
                else receive(payload.geometry(), true);
                XiaoFireSlamRenderer.receive(payload.geometry());
            }
        ));
        bus.addListener(RegisterRenderPipelinesEvent.class, event -> {
            event.registerPipeline(PIPELINE);
            event.registerPipeline(FIRE_PIPELINE);
        });
        bus.addListener(AddClientReloadListenersEvent.class, event -> event.addListener(Identifier.parse("carmen:mimicry_charged_slashes"), new SimplePreparableReloadListener<Boolean>()
        {
            @Override
            protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler)
            {
                // Throwing here makes the reload fail when either texture is absent, instead of
                // rendering with a missing texture.
                if (manager.getResource(BODY).isEmpty() || manager.getResource(RIBBONS).isEmpty()) throw new IllegalStateException("Missing Mimicry charged slash textures");
                return true;
            }

            @Override
            protected void apply(Boolean value, ResourceManager manager, ProfilerFiller profiler)
            {
                // Materials are rebuilt lazily on the next submit after a reload.
                clear();
                bodyMaterial = null;
                ribbonsMaterial = null;
                fireBodyMaterial = null;
                fireCoreMaterial = null;
            }
        }));
        // Extract, submit and logout listen on the game event bus, not on the bus passed in.
        NeoForge.EVENT_BUS.addListener(MimicryChargedSlashRenderer::extract);
        NeoForge.EVENT_BUS.addListener(MimicryChargedSlashRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Drops the stored strikes and the level, but keeps the materials; only a reload discards
     * those.
     */
    private static void clear()
    {
        ACTIVE.clear();
        level = null;
    }

    /**
     * Runs at the start of receiving and extracting, so strikes from a previous world are
     * discarded as soon as the client level object changes.
     */
    private static void checkLevel()
    {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level)
        {
            clear();
            level = current;
        }
    }

    /**
     * Public entry for non-fire strikes: stages below 2 go to the fan renderer and all others to
     * the thrust renderer, and nothing is stored in `ACTIVE`.
     */
    public static void receive(MimicryStrikeNetwork.Strike strike)
    {
        if (strike.stage() < 2) MimicryFanRenderer.receive(strike);
        else MimicryThrustRenderer.receive(strike);
    }

    private static void receive(MimicryStrikeNetwork.Strike strike, boolean fire)
    {
        checkLevel();
        // Only enhanced strikes in the dimension the client is currently in are kept.
        if (!strike.enhanced() || level == null || !level.dimension().identifier().equals(strike.dimension())) return;
        // Age is current game time minus the strike tick. At game time 100, a strike stamped 102
        // gives age -2 and is accepted, while one stamped 103 gives -3 and is dropped. A seed
        // already present is ignored, so the first copy of a strike wins.
        long age = level.getGameTime() - strike.gameTick();
        if (age < -2L || age >= MimicryChargedSlashMesh.LIFETIME_TICKS || ACTIVE.containsKey(strike.seed())) return;
        // Evict the oldest slash when the limit is reached.
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.remove(ACTIVE.keySet().iterator().next());
        ACTIVE.put(strike.seed(), new Active(strike, fire));
    }

    private static void extract(ExtractLevelRenderStateEvent event)
    {
        checkLevel();
        List<Frame> frames = new ArrayList<>();
        if (level != null)
        {
            // Adding the partial tick lets the mesh animate smoothly between game ticks.
            double tick = (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Drops strikes whose fractional age has reached the mesh lifetime before any mesh is
            // built.
            ACTIVE.values().removeIf(entry -> tick - entry.strike().gameTick() >= MimicryChargedSlashMesh.LIFETIME_TICKS);
            for (Active active : ACTIVE.values())
            {
                MimicryStrikeNetwork.Strike strike = active.strike();
                // Age is clamped to 0, so a strike stamped up to two ticks ahead is drawn at its
                // first frame.
                var mesh = MimicryChargedSlashMesh.build(
                    strike.stage(), strike.radius(), strike.reach(), strike.forwardOffset(),
                    strike.degrees(), Math.max(0.0, tick - strike.gameTick()), strike.seed(), strike.left());
                // Strikes whose mesh is empty for the current age produce no frame.
                if (!mesh.isEmpty()) frames.add(new Frame(strike, active.fire(), mesh));
            }
        }
        // An immutable list is set even when it is empty, so submit never reads stale frames from
        // an earlier pass.
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    /**
     * Body and ribbon materials share a name per pipeline and differ only in the bound `Sampler0`
     * texture.
     */
    private static RenderType material(Identifier texture, boolean fire)
    {
        return RenderType.create(
            fire ? "carmen_guandao_charged_slash" : "carmen_mimicry_charged_slash",
            RenderSetup.builder(fire ? FIRE_PIPELINE : PIPELINE)
            .withTexture("Sampler0", texture)
            .sortOnUpload()
            .createRenderSetup()
        );
    }

    private static void submit(SubmitCustomGeometryEvent event)
    {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;
        // After a reload both pairs are null together, and each pair is rebuilt on the next submit
        // that has frames.
        if (bodyMaterial == null)
        {
            bodyMaterial = material(BODY, false);
            ribbonsMaterial = material(RIBBONS, false);
        }
        if (fireBodyMaterial == null)
        {
            fireBodyMaterial = material(BODY, true);
            fireCoreMaterial = material(RIBBONS, true);
        }

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (Frame frame : frames)
        {
            MimicryStrikeNetwork.Strike strike = frame.strike();
            // Translating by the camera position keeps vertex coordinates small and relative to
            // the view.
            Vec3 origin = strike.origin().subtract(camera);
            Vec3 forward = strike.direction().normalize();
            // When the direction is nearly vertical (|y| > 0.99), crossing it with +Y would give a
            // near-zero vector, so +Z is used as the reference instead.
            Vec3 reference = Math.abs(forward.y) > 0.99 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
            // For stages below 2, `right` comes from the yaw alone and ignores pitch; later stages
            // derive it from the full direction. `up` then follows as `right` × `forward`.
            Vec3 right = strike.stage() < 2 ? MeleeRange.forward(strike.yaw() + 90.0F) : forward.cross(reference).normalize();
            Vec3 up = right.cross(forward).normalize();
            // Stage 1 sweeps are centred 1.15 blocks below the origin along the local up axis.
            Vec3 sweepOrigin = strike.stage() == 1 ? origin.subtract(up.scale(1.15)) : origin;
            // Layers 0 to 2 are submitted in order, each in its own collector order slot. Layer 0
            // uses the body texture and layers 1 and 2 use the ribbon texture, so quads tagged
            // with any other layer are never drawn.
            for (int layer = 0; layer < 3; layer++)
            {
                // An effectively final copy of the loop counter, so the filter lambda can capture
                // it.
                int selected = layer;
                List<MimicryChargedSlashMesh.Quad> quads = frame.mesh().stream()
                    .filter(quad -> quad.layer() == selected)
                    .toList();
                if (quads.isEmpty()) continue;
                event.getSubmitNodeCollector().order(layer).submitCustomGeometry(
                    event.getPoseStack(),
                    frame.fire()
                        ? (layer == 0 ? fireBodyMaterial : fireCoreMaterial)
                        : (layer == 0 ? bodyMaterial : ribbonsMaterial),
                    (pose, buffer) -> {
                        for (MimicryChargedSlashMesh.Quad quad : quads)
                        {
                            vertex(buffer, pose, quad.a(), sweepOrigin, right, up, forward, quad.color());
                            vertex(buffer, pose, quad.b(), sweepOrigin, right, up, forward, quad.color());
                            vertex(buffer, pose, quad.c(), sweepOrigin, right, up, forward, quad.color());
                            vertex(buffer, pose, quad.d(), sweepOrigin, right, up, forward, quad.color());
                        }
                    }
                );
            }
        }
    }

    /**
     * Maps a mesh vertex from local space, where x runs along `right`, y along `up` and z along
     * `forward` from `origin`. For example, with right = (1,0,0), up = (0,1,0) and forward =
     * (0,0,1), the local vertex (1,0,2) lands at origin + (1,0,2).
     */
    private static void vertex(
        VertexConsumer buffer,
        PoseStack.Pose pose,
        MimicryChargedSlashMesh.Vertex vertex,
        Vec3 origin,
        Vec3 right,
        Vec3 up,
        Vec3 forward,
        int color
    )
    {
        Vec3 position = origin.add(right.scale(vertex.x()))
            .add(up.scale(vertex.y()))
            .add(forward.scale(vertex.z()));
        buffer.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
            .setColor(color)
            .setUv(vertex.u(), vertex.v())
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private MimicryChargedSlashRenderer()
    {
    }

    /**
     * One accepted strike, together with whether it renders with the fire pipeline.
     */
    private record Active(MimicryStrikeNetwork.Strike strike, boolean fire)
    {
    }

    /**
     * One strike's mesh as built for a single render frame at the current fractional age.
     */
    private record Frame(MimicryStrikeNetwork.Strike strike, boolean fire, List<MimicryChargedSlashMesh.Quad> mesh)
    {
    }
}
