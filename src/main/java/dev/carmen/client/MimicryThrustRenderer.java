/*
 * Draws the charged Mimicry thrust effect for enhanced stage-2 strikes that arrive over the
 * network. receive() filters each strike and queues it in ACTIVE. extract() runs on every
 * render-state extraction: it prunes expired strikes, finds the thrust's start point, shortens the
 * reach at block hits and samples the authored mesh into frames. World frames travel to submit()
 * inside the level render state, and first-person frames wait in handFrames for
 * submitFirstPerson(). clear() drops this shared static state on resource reload, on logout and
 * whenever the client level object changes.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.client.trail.ActionTrailSource;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.vfx.MimicryThrustMesh;
import dev.carmen.core.vfx.XiaoChargedThrust;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MimicryThrustRenderer {
    private static final Identifier ATLAS = id("textures/vfx/mimicry/scarlet_thrust_parts.png");
    private static final Identifier MIST = id("textures/vfx/mimicry/scarlet_mist.png");
    private static final Identifier EROSION = id("textures/vfx/mimicry/scarlet_thrust_dissolve.png");
    /**
     * Both pipelines share the shader, the erosion sampler, translucent blending and disabled
     * culling, so faces show from both sides; only the cutout one writes depth.
     */
    private static final RenderPipeline CUTOUT = pipeline("mimicry_thrust", true);
    private static final RenderPipeline TRANSLUCENT = pipeline("mimicry_thrust_mist", false);
    /**
     * Once the list is full, receive() evicts the oldest queued strike to admit a new one.
     */
    private static final int MAX_ACTIVE = 16;
    private static final List<Active> ACTIVE = new ArrayList<>();
    /**
     * Carries each frame's world frames from extract() to submit() through the level render state
     * rather than a static field.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(id("mimicry_thrust"));
    private static final RedMistBossTrailSource BOSS_ANCHORS = new RedMistBossTrailSource();

    /**
     * The level the queued strikes belong to; checkLevel() compares it by identity with the
     * current client level.
     */
    private static ClientLevel level;
    /**
     * Stays null until the first reload has applied, and extract() produces no frames while it is
     * null.
     */
    private static MimicryThrustMesh resource;
    /**
     * Both materials are built lazily in draw() and nulled on reload so they are rebuilt on the
     * next draw.
     */
    private static RenderType atlasMaterial;
    private static RenderType mistMaterial;
    private static List<Frame> handFrames = List.of();

    /**
     * Both pipelines are built from this with the same shaders and sampler, and depthWrite is the
     * only thing that differs between them.
     */
    private static RenderPipeline pipeline(String name, boolean depthWrite) {
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(id("pipeline/" + name))
                .withVertexShader(Identifier.parse("carmen:core/mimicry_thrust"))
                .withFragmentShader(Identifier.parse("carmen:core/mimicry_thrust"))
                .withSampler("ErosionSampler")
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(new DepthStencilState(
                        CompareOp.LESS_THAN_OR_EQUAL, depthWrite))
                .build();
    }

    /**
     * Pipelines and the reload listener go on the given mod bus, while extraction, submission and
     * logout handling go on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(CUTOUT);
            event.registerPipeline(TRANSLUCENT);
        });
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(id("mimicry_thrust"),
                new SimplePreparableReloadListener<MimicryThrustMesh>() {
                    @Override protected MimicryThrustMesh prepare(ResourceManager resources, ProfilerFiller profiler) {
                        // A missing texture makes the reload fail here instead of showing up later
                        // at draw time.
                        for (Identifier texture : List.of(ATLAS, MIST, EROSION)) {
                            if (resources.getResource(texture).isEmpty())
                                throw new IllegalStateException("Missing thrust texture: " + texture);
                        }
                        try (InputStream input = resources.open(id("kali/mimicry_thrust.mesh.gz"))) {
                            return MimicryThrustMesh.read(input);
                        } catch (IOException ex) {
                            throw new IllegalStateException("Cannot load authored Mimicry thrust", ex);
                        }
                    }

                    @Override protected void apply(MimicryThrustMesh loaded, ResourceManager resources, ProfilerFiller profiler) {
                        // The strikes queued so far were sampled against the previous mesh, so
                        // they are dropped, and nulling the materials makes draw() recreate them.
                        clear();
                        resource = loaded;
                        atlasMaterial = null;
                        mistMaterial = null;
                    }
                }));
        NeoForge.EVENT_BUS.addListener(MimicryThrustRenderer::extract);
        NeoForge.EVENT_BUS.addListener(MimicryThrustRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void clear() {
        ACTIVE.clear();
        handFrames = List.of();
        level = null;
    }

    /**
     * Switching worlds or dimensions changes the ClientLevel instance, which drops every strike
     * queued for the old level.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    public static void receive(MimicryStrikeNetwork.Strike strike) {
        checkLevel();
        var current = level;
        // Only enhanced third-stage strikes with a positive reach in the current dimension are
        // kept.
        if (current == null || !strike.enhanced() || strike.stage() != 2
                || strike.reach() <= 1.0E-6
                || !current.dimension().identifier().equals(strike.dimension())) return;
        // Strikes up to 2 ticks in the future are accepted: at game time 1000, a strike stamped
        // 1001 has age -1 and passes, while one stamped 1003 has age -3 and is dropped. Strikes
        // already past their lifetime and exact duplicates are ignored.
        double age = current.getGameTime() - strike.gameTick();
        if (age < -2.0 || age >= MimicryThrustMesh.LIFETIME_TICKS || ACTIVE.stream().anyMatch(active -> active.strike.equals(strike))) return;
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst();
        ACTIVE.add(new Active(strike));
    }

    /**
     * Looks the entity up by network id and accepts it only if its UUID matches the strike's
     * owner, so an id now held by another entity yields null.
     */
    private static Entity owner(Active active) {
        var source = active.strike.source();
        if (source == null) return null;
        var entity = level.getEntity(source.entityId());
        return entity != null && entity.getUUID().equals(source.owner()) ? entity : null;
    }

    /**
     * Finds where the weapon's trail root sits this frame and moves the strike origin by that
     * root's offset from the owner's eye. For example, a root 0.4 below and 0.6 ahead of the eye
     * puts the origin 0.4 lower and 0.6 further along. Returns null whenever the owner, trail,
     * playback or animated pose cannot be matched.
     */
    private static XiaoChargedThrust.V releaseRoot(Active active, Entity owner, boolean firstPerson,
                                                    ExtractLevelRenderStateEvent event, double gameTime) {
        if (owner == null) return null;
        TrailHistory.Section section = null;
        var trail = MimicryFormRenderer.trail("thrust_transform");
        if (trail == null) return null;
        if (owner instanceof Player player) {
            var playing = ActionPlayback.get(player, gameTime);
            // The player's playback must be the same action instance as the strike, in a stage
            // whose trail the thrust replaces, with Mimicry in the main hand.
            if (playing == null || playing.instance() != active.strike.source().instance()
                    || !MimicryThrustMesh.replacesTrail(playing.timeline().definition().id(),
                    playing.timeline().stageId(gameTime))
                    || !player.getMainHandItem().is(ModItems.MIMICRY.get())) return null;
            double pause = playing.timeline().pauseTick();
            if (pause >= 0.0) {
                // No release root while the action timeline is paused.
                return null;
            }
            var timeline = playing.timeline();
            var presentation = WeaponPresentation.get(timeline.definition().id());
            if (presentation == null) return null;
            // Samples the pose at the release moment of stage 2 rather than at the current tick.
            double stageTick = timeline.stageTick(2, MimicryThrustMesh.releaseSeconds());
            var transform = presentation.parts().getFirst();
            // In first person the section comes from the viewmodel; otherwise the player's
            // matching, active avatar render state is searched.
            if (firstPerson) {
                section = ActionViewmodel.fraySection(playing, presentation, transform, trail, stageTick);
            } else {
                for (var state : event.getRenderState().entityRenderStates) {
                    if (state instanceof AvatarRenderState avatar) {
                        var frame = HumanoidActions.trailFrame(avatar);
                        if (frame != null && frame.player().equals(player.getUUID())
                                && HumanoidActions.active(avatar)) {
                            section = ActionTrailSource.section(avatar,
                                    presentation.thirdPerson(timeline, stageTick).animation(),
                                    timeline.seconds(stageTick), trail, transform,
                                    new TrailProfile.Point(avatar.x, avatar.y, avatar.z),
                                    avatar.bodyRot, 0, 0.0);
                            break;
                        }
                    }
                }
            }
        } else if (owner instanceof RedMistBossEntity boss) {
            // The boss must still be performing the same charged attack, in its third stroke, for
            // its anchor to be used.
            if (boss.actionStartedAt() != active.strike.source().instance()
                    || !boss.chargedAttack()
                    || boss.motion() != RedMistBossEntity.Motion.ATTACKING
                    || boss.stroke().ordinal() != 2) return null;
            for (var state : event.getRenderState().entityRenderStates) {
                if (state instanceof RedMistBossRenderer.State bossState && bossState.id == boss.getId()
                        && bossState.presentation != null && bossState.animation != null
                        && HumanoidActions.active(bossState)) {
                    section = BOSS_ANCHORS.section(bossState,
                            MimicryThrustMesh.releaseSeconds(), trail,
                            bossState.presentation.parts().getFirst(),
                            new TrailProfile.Point(bossState.x, bossState.y, bossState.z),
                            bossState.bodyRot, 0, 0.0);
                    break;
                }
            }
        } else return null;
        if (section == null) return null;
        // The fractional part of gameTime is the partial tick: at 1000.25, the eye is interpolated
        // at 0.25.
        var eye = v(owner.getEyePosition((float) (gameTime - Math.floor(gameTime))));
        var root = new XiaoChargedThrust.V(section.root().x(), section.root().y(), section.root().z());
        return root.sub(eye).add(v(active.strike.origin()));
    }

    /**
     * world frames are published in the render state and first-person frames are kept for
     * submitFirstPerson(); both lists are replaced on every call, even when empty.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        var worldFrames = new ArrayList<Frame>();
        var firstFrames = new ArrayList<Frame>();
        var current = level;
        if (current != null && resource != null) {
            Minecraft minecraft = Minecraft.getInstance();
            double gameTime = (double) current.getGameTime()
                    + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // A strike ends at its lifetime or when its owner dies, turns invisible or becomes a
            // spectator; a strike whose owner cannot be resolved keeps playing until its lifetime
            // ends.
            ACTIVE.removeIf(active -> {
                Entity owner = owner(active);
                return gameTime - active.strike.gameTick() >= MimicryThrustMesh.LIFETIME_TICKS
                        || owner != null && (!owner.isAlive() || owner.isInvisible()
                        || owner.isSpectator());
            });
            Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
            for (Active active : ACTIVE) {
                Entity owner = owner(active);
                double stageTick = gameTime - active.strike.gameTick();
                // Strikes accepted up to 2 ticks early wait here until their start tick is
                // reached.
                if (stageTick < 0.0) continue;
                // The viewmodel path is used only when the local player is viewed in first person
                // with the GUI shown, not scoping, and holding Mimicry.
                boolean firstPerson = owner != null && owner == minecraft.player
                        && minecraft.getCameraEntity() == owner
                        && minecraft.options.getCameraType().isFirstPerson()
                        && !minecraft.options.hideGui && !minecraft.player.isScoping()
                        && minecraft.player.getMainHandItem().is(ModItems.MIMICRY.get());
                // The strike's anchor yields the basis, and is handed releaseRoot as a supplier
                // for the live start point.
                var basis = active.anchor.capture(() -> releaseRoot(active, owner,
                        firstPerson, event, gameTime));
                // Frames more than 96 blocks from the camera are skipped.
                if (camera.distanceToSqr(vec(basis.origin())) > 96.0 * 96.0) continue;
                double reach = active.strike.reach();
                // Reach is shortened by how far the basis origin has moved along the strike
                // direction: with reach 8 and an origin 1.5 further along, intended is 6.5.
                double intended = reach - basis.origin().sub(v(active.strike.origin()))
                        .dot(v(active.strike.direction()));
                if (intended > 0.0) {
                    // A collider-only ray from the origin trims the thrust to just short of the
                    // first block hit, and never below zero.
                    var ray = new ClipContext(vec(basis.origin()),
                            vec(basis.origin()).add(active.strike.direction().scale(intended)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
                    var hit = current.clip(ray);
                    if (hit.getType() != HitResult.Type.MISS)
                        intended = Math.min(intended, Math.max(0.0,
                                vec(basis.origin()).distanceTo(hit.getLocation()) - 1.0e-6));
                }
                // The sampled length is kept within 0 to 32 blocks.
                var mesh = resource.sample(Math.clamp(intended, 0.0, 32.0),
                        active.strike.radius(), stageTick, active.strike.left());
                List<MimicryStrikeNetwork.LungePoint> path = active.strike.source() == null
                        ? List.of() : active.strike.source().lungePath();
                // Travel is the displacement from the first lunge eye to the last, or zero when
                // there is no lunge path.
                XiaoChargedThrust.V travel = path.isEmpty() ? new XiaoChargedThrust.V(0, 0, 0)
                        : v(path.getLast().eye().subtract(path.getFirst().eye()));
                if (mesh != null) (firstPerson ? firstFrames : worldFrames)
                        .add(new Frame(basis, mesh, travel));
            }
        }
        handFrames = List.copyOf(firstFrames);
        event.getRenderState().setRenderData(FRAMES, List.copyOf(worldFrames));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames != null)
            draw(frames, event.getPoseStack(), event.getSubmitNodeCollector(), false);
    }

    public static void submitFirstPerson(PoseStack pose, SubmitNodeCollector collector) {
        draw(handFrames, pose, collector, true);
    }

    private static void draw(List<Frame> frames, PoseStack renderPose,
                             SubmitNodeCollector collector, boolean viewmodel) {
        // Empty lists return before any material is created.
        if (frames.isEmpty()) return;
        if (atlasMaterial == null) {
            atlasMaterial = RenderType.create("carmen_mimicry_thrust", RenderSetup.builder(CUTOUT)
                    .withTexture("Sampler0", ATLAS).withTexture("ErosionSampler", EROSION)
                    .createRenderSetup());
            // Mist is translucent, so its faces are sorted on upload.
            mistMaterial = RenderType.create("carmen_mimicry_thrust_mist", RenderSetup.builder(TRANSLUCENT)
                    .withTexture("Sampler0", MIST).withTexture("ErosionSampler", EROSION)
                    .sortOnUpload().createRenderSetup());
        }
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        XiaoChargedThrust.V eye = v(camera.position());
        // Vertex positions are world offsets from the camera, so the viewmodel pass rotates them
        // by the inverse camera rotation to reach view space.
        Quaternionf inverse = viewmodel ? new Quaternionf(camera.rotation()).conjugate() : null;
        for (Frame frame : frames) {
            // Pass 0 submits the depth-writing atlas parts at order 3, then pass 1 submits the
            // translucent mist parts at order 4.
            for (int pass = 0; pass < 2; pass++) {
                boolean translucent = pass == 1;
                List<MimicryThrustMesh.Part> parts = frame.mesh.parts().stream()
                        .filter(part -> part.translucent() == translucent && frame.mesh.visible(part))
                        .toList();
                if (parts.isEmpty()) continue;
                collector.order(3 + pass).submitCustomGeometry(renderPose,
                        translucent ? mistMaterial : atlasMaterial,
                        (pose, buffer) -> {
                            for (var part : parts) {
                                int index = frame.mesh.index();
                                // Erosion is packed into the light value, scaled to 0 to 30000 in
                                // the low 16 bits with the tile index above: erosion 0.5 and tile
                                // 2 give 15000 | 131072.
                                int overlay = Math.round(part.erosion(index) * 30_000.0F)
                                        | (part.tile() << 16);
                                // Tint is scaled by 127.5 into the red channel, so a tint of 0.5
                                // becomes 64.
                                int tint = Math.round(part.tint(index) * 127.5F);
                                int alpha = Math.round(part.opacity(index) * 255.0F);
                                for (int face = 0; face < part.faceCount(); face++) {
                                    var polygon = frame.mesh.polygon(part, face);
                                    // Quads are emitted as they are; any other polygon is fanned
                                    // from its first vertex into triangles, each sent as a quad
                                    // with its last vertex repeated, so a pentagon becomes three
                                    // quads.
                                    if (polygon.size() == 4) for (var vertex : polygon)
                                        vertex(buffer, pose, vertex, frame, eye, inverse, overlay, tint, alpha);
                                    else for (int i = 1; i + 1 < polygon.size(); i++) for (var vertex : List.of(
                                            polygon.getFirst(), polygon.get(i), polygon.get(i + 1), polygon.get(i + 1)))
                                        vertex(buffer, pose, vertex, frame, eye, inverse, overlay, tint, alpha);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Emits one vertex: the mesh point is swept along the basis and travel, made camera-relative
     * and rotated into view space for the viewmodel. The mask coordinates ride in the overlay and
     * the erosion and tile data in the light value.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, MimicryThrustMesh.Vertex point,
                               Frame frame, XiaoChargedThrust.V eye, Quaternionf inverse,
                               int overlay, int tint, int alpha) {
        XiaoChargedThrust.V relative = frame.mesh.sweptPoint(frame.basis, point, frame.travel).sub(eye);
        Vector3f vector = new Vector3f((float) relative.x(), (float) relative.y(),
                (float) relative.z());
        if (inverse != null) vector.rotate(inverse);
        // Each mask coordinate is clamped to 0 to 1 and scaled to 30000: maskU 0.25 and maskV 1.0
        // pack to 7500 | (30000 << 16).
        int mask = Math.round(Math.clamp(point.maskU(), 0.0F, 1.0F) * 30_000.0F)
                | (Math.round(Math.clamp(point.maskV(), 0.0F, 1.0F) * 30_000.0F) << 16);
        buffer.addVertex(pose.pose(), vector.x, vector.y, vector.z)
                .setColor(tint, 255, 255, alpha).setUv(point.u(), point.v()).setOverlay(mask)
                .setLight(overlay).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("carmen", path); }
    private static XiaoChargedThrust.V v(Vec3 value) { return new XiaoChargedThrust.V(value.x, value.y, value.z); }
    private static Vec3 vec(XiaoChargedThrust.V value) { return new Vec3(value.x(), value.y(), value.z()); }
    /**
     * Pairs a received strike with an anchor built from its own origin and direction.
     */
    private static final class Active {
        final MimicryStrikeNetwork.Strike strike;
        final MimicryThrustMesh.Anchor anchor;
        Active(MimicryStrikeNetwork.Strike strike) {
            this.strike = strike;
            this.anchor = new MimicryThrustMesh.Anchor(v(strike.origin()), v(strike.direction()));
        }
    }
    /**
     * One sampled mesh snapshot, together with the basis and lunge travel needed to place its
     * vertices.
     */
    private record Frame(MimicryThrustMesh.Basis basis, MimicryThrustMesh.Frame mesh,
                         XiaoChargedThrust.V travel) { }
    private MimicryThrustRenderer() { }
}
