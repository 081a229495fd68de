/*
 * Builds camera-relative quads for the Argalia boss's aura, transformation burst, phase-two slash
 * afterimages, ground waves and eruptions, and draws them with translucent, unculled materials. On
 * each level render, extract turns every qualifying boss's state into Quad lists through the mesh
 * helpers and stores one immutable Frame per boss on the render state under FRAMES. submit later
 * reads those frames and emits them grouped by texture, then order, then frame. The static state
 * is the lazily built MATERIALS array, which is reset on pipeline registration and reload, and the
 * per-boss slash histories, which are reset on reload, logout or a level change.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.combat.MeleeRange;
import dev.carmen.core.boss.ArgaliaSecondPhaseRules;
import dev.carmen.core.vfx.ArgaliaAuraShape;
import dev.carmen.core.vfx.ArgaliaEruptionMesh;
import dev.carmen.core.vfx.ArgaliaSlashAfterimage;
import dev.carmen.core.vfx.ArgaliaSlashMesh;
import dev.carmen.core.vfx.ArgaliaWaveMesh;
import dev.carmen.core.vfx.RedMistAuraMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ArgaliaBattleRenderer {
    /**
     * Array position is the texture id stored in Quad.texture: 0 for staves and the burst ring, 1
     * for the aura, and 2 or 3 for slash and eruption layers.
     */
    private static final Identifier[] TEXTURES = {
            Identifier.parse("carmen:textures/pianist/effects/white.png"),
            Identifier.parse("carmen:textures/entity/kali/red_mist_aura.png"),
            Identifier.parse("carmen:textures/vfx/argalia/slash_body.png"),
            Identifier.parse("carmen:textures/vfx/argalia/slash_ribbons.png")
    };
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/argalia_battle"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Filled lazily in submit, one RenderType per texture at the same index; nulling an entry
     * forces it to be rebuilt on the next submit.
     */
    private static final RenderType[] MATERIALS = new RenderType[TEXTURES.length];
    private static final RenderPipeline AURA_PIPELINE = TransformationAuraPipeline.create(
            "carmen:pipeline/argalia_aura", false);
    private static final ContextKey<List<Frame>> FRAMES =
            new ContextKey<>(Identifier.parse("carmen:argalia_battle"));

    /**
     * The overlay slot carries the aura mesh's shaderData for aura vertices; every other vertex
     * uses NO_OVERLAY.
     */
    private record Vertex(Vec3 point, float u, float v, int overlay) {
        private Vertex(Vec3 point, float u, float v) {
            this(point, u, v, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Points are already relative to the camera, texture indexes TEXTURES, and order selects the
     * submit pass (2 to 4).
     */
    private record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int color, int texture, int order) {
    }

    private record Frame(List<Quad> quads) {
    }

    private record Slash(Vec3 origin, Vec3 forward, Vec3 right, boolean overhead, boolean reverse) {
    }
    /**
     * Afterimage history per boss entity id; extract drops entries for bosses that were not drawn
     * with a slash this frame.
     */
    private static final Map<Integer, ArgaliaSlashAfterimage<Slash>> SLASHES = new HashMap<>();
    /**
     * Held only for a reference comparison against the event's level, so that a level change
     * discards stale slash histories.
     */
    private static Object level;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            event.registerPipeline(AURA_PIPELINE);
            // Materials built against the previous pipelines are discarded so that submit
            // recreates them.
            Arrays.fill(MATERIALS, null);
        });
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.parse("carmen:argalia_battle"), new SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        for (Identifier texture : TEXTURES) {
                            if (manager.getResource(texture).isEmpty()) {
                                // Failing in prepare aborts the reload instead of letting submit
                                // build materials that point at an absent texture.
                                throw new IllegalStateException("Missing Argalia effect texture: " + texture);
                            }
                        }
                        return true;
                    }

                    @Override
                    protected void apply(Boolean ignored, ResourceManager manager, ProfilerFiller profiler) {
                        // Materials and slash histories are rebuilt after every resource reload.
                        Arrays.fill(MATERIALS, null);
                        clearSlashes();
                    }
                }));
        NeoForge.EVENT_BUS.addListener(ArgaliaBattleRenderer::extract);
        NeoForge.EVENT_BUS.addListener(ArgaliaBattleRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearSlashes());
    }

    private static void clearSlashes() {
        SLASHES.clear();
        level = null;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Entity ids are only meaningful within one level, so histories keyed by id are cleared
        // when the level object changes.
        if (level != event.getLevel()) {
            clearSlashes();
            level = event.getLevel();
        }
        Set<Integer> visible = new HashSet<>();
        List<Frame> frames = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time such as 1000.25 is the clock used for every effect age and
        // animation phase below.
        double now = (double) event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getRenderState().cameraRenderState.pos;
        for (Entity entity : event.getLevel().entitiesForRendering()) {
            if (!(entity instanceof ArgaliaBossEntity boss) || !boss.isAlive() || boss.isInvisible()
                    || boss.position().distanceToSqr(camera) > 16384.0) continue;
            List<Quad> quads = new ArrayList<>();
            // The interpolated body position is made camera-relative so the vertices stay small
            // and match the pose stack used in submit.
            Vec3 body = boss.getPosition(partial).subtract(camera);
            boolean transforming = boss.motion() == ArgaliaBossEntity.Motion.TRANSFORMING;
            boolean preparing = boss.motion() == ArgaliaBossEntity.Motion.ERUPTING;
            ArgaliaAuraShape.Profile auraShape = ArgaliaAuraShape.profile(boss.phaseTwo());
            if (boss.auraActive()) {
                aura(quads, body, RedMistAuraMesh.ambient(now, true, false, false, boss.getId()), now * .55, auraShape);
            }
            if (transforming || preparing) {
                aura(quads, body, RedMistAuraMesh.sustainedCharge(
                        now - boss.actionStartedAt(), false, boss.getId()),
                        now - boss.actionStartedAt(), auraShape);
            }
            double burstAge = now - boss.transformationBurstAt();
            // transformationBurstAt is negative when there is no burst, and the burst is drawn
            // only during its first BURST_TICKS.
            if (boss.transformationBurstAt() >= 0L && burstAge >= 0.0 && burstAge < RedMistAuraMesh.BURST_TICKS) {
                aura(quads, body, RedMistAuraMesh.build(burstAge, true, false, false, boss.getId()), burstAge, auraShape);
                // Alpha fades linearly from 120 to 0, and the ring grows at 4 blocks per tick up
                // to a 20-block cap, reaching it at age 5.
                int alpha = (int) (120.0 * (1.0 - burstAge / RedMistAuraMesh.BURST_TICKS));
                annulus(quads, body.add(0.0, 0.04, 0.0), 0.0, Math.min(20.0, burstAge * 4.0), alpha << 24 | 0x97E6FF);
            }
            if (boss.phaseTwo() && boss.auraActive()) {
                visible.add(boss.getId());
                slashAfterimage(quads, boss, now, partial, camera);
            }
            for (ArgaliaBossEntity.WaveSnapshot group : boss.waveSnapshots(now)) {
                // Three rings per wave snapshot; a ring is drawn only while its radius lies
                // between 0 and 48.
                for (int ring = 0; ring < 3; ring++) {
                    double radius = ArgaliaSecondPhaseRules.waveRadius(group.travel(), ring);
                    if (radius >= 0.0 && radius <= 48.0) {
                        stave(quads, group.origin().subtract(camera).add(0.0, 0.015, 0.0), radius);
                    }
                }
            }
            if (boss.eruptionStartedAt() >= 0L) {
                double age = now - boss.eruptionStartedAt();
                double sinceFire = now - boss.eruptionFiredAt();
                Vec3 ground = boss.eruptionOrigin().subtract(camera).add(0.0, 0.025, 0.0);
                // The first 60 ticks after the eruption starts show the warning mesh; after that,
                // the eruption mesh is shown only once a fire time has been recorded.
                if (age >= 0.0 && age < 60.0) {
                    eruption(quads, ground, ArgaliaEruptionMesh.warning(age));
                } else if (boss.eruptionFiredAt() >= 0L) {
                    eruption(quads, ground, ArgaliaEruptionMesh.eruption(sinceFire));
                }
            }
            // Bosses that produced no quads add no Frame, and the copy prevents later changes from
            // reaching the render state.
            if (!quads.isEmpty()) frames.add(new Frame(List.copyOf(quads)));
        }
        // This runs after the loop, so a history survives only while its boss is in phase two with
        // the aura active.
        SLASHES.keySet().retainAll(visible);
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    private static void slashAfterimage(List<Quad> output, ArgaliaBossEntity boss,
                                        double now, float partial, Vec3 camera) {
        // current stays null and age stays -1 unless the boss is in a non-hook attack, and the
        // history decides from these inputs whether anything is still drawn.
        Slash current = null;
        double age = -1.0;
        if (boss.motion() == ArgaliaBossEntity.Motion.ATTACKING
                && boss.phaseTwoAttack() != ArgaliaBossEntity.PhaseTwoAttack.HOOK) {
            ArgaliaBossEntity.PhaseTwoAttack attack = boss.phaseTwoAttack();
            boolean overhead = attack == ArgaliaBossEntity.PhaseTwoAttack.OVERHEAD;
            // The age is measured from the attack's hit moment, so it is negative while the swing
            // is still winding up.
            age = boss.animationSeconds(now) - attack.hitSeconds();
            Vec3 forward = MeleeRange.forward(boss.getYRot());
            Vec3 origin = boss.getPosition(partial);
            if (overhead) origin = origin.add(0.0, 2.0, 0.0).add(forward.scale(.15));
            // right is the horizontal perpendicular of the yaw forward vector; for a forward of
            // (0,0,1) it is (1,0,0).
            Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
            // right is computed before forward is replaced by the look angle, so for side sweeps
            // right stays level while forward can tilt with the pitch.
            if (!overhead) {
                origin = origin.add(0.0, boss.getEyeHeight(), 0.0);
                forward = boss.getLookAngle();
            }
            current = new Slash(origin, forward, right, overhead,
                    attack == ArgaliaBossEntity.PhaseTwoAttack.LEFT_SWEEP);
        }
        ArgaliaSlashAfterimage<Slash> history = SLASHES.computeIfAbsent(boss.getId(),
                ignored -> new ArgaliaSlashAfterimage<>());
        ArgaliaSlashAfterimage.Snapshot<Slash> image = history.advance(now, boss.resonanceSpeed(),
                boss.actionStartedAt(), age, current);
        // A null snapshot means there is no afterimage to draw for this boss this frame.
        if (image == null) return;
        Slash shape = image.shape();
        Vec3 origin = shape.origin.subtract(camera);
        Vec3 forward = shape.forward;
        Vec3 right = shape.right;
        // up completes a basis with right and forward, and slash() maps the mesh's x, y and z onto
        // right, up and forward.
        Vec3 up = forward.cross(right).normalize();
        // Sweeps drop their origin 1.15 blocks along the basis up vector, while overhead slashes
        // keep the raised origin set earlier.
        if (!shape.overhead) origin = origin.subtract(up.scale(1.15));
        for (ArgaliaSlashMesh.Quad quad : ArgaliaSlashMesh.build(
                shape.overhead, shape.reverse, image.age())) {
            output.add(new Quad(slash(quad.a(), origin, right, up, forward),
                    slash(quad.b(), origin, right, up, forward),
                    slash(quad.c(), origin, right, up, forward),
                    slash(quad.d(), origin, right, up, forward), quad.color(),
                    quad.layer() == 0 ? 2 : 3, quad.layer() + 2));
        }
    }

    private static Vertex slash(ArgaliaSlashMesh.Vertex v, Vec3 origin,
                                Vec3 right, Vec3 up, Vec3 forward) {
        return new Vertex(origin.add(right.scale(v.x())).add(up.scale(v.y()))
                .add(forward.scale(v.z())), v.u(), v.v());
    }

    private static void aura(List<Quad> output, Vec3 origin, List<RedMistAuraMesh.Quad> mesh,
                             double time, ArgaliaAuraShape.Profile shape) {
        // The aura texture is cycled through 8 frames at 0.8 frames per time unit; for example,
        // time 12.5 gives floor(10) mod 8 = frame 2.
        int frame = Math.floorMod((long) Math.floor(time * .8), 8);
        for (RedMistAuraMesh.Quad quad : mesh) {
            // Keeps the mesh's alpha and replaces its RGB with a fixed tint.
            int color = quad.color() & 0xFF000000 | 0x54C8FF;
            output.add(new Quad(auraVertex(quad.a(), origin, frame, shape, quad.shaderData()),
                    auraVertex(quad.b(), origin, frame, shape, quad.shaderData()),
                    auraVertex(quad.c(), origin, frame, shape, quad.shaderData()),
                    auraVertex(quad.d(), origin, frame, shape, quad.shaderData()), color, 1, 2));
        }
    }

    private static Vertex auraVertex(RedMistAuraMesh.Vertex source, Vec3 origin, int frame,
                                     ArgaliaAuraShape.Profile shape, int shaderData) {
        RedMistAuraMesh.Vertex v = shape.transform(source);
        return new Vertex(origin.add(v.x(), v.y(), v.z()),
                (.5F + v.u() * 31.0F) / 32.0F,
                (frame * 64 + .5F + v.v() * 63.0F) / 512.0F, shaderData);
    }

    private static void stave(List<Quad> output, Vec3 origin, double radius) {
        for (ArgaliaWaveMesh.Quad quad : ArgaliaWaveMesh.build(radius)) {
            // Every stave quad uses texture 0 with an opaque fixed color, and quad() assigns it
            // order 2.
            quad(output, stavePoint(origin, quad.a()), stavePoint(origin, quad.b()),
                    stavePoint(origin, quad.c()), stavePoint(origin, quad.d()), 0xFF65CAFF, 0);
        }
    }

    private static Vec3 stavePoint(Vec3 origin, ArgaliaWaveMesh.Vertex vertex) {
        return origin.add(vertex.x(), vertex.y(), vertex.z());
    }

    private static void annulus(List<Quad> output, Vec3 origin, double inner,
                                double outer, int color) {
        // 128 segments of PI/64 each close the full circle, and each segment spans from the inner
        // radius to the outer radius.
        for (int i = 0; i < 128; i++) {
            double a = i * Math.PI / 64.0;
            double b = (i + 1) * Math.PI / 64.0;
            quad(output, point(origin, inner, a, 0.0), point(origin, inner, b, 0.0),
                    point(origin, outer, b, 0.0), point(origin, outer, a, 0.0), color, 0);
        }
    }

    private static void eruption(List<Quad> output, Vec3 origin, List<ArgaliaSlashMesh.Quad> mesh) {
        for (ArgaliaSlashMesh.Quad quad : mesh) {
            // Uses the same texture and order mapping as the slash layers, but the mesh is
            // positioned only by translation, with no rotation basis.
            output.add(new Quad(eruptionPoint(origin, quad.a()), eruptionPoint(origin, quad.b()),
                    eruptionPoint(origin, quad.c()), eruptionPoint(origin, quad.d()),
                    quad.color(), quad.layer() == 0 ? 2 : 3, quad.layer() + 2));
        }
    }

    private static Vertex eruptionPoint(Vec3 origin, ArgaliaSlashMesh.Vertex v) {
        return new Vertex(origin.add(v.x(), v.y(), v.z()), v.u(), v.v());
    }

    private static Vec3 point(Vec3 origin, double radius, double angle, double height) {
        return origin.add(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    private static void quad(List<Quad> output, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int texture) {
        // Corners get UVs (0,0), (1,0), (1,1), (0,1) in a, b, c, d order, so the callers' point
        // order decides how the texture is oriented.
        output.add(new Quad(new Vertex(a, 0.0F, 0.0F), new Vertex(b, 1.0F, 0.0F),
                new Vertex(c, 1.0F, 1.0F), new Vertex(d, 0.0F, 1.0F), color, texture, 2));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // There is nothing to draw when extract has not stored data for this render state.
        if (frames == null) return;
        for (int i = 0; i < TEXTURES.length; i++) {
            if (MATERIALS[i] == null) {
                // Only texture 1 uses the aura pipeline; every other texture shares PIPELINE, and
                // uploads are sorted for translucency.
                MATERIALS[i] = RenderType.create("carmen_argalia_battle_" + i,
                        RenderSetup.builder(i == 1 ? AURA_PIPELINE : PIPELINE)
                                .withTexture("Sampler0", TEXTURES[i])
                                .sortOnUpload().createRenderSetup());
            }
            // Effectively final copies are needed because the filter lambda cannot capture the
            // loop variables.
            int selected = i;
            // Orders 2 to 4 cover the values set by quad(), aura() and the slash and eruption
            // layers 0 to 2.
            for (int order = 2; order <= 4; order++) {
                int selectedOrder = order;
                for (Frame frame : frames) {
                    List<Quad> quads = frame.quads.stream()
                            .filter(quad -> quad.texture == selected && quad.order == selectedOrder)
                            .toList();
                    if (quads.isEmpty()) continue;
                    // Each non-empty texture, order and frame group becomes one custom-geometry
                    // submission at that order.
                    event.getSubmitNodeCollector().order(order).submitCustomGeometry(
                            event.getPoseStack(), MATERIALS[i], (pose, buffer) -> {
                        for (Quad quad : quads) {
                            vertex(buffer, pose, quad.a, quad.color);
                            vertex(buffer, pose, quad.b, quad.color);
                            vertex(buffer, pose, quad.c, quad.color);
                            vertex(buffer, pose, quad.d, quad.color);
                        }
                    });
                }
            }
        }
    }

    /**
     * The constant upward normal is written for every vertex, whatever the quad's facing.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vertex v, int color) {
        // full block and sky light
        buffer.addVertex(pose.pose(), (float) v.point.x, (float) v.point.y, (float) v.point.z)
                .setColor(color).setUv(v.u, v.v).setOverlay(v.overlay)
                .setLight(15728880).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private ArgaliaBattleRenderer() {
    }
}
