/*
 * Renders the wolf boss, and a player's crimson-scar form, from animated mesh clips loaded during
 * resource reload. extractRenderState and crimsonState choose a clip from the attack, transition
 * and phase, or from movement-driven gait state. They sample skinned vertices and store them,
 * along with afterimage, eye-trail and rebuilt-trail data, in a State, which submit or
 * submitCrimson then queues as custom geometry. Per-entity maps keyed by UUID carry data between
 * frames and are pruned by clock age. The Models listener swaps in the static clip, gait and trail
 * maps that extraction reads, so nothing is drawn until register has run and a reload has
 * completed.
 */
package dev.carmen.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.carmen.boss.RedWolfEntity;
import dev.carmen.boss.RedWolfMotion;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.model.CrimsonScarFacing;
import dev.carmen.core.model.CrimsonScarPlayback;
import dev.carmen.core.model.RedWolfAssets;
import dev.carmen.core.model.RedWolfLocomotion;
import dev.carmen.core.model.SharedMeshData;
import dev.carmen.core.model.WolfAttackTrails;
import dev.carmen.core.player.CrimsonScarState;
import dev.carmen.registry.ModAttachments;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class RedWolfRenderer extends EntityRenderer<RedWolfEntity, RedWolfRenderer.State> {
    /**
     * Opaque materials: entity shader with a per-face lighting define and back-face culling off,
     * chosen in apply when a material is neither blended nor part of a vfx clip.
     */
    private static final RenderPipeline SOLID = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/red_wolf_actor")).withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1").withCull(false).build();
    /**
     * Translucent materials for vfx clips and blended materials, using translucent blending and a
     * less-or-equal depth test.
     */
    private static final RenderPipeline TRANSPARENT = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/red_wolf_transparent")).withSampler("Sampler1").withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Plain position-colour quads with translucent blending, used by the glow render type for eye
     * trails and rebuilt attack trails.
     */
    private static final RenderPipeline COLOR = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(id("pipeline/red_wolf_glow")).withVertexShader("core/position_color")
            .withFragmentShader("core/position_color").withVertexFormat(DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS)
            .withCull(false).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Same vertex layout as COLOR but with its own fragment shader; backs the shadow render type
     * used for the fading afterimage.
     */
    private static final RenderPipeline SHADOW = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(id("pipeline/red_wolf_shadow")).withVertexShader("core/position_color")
            .withFragmentShader(Identifier.parse("carmen:core/red_wolf_shadow"))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS)
            .withCull(false).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * materials holds one RenderType per model material, indexed like model.materials(), so a
     * mesh's material index selects both the material data and its render type.
     */
    private record Appearance(RedWolfAssets.Model model, List<RenderType> materials) {}
    /**
     * vertices holds one skinned float array per mesh, in the same order as model.meshes().
     */
    private record Draw(Appearance appearance, List<float[]> vertices) {}
    /**
     * Snapshot of the body taken when the wolf vanished, with the world position, yaw and clock at
     * capture time so it can be drawn in place and faded.
     */
    private record Ghost(Draw draw, Vec3 position, float yaw, double tick) {}
    /**
     * World-space positions of both eyes at one clock sample; a deque of these forms the eye
     * trail.
     */
    private record Eye(Vec3 left, Vec3 right, double tick) {}
    /**
     * The volatile maps are replaced whole by apply and never mutated, so a reader always sees one
     * complete set.
     */
    private static volatile Map<String, Appearance> models = Map.of();
    private static volatile Map<String, Gait> gaits = Map.of();
    private static volatile Map<String, WolfAttackTrails.Clip> trailClips = Map.of();
    /**
     * trailStyle, glow and shadow stay null until the first apply.
     */
    private static WolfAttackTrails.Style trailStyle;
    private static RenderType glow;
    private static RenderType shadow;
    /**
     * Afterimages per wolf; entries live while the wolf is alive and the snapshot is under 9.6
     * ticks old, and any entry older than 10 ticks is pruned.
     */
    private final Map<UUID, Ghost> ghosts = new HashMap<>();
    private final Map<UUID, ArrayDeque<Eye>> eyes = new HashMap<>();
    /**
     * Last warpSerial seen per wolf; a change clears that wolf's eye trail so it does not streak
     * across the jump.
     */
    private final Map<UUID, Integer> warps = new HashMap<>();
    private final Map<UUID, Locomotion> locomotion = new HashMap<>();
    /**
     * Static because crimsonState is static; shared by every player form and cleared on each
     * reload.
     */
    private static final Map<UUID, Locomotion> playerLocomotion = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, CrimsonScarFacing> playerFacing = new WeakHashMap<>();

    public static final class State extends EntityRenderState {
        Draw draw;
        /**
         * Optional second mesh from the matching "vfx_" clip, drawn full-bright on top of the
         * body.
         */
        Draw vfx;
        Ghost ghost;
        List<Eye> eyes = List.of();
        float yaw;
        /**
         * -1 mirrors the model along X for the UPRIGHT_LEFT attack; otherwise 1.
         */
        float mirror = 1F;
        /**
         * Death roll in degrees about Z, rising from 0 to 90.
         */
        float death;
        int overlay;
        /**
         * Game time in ticks plus the partial tick; every age and fade in this class is measured
         * against it.
         */
        double clock;
        Vec3 position;
        boolean hidden;
        /**
         * When set, trailRoot and trailScale map these world-style vertices into the same space as
         * the body mesh.
         */
        WolfAttackTrails.Geometry rebuiltTrail;
        Vector3f trailRoot;
        float trailScale;
    }

    public RedWolfRenderer(EntityRendererProvider.Context context) { super(context); }

    /**
     * Every resource and pipeline location in this class lives in the "carmen" namespace.
     */
    private static Identifier id(String path) { return Identifier.parse("carmen:" + path); }

    /**
     * Registers all four pipelines and the reload listener; without the listener, models stays
     * empty and every extraction returns with no draw.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(TRANSPARENT);
            event.registerPipeline(COLOR);
            event.registerPipeline(SHADOW);
        });
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(id("red_wolf"), new Models()));
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    protected boolean shouldShowName(RedWolfEntity entity, double distance) { return false; }

    /**
     * Inflated by 8 blocks so trails, afterimages and eye streaks drawn outside the hitbox are not
     * culled along with it.
     */
    @Override
    protected AABB getBoundingBoxForCulling(RedWolfEntity entity) { return super.getBoundingBoxForCulling(entity).inflate(8D); }

    @Override
    public void extractRenderState(RedWolfEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.clock = (double) entity.level().getGameTime() + partial;
        state.position = entity.getPosition(partial);
        state.hidden = entity.vanished();
        state.yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        // Example: at deathTime 10 with partial 0, 10/20 = 0.5, giving 45 degrees; from 20 ticks
        // on, the roll stays at 90.
        state.death = entity.deathTime > 0 ? Math.min(1F, (entity.deathTime + partial) / 20F) * 90F : 0F;
        state.mirror = entity.attack() == RedWolfCombatRules.Attack.UPRIGHT_LEFT ? -1F : 1F;
        // The red hurt tint shows while the wolf is hurt or dying.
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
        // These fields are cleared first so nothing from an earlier extraction leaks into a frame
        // that returns early.
        state.draw = null;
        state.vfx = null;
        state.ghost = null;
        state.eyes = List.of();
        state.rebuiltTrail = null;
        double time = entity.animationSeconds(state.clock);
        String clip = clip(entity, time);
        Locomotion gait = null;
        // The clip was picked from the unshifted time, so the second clip is already chosen before
        // time is rebased. For example, transition 1 at 1.5 s selects a settle clip and samples it
        // at 0.32 s.
        if (entity.transition() != 0) {
            // Transitions chain two clips; shift time into the second one once the first has finished.
            if (entity.transition() == 1 && time >= 1.18) time -= 1.18;
            if (entity.transition() == 2 && time >= 1.2) time -= 1.2;
        }
        // Only an idle wolf outside a transition is driven by its movement; any other state drops
        // the gait record, so the next idle stretch starts from a fresh record.
        if (entity.attack() == RedWolfCombatRules.Attack.IDLE && entity.transition() == 0) {
            gait = locomotion(entity, state);
            clip = gait.clip;
            time = gait.time;
        } else locomotion.remove(entity.getUUID());
        Appearance appearance = models.get(clip);
        // A clip with no loaded model leaves draw null, and submit then draws nothing for the
        // body.
        if (appearance == null) return;
        RedWolfAssets.Sample body = RedWolfAssets.sample(appearance.model, time);
        if (gait != null && gait.from != null && models.containsKey(gait.from)) {
            // The cross-fade runs for 2.4 ticks of clock: 1.2 ticks after a gait change, progress
            // is 0.5. Reaching 1 clears from, so later frames sample the new clip alone.
            float progress = (float) Math.clamp((state.clock - gait.changedAt) / 2.4D, 0D, 1D);
            body = RedWolfAssets.blend(appearance.model, time, models.get(gait.from).model, gait.fromTime, progress);
            if (progress >= 1F) gait.from = null;
        }
        if (entity.attack() == RedWolfCombatRules.Attack.SINGLE || entity.attack() == RedWolfCombatRules.Attack.TRIPLE) {
            // Only the SINGLE and TRIPLE attacks bend the guns toward the entity's pitch.
            body = RedWolfAssets.aimGuns(appearance.model, body, Math.toRadians(entity.getXRot()));
        }
        state.draw = new Draw(appearance, RedWolfAssets.vertices(appearance.model, body));
        String vfxClip = "vfx_" + clip;
        Appearance vfxAppearance = models.get(vfxClip);
        if (vfxAppearance != null && entity.attack() != RedWolfCombatRules.Attack.IDLE && entity.isAlive() && !state.hidden) {
            // With a blink source time and anchor data for the clip, the trail is rebuilt
            // procedurally instead of sampling the vfx mesh; the root and scale are saved so
            // submit can line it up with the body.
            if (entity.blinkSourceTime() >= 0F && trailClips.containsKey(clip)) {
                state.rebuiltTrail = WolfAttackTrails.geometry(trailStyle, trailClips.get(clip), time, entity.blinkSourceTime());
                state.trailRoot = new Vector3f(body.root());
                state.trailScale = appearance.model.scale();
            } else {
                RedWolfAssets.Sample fx = RedWolfAssets.sample(vfxAppearance.model, time);
                // The body's root replaces the vfx sample's own, keeping the effect mesh anchored
                // to the body.
                fx = new RedWolfAssets.Sample(fx.transforms(), body.root(), fx.weights());
                state.vfx = new Draw(vfxAppearance, RedWolfAssets.vertices(vfxAppearance.model, fx));
            }
        }
        UUID id = entity.getUUID();
        // computeIfAbsent keeps the first snapshot taken while hidden, so the afterimage stays
        // where the wolf vanished rather than following it.
        if (state.hidden && entity.isAlive()) ghosts.computeIfAbsent(id, unused -> new Ghost(state.draw, state.position, state.yaw, state.clock));
        Ghost ghost = ghosts.get(id);
        if (ghost != null && state.clock - ghost.tick < 9.6D && entity.isAlive()) state.ghost = ghost;
        else ghosts.remove(id);
        // Map.put returns the previous serial, so this is true when the serial changes, and also
        // on first sighting, when there is no previous value.
        boolean warped = !Objects.equals(warps.put(id, entity.warpSerial()), entity.warpSerial());
        if (entity.red() || entity.phase() != 2 || !entity.isAlive() || state.hidden || warped) eyes.remove(id);
        // Eye streaks exist only in phase 2 while not red, alive, visible, and when the model has
        // a head joint.
        if (!entity.red() && entity.phase() == 2 && entity.isAlive() && !state.hidden && appearance.model.headJoint() >= 0) {
            ArrayDeque<Eye> trail = eyes.computeIfAbsent(id, ignored -> new ArrayDeque<>());
            Matrix4f head = body.transforms()[appearance.model.headJoint()];
            // Fixed eye offsets in head-joint space are transformed by the head matrix, made
            // relative to the body root and scaled. They are then turned by -yaw and moved to the
            // entity position to get world coordinates.
            Vector3f left = head.transformPosition(new Vector3f(-0.18669347F, 1.336552F, 1.543348F)).sub(body.root()).mul(appearance.model.scale());
            Vector3f right = head.transformPosition(new Vector3f(0.18669347F, 1.336552F, 1.543348F)).sub(body.root()).mul(appearance.model.scale());
            Vec3 leftWorld = new Vec3(left.x, left.y, left.z).yRot((float) -Math.toRadians(state.yaw)).add(state.position);
            Vec3 rightWorld = new Vec3(right.x, right.y, right.z).yRot((float) -Math.toRadians(state.yaw)).add(state.position);
            // A new sample is added only when at least 0.15 ticks have passed since the last one,
            // and samples older than 4 ticks are dropped from the front.
            if (trail.isEmpty() || state.clock - trail.getLast().tick > 0.15D) trail.add(new Eye(leftWorld, rightWorld, state.clock));
            while (!trail.isEmpty() && state.clock - trail.getFirst().tick > 4D) trail.removeFirst();
            // An immutable copy is taken so submit reads a fixed snapshot while the deque keeps
            // changing.
            state.eyes = List.copyOf(trail);
        }
        // These sweeps also clean up entries for other wolves that no longer reach this method:
        // ghosts older than 10 ticks, eye trails that are empty or stale for 5 ticks, and gait
        // records idle for 20 ticks.
        ghosts.entrySet().removeIf(entry -> state.clock - entry.getValue().tick > 10D);
        eyes.entrySet().removeIf(entry -> entry.getValue().isEmpty() || state.clock - entry.getValue().getLast().tick > 5D);
        // Once more than 64 serials are held, only those for wolves that still have an eye trail
        // are kept.
        if (warps.size() > 64) warps.keySet().retainAll(eyes.keySet());
        locomotion.entrySet().removeIf(entry -> state.clock - entry.getValue().clock > 20D);
    }

    private Locomotion locomotion(RedWolfEntity entity, State state) {
        return locomotion(locomotion, entity.getUUID(), state, entity.red(), entity.phase(), entity.enraged());
    }

    /**
     * Keeps one gait record per id, choosing a locomotion clip from horizontal velocity and yaw
     * and advancing its play time by the distance covered. A second call at the same clock returns
     * the record unchanged, so time is advanced only once per clock value.
     */
    private static Locomotion locomotion(Map<UUID, Locomotion> store, UUID id, State state, boolean red, int phase, boolean enraged) {
        Locomotion progress = store.computeIfAbsent(id, unused -> new Locomotion());
        if (progress.position != null && state.clock == progress.clock) return progress;
        Vec3 movement = progress.position == null ? Vec3.ZERO : state.position.subtract(progress.position);
        // The clock gap in ticks is clamped to 0.001, which keeps the velocity division finite
        // when the clock has not moved.
        double seconds = Math.max(0.001D, state.clock - progress.clock);
        double distance = movement.horizontalDistance();
        // A horizontal jump over 2 blocks, a clock that went backwards, or a gap over 5 ticks
        // counts as standing still, and the cross-fade and phase are dropped.
        if (distance > 2D || state.clock < progress.clock || state.clock - progress.clock > 5D) {
            movement = Vec3.ZERO;
            distance = 0D;
            progress.from = null;
            progress.clip = null;
            progress.time = 0D;
        }
        // The direction suffix is the text after the last underscore of the current clip, or
        // "idle" if there is none; only the player call passes it on.
        String previous = progress.clip == null ? "idle" : progress.clip.substring(progress.clip.lastIndexOf('_') + 1);
        boolean player = store == playerLocomotion;
        String direction = player
                ? RedWolfLocomotion.direction(movement.x / seconds, movement.z / seconds, state.yaw, previous)
                : RedWolfLocomotion.direction(movement.x / seconds, movement.z / seconds, state.yaw);
        String next = RedWolfLocomotion.clip(red, phase, direction);
        if (!next.equals(progress.clip)) {
            // A fade source is kept only when moving between two locomotion clips; other changes
            // cut straight to the new clip.
            progress.from = progress.clip != null && progress.clip.contains("_locomotion_")
                    && next.contains("_locomotion_") ? progress.clip : null;
            progress.fromTime = progress.time;
            progress.changedAt = state.clock;
            // Players keep their place in the cycle in proportion to duration. For example, 0.5
            // into a clip of duration 1.0 becomes 1.0 in a clip of duration 2.0. Wolves restart at
            // 0.
            progress.time = player && progress.from != null
                    ? progress.time / gaits.get(progress.from).duration * gaits.get(next).duration
                    : 0D;
            progress.clip = next;
        }
        // A locomotion clip with no gait timing in locomotion.json throws here.
        Gait timing = Objects.requireNonNull(gaits.get(next), "Missing locomotion timing: " + next);
        double duration = timing.duration;
        // seconds/20 turns the tick gap into seconds; the advanced time wraps modulo the clip
        // duration, and idle clips stay pinned at 0.
        progress.time = (progress.time + RedWolfLocomotion.advance(next, distance, seconds / 20D, timing.stride, duration, enraged)) % duration;
        if (next.endsWith("_idle")) progress.time = 0D;
        progress.position = state.position;
        progress.clock = state.clock;
        return progress;
    }

    /**
     * position and clock are the last sample; clip and time are the playing gait; from, fromTime
     * and changedAt describe the fade source.
     */
    private static final class Locomotion {
        Vec3 position;
        double clock, time, changedAt, fromTime;
        String clip, from;
    }

    /**
     * Transition clips switch on the elapsed time, and red wolves use "red_" names with
     * single_shot when idle. Phase 0 uses one of two upright claw clips, and later phases prefix
     * the attack's clip with feral_ or black_wolf_. For example, phase 2 while idle gives
     * "black_wolf_shoulder_charge".
     */
    private static String clip(RedWolfEntity entity, double time) {
        if (entity.transition() == 1) return time < 1.18 ? "upright_lower" : entity.phase() == 2 ? "black_settle" : "feral_settle";
        if (entity.transition() == 2) return time < 1.2 ? "feral_howl" : "black_howl";
        RedWolfCombatRules.Attack attack = entity.attack();
        if (entity.red()) return "red_" + (attack == RedWolfCombatRules.Attack.IDLE ? "single_shot" : attack.clip);
        if (entity.phase() == 0) return attack == RedWolfCombatRules.Attack.IDLE || attack == RedWolfCombatRules.Attack.DOWN ? "upright_down_claw" : "upright_sweep_claw";
        String prefix = entity.phase() == 2 ? "black_wolf_" : "feral_";
        return prefix + (attack == RedWolfCombatRules.Attack.IDLE ? entity.phase() == 2 ? "shoulder_charge" : "run" : attack.clip);
    }

    /**
     * Builds a fresh State for a player from the CRIMSON_SCAR attachment, using only static maps,
     * so it works without a renderer instance. It returns with draw null if the clip is not
     * loaded.
     */
    public static State crimsonState(LivingEntity entity, int light, float partial) {
        CrimsonScarState crimson = entity.getData(ModAttachments.CRIMSON_SCAR);
        var state = new State();
        state.lightCoords = light;
        state.clock = (double) entity.level().getGameTime() + partial;
        state.position = entity.getPosition(partial);
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0));
        RedWolfCombatRules.Attack attack = RedWolfCombatRules.Attack.fromId(crimson.attack());
        double time = CrimsonScarPlayback.seconds(attack, crimson.seconds(), crimson.sampleTick(), state.clock);
        float view = entity.getViewYRot(partial);
        // Scythe attacks with a target turn to the stored yaw and level pitch; every other case
        // follows the computed gun aim.
        boolean precise = (attack == RedWolfCombatRules.Attack.SCYTHE || attack == RedWolfCombatRules.Attack.DOUBLE_SCYTHE) && crimson.target() >= 0;
        CrimsonScarFacing.Rotation intended = CrimsonScarFacing.gunAim(attack, time, view, entity.getViewXRot(partial), entity.getEyeHeight(), hit -> RedWolfMotion.gun(attack, hit));
        // The per-player facing object turns sample's intended rotation into the realized one; its
        // yaw and pitch are what the model and guns use.
        CrimsonScarFacing.Rotation realized = playerFacing.computeIfAbsent(entity, ignored -> new CrimsonScarFacing())
                .sample(state.clock, attack != RedWolfCombatRules.Attack.IDLE, !precise, view, precise ? crimson.yaw() : intended.yaw(), precise ? 0F : intended.pitch());
        state.yaw = realized.yaw();
        String clip = "red_" + attack.clip;
        Locomotion gait = null;
        if (attack == RedWolfCombatRules.Attack.IDLE) {
            // Idle players always use red, phase 0, not-enraged gait clips.
            gait = locomotion(playerLocomotion, entity.getUUID(), state, true, 0, false);
            clip = gait.clip;
            time = gait.time;
        } else playerLocomotion.remove(entity.getUUID());
        // Player gait records unused for 100 ticks are dropped.
        playerLocomotion.entrySet().removeIf(entry -> state.clock - entry.getValue().clock > 100D);
        Appearance appearance = models.get(clip);
        if (appearance == null) return state;
        RedWolfAssets.Sample body = RedWolfAssets.sample(appearance.model, time);
        if (gait != null && gait.from != null && models.containsKey(gait.from)) {
            float progress = (float) Math.clamp((state.clock - gait.changedAt) / 2.4D, 0D, 1D);
            body = RedWolfAssets.blend(appearance.model, time, models.get(gait.from).model, gait.fromTime, progress);
            if (progress >= 1F) gait.from = null;
        }
        if (attack == RedWolfCombatRules.Attack.SINGLE || attack == RedWolfCombatRules.Attack.TRIPLE) {
            body = RedWolfAssets.aimGuns(appearance.model, body, Math.toRadians(realized.pitch()));
        }
        state.draw = new Draw(appearance, RedWolfAssets.vertices(appearance.model, body));
        Appearance vfx = models.get("vfx_" + clip);
        // The player form always uses the vfx mesh; it has no rebuilt trail, afterimage or eye
        // streak.
        if (vfx != null && attack != RedWolfCombatRules.Attack.IDLE) {
            RedWolfAssets.Sample fx = RedWolfAssets.sample(vfx.model, time);
            state.vfx = new Draw(vfx, RedWolfAssets.vertices(vfx.model,
                    new RedWolfAssets.Sample(fx.transforms(), body.root(), fx.weights())));
        }
        return state;
    }

    /**
     * Applies yaw only, with no death roll or mirror, then draws the body with the given light and
     * the vfx full-bright.
     */
    public static void submitCrimson(State state, PoseStack pose, SubmitNodeCollector queue) {
        if (state.draw == null) return;
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        draw(state.draw, pose, queue, state.lightCoords, state.overlay);
        if (state.vfx != null) draw(state.vfx, pose, queue, 0xF000F0, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        // Invisible or vanished wolves skip the body, but their afterimage and eyes below are
        // still drawn.
        if (state.draw != null && !state.isInvisible && !state.hidden) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            pose.mulPose(Axis.ZP.rotationDegrees(state.death));
            pose.scale(state.mirror, 1F, 1F);
            draw(state.draw, pose, queue, state.lightCoords, state.overlay);
            if (state.vfx != null) draw(state.vfx, pose, queue, 0xF000F0, OverlayTexture.NO_OVERLAY);
            // Each trail face becomes a quad whose fourth corner repeats the third index. Vertices
            // are shifted by trailRoot and multiplied by trailScale so they sit in the body's
            // space.
            if (state.rebuiltTrail != null) queue.order(1).submitCustomGeometry(pose, glow, (matrix, buffer) -> {
                for (int[] face : state.rebuiltTrail.faces()) for (int i = 0; i < 4; i++) {
                    int k = face[Math.min(2, i)];
                    Vector3d p = state.rebuiltTrail.vertices().get(k);
                    buffer.addVertex(matrix.pose(), (float)(p.x - state.trailRoot.x) * state.trailScale,
                            (float)(p.y - state.trailRoot.y) * state.trailScale,
                            (float)(p.z - state.trailRoot.z) * state.trailScale)
                            .setColor(state.rebuiltTrail.colors().get(k));
                }
            });
            pose.popPose();
        }
        if (state.ghost != null) {
            Ghost ghost = state.ghost;
            pose.pushPose();
            // The afterimage is placed at its captured world position relative to the current one,
            // with its own captured yaw.
            Vec3 offset = ghost.position.subtract(state.position);
            pose.translate(offset.x, offset.y, offset.z);
            pose.mulPose(Axis.YP.rotationDegrees(-ghost.yaw));
            // Alpha falls linearly over 9.6 ticks: a 4.8-tick-old ghost gets 0.5, which is 128 in
            // the top byte over the fixed RGB.
            float alpha = (float) Math.clamp(1D - (state.clock - ghost.tick) / 9.6D, 0D, 1D);
            int color = Math.round(alpha * 255F) << 24 | 0x278DFF;
            queue.order(2).submitCustomGeometry(pose, shadow, (matrix, buffer) -> {
                // Only the position floats of each 8-float vertex are used; 24 floats make one
                // triangle, and its last corner is repeated to form a quad.
                for (float[] mesh : ghost.draw.vertices) for (int start = 0; start < mesh.length; start += 24)
                        for (int i = 0; i < 4; i++) {
                            int index = start + Math.min(i, 2) * 8;
                            buffer.addVertex(matrix.pose(), mesh[index], mesh[index + 1], mesh[index + 2]).setColor(color);
                        }
            });
            pose.popPose();
        }
        if (!state.eyes.isEmpty()) submitEyes(state, pose, queue);
        super.submit(state, pose, queue, camera);
    }

    /**
     * Each mesh is queued with its material's render type; emissive materials ignore the given
     * light and use full brightness.
     */
    private static void draw(Draw draw, PoseStack pose, SubmitNodeCollector queue, int light, int overlay) {
        for (int index = 0; index < draw.vertices.size(); index++) {
            RedWolfAssets.Model model = draw.appearance.model;
            RedWolfAssets.Mesh mesh = model.meshes().get(index);
            RedWolfAssets.Material material = model.materials().get(mesh.material());
            float[] vertices = draw.vertices.get(index);
            int lightCoords = material.emissive() ? 0xF000F0 : light;
            int tint = material.color();
            queue.submitCustomGeometry(pose, draw.appearance.materials.get(mesh.material()), (matrix, buffer) -> {
                // Triangles of three 8-float vertices (position, normal, uv); the last corner is repeated to fill a quad.
                for (int start = 0; start < vertices.length; start += 24) for (int i = 0; i < 4; i++) {
                    // The per-vertex colour is read at the float offset divided by 8, i.e. the
                    // vertex number, and multiplied with the material tint.
                    int index2 = start + Math.min(i, 2) * 8, color = multiply(tint, mesh.colors()[index2 / 8]);
                    buffer.addVertex(matrix.pose(), vertices[index2], vertices[index2 + 1], vertices[index2 + 2])
                            .setColor(color).setUv(vertices[index2 + 6], vertices[index2 + 7]).setOverlay(overlay)
                            .setLight(lightCoords).setNormal(matrix, vertices[index2 + 3], vertices[index2 + 4], vertices[index2 + 5]);
                }
            });
        }
    }

    /**
     * Multiplies two ARGB colours channel by channel, scaled back by 255. For example, channels
     * 128 and 128 give 64, and 255 leaves the other value unchanged. The unsigned shift keeps the
     * alpha channel from spreading the sign bit.
     */
    private static int multiply(int a, int b) {
        int color = 0;
        for (int shift : new int[] {0, 8, 16, 24}) {
            int value = ((a >>> shift) & 255) * ((b >>> shift) & 255) / 255;
            color |= value << shift;
        }
        return color;
    }

    /**
     * Draws both eye trails relative to the entity position as three vertical ribbons, from wide
     * and faint to thin and bright. Each eye also gets a small square at its latest sample.
     */
    private static void submitEyes(
            State state, PoseStack pose, SubmitNodeCollector queue
    ) {
        List<Eye> trail = state.eyes;
        Eye end = trail.getLast();
        queue.order(3).submitCustomGeometry(pose, glow, (matrix, buffer) -> {
            for (int eye = 0; eye < 2; eye++) {
                Vec3 tip = (eye == 0 ? end.left : end.right).subtract(state.position);
                for (int layer = 0; layer < 3; layer++) {
                    double width = layer == 0 ? 0.075 : layer == 1 ? 0.028 : 0.009;
                    int rgb = layer == 2 ? 0xB7EDFF : 0x1687FF;
                    // A single sample still yields one segment, because both ends clamp to the
                    // last index.
                    for (int i = 0; i < Math.max(1, trail.size() - 1); i++) {
                        Eye a = trail.get(Math.min(i, trail.size() - 1));
                        Eye b = trail.get(Math.min(i + 1, trail.size() - 1));
                        Vec3 p0 = (eye == 0 ? a.left : a.right).subtract(state.position);
                        Vec3 p1 = (eye == 0 ? b.left : b.right).subtract(state.position);
                        // When the two ends coincide, the start is pushed 0.45 back and slightly
                        // outward and up, turned by yaw, so a still or single sample still shows a
                        // short streak.
                        if (p0.distanceToSqr(p1) < 0.0001) p0 = p1.add(new Vec3(eye == 0 ? -0.13 : 0.13, 0.035, -0.45).yRot((float) -Math.toRadians(state.yaw)));
                        // Each segment fades with the age of its newer end over 4 ticks from base
                        // alphas 28, 130 and 220. For example, a 2-tick-old middle layer gets 65.
                        int alpha = (int)((layer == 0 ? 28 : layer == 1 ? 130 : 220) * Math.clamp(1D - (state.clock - b.tick) / 4D, 0D, 1D));
                        int color = alpha << 24 | rgb;
                        for (Vec3 corner : List.of(p0.add(0, -width, 0), p1.add(0, -width, 0), p1.add(0, width, 0), p0.add(0, width, 0))) {
                            buffer.addVertex(matrix.pose(), (float) corner.x, (float) corner.y, (float) corner.z).setColor(color);
                        }
                    }
                }
                double size = 0.034;
                for (Vec3 corner : List.of(tip.add(-size,-size,0), tip.add(size,-size,0), tip.add(size,size,0), tip.add(-size,size,0))) buffer.addVertex(matrix.pose(), (float)corner.x,(float)corner.y,(float)corner.z).setColor(0xFFD5F8FF);
            }
        });
    }

    /**
     * Stride and duration for one locomotion clip, read from locomotion.json and passed to
     * RedWolfLocomotion.advance.
     */
    private record Gait(double stride, double duration) {}

    /**
     * Everything prepare reads, handed to apply as one value.
     */
    private record Loaded(Map<String, RedWolfAssets.Model> models, WolfAttackTrails.Style style,
            Map<String, WolfAttackTrails.Clip> trails, Map<String, Gait> gaits) {}

    /**
     * prepare only reads and parses files; apply, on the game thread, builds render types and
     * swaps the static maps.
     */
    private static final class Models extends SimplePreparableReloadListener<Loaded> {
        @Override
        protected Loaded prepare(ResourceManager manager, ProfilerFiller profiler) {
            // Mesh data shared between clips is opened by path under red_wolf/.
            SharedMeshData shared = new SharedMeshData(path -> manager.open(id("red_wolf/" + path)));
            // index.json lists the mesh clips under "clips" and the clips with anchor files under
            // "rebuild_trails".
            try (var index = manager.openAsReader(id("red_wolf/index.json"))) {
                LinkedHashMap<String, RedWolfAssets.Model> loaded = new LinkedHashMap<>();
                JsonObject root = JsonParser.parseReader(index).getAsJsonObject();
                for (JsonElement value : root.getAsJsonArray("clips")) {
                    String clip = value.getAsString();
                    // Each clip is a gzip-compressed UTF-8 JSON file.
                    try (var reader = new InputStreamReader(new GZIPInputStream(manager.open(id("red_wolf/" + clip + ".json.gz"))), StandardCharsets.UTF_8)) {
                        RedWolfAssets.Model model = RedWolfAssets.read(reader, shared);
                        // Looking up each texture makes a missing one fail the reload here rather
                        // than at draw time.
                        for (RedWolfAssets.Material material : model.materials())
                            if (material.texture() != null)
                                manager.getResourceOrThrow(Identifier.parse(material.texture()));
                        loaded.put(clip, model);
                    }
                }
                HashMap<String, WolfAttackTrails.Clip> trails = new HashMap<>();
                for (JsonElement value : root.getAsJsonArray("rebuild_trails")) {
                    String clip = value.getAsString();
                    try (var reader = manager.openAsReader(id("red_wolf/" + clip + ".anchors.json"))) {
                        trails.put(clip, WolfAttackTrails.clip(reader));
                    }
                }
                HashMap<String, Gait> gaits = new HashMap<>();
                try (var reader = manager.openAsReader(id("red_wolf/locomotion.json"))) {
                    // Each key of locomotion.json names a clip and maps to its stride and
                    // duration.
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                        JsonObject value = entry.getValue().getAsJsonObject();
                        gaits.put(entry.getKey(), new Gait(value.get("stride").getAsDouble(), value.get("duration").getAsDouble()));
                    });
                }
                try (var reader = manager.openAsReader(id("red_wolf/attack_trails.style.json"))) {
                    return new Loaded(Map.copyOf(loaded), WolfAttackTrails.style(reader), Map.copyOf(trails), Map.copyOf(gaits));
                }
            } catch (IOException error) {
                // Any read failure aborts the reload with this exception.
                throw new IllegalStateException("Cannot load Red/Wolf", error);
            }
        }

        @Override
        protected void apply(Loaded data, ResourceManager manager, ProfilerFiller profiler) {
            // Player gait and facing records are cleared so none carry over into the new clip set;
            // the per-renderer maps are left as they are.
            playerLocomotion.clear();
            playerFacing.clear();
            Map<String, RedWolfAssets.Model> loaded = data.models;
            trailStyle = data.style;
            trailClips = data.trails;
            gaits = data.gaits;
            HashMap<String, Appearance> next = new HashMap<>();
            loaded.forEach((key, model) -> {
                ArrayList<RenderType> materials = new ArrayList<>();
                for (RedWolfAssets.Material material : model.materials()) {
                    // Everything in a "vfx_" clip is drawn translucent, as is any material flagged
                    // for blending.
                    boolean translucent = key.startsWith("vfx_") || material.blend();
                    // The render type name joins the clip key with the material's index, so each
                    // material in each clip gets its own name.
                    materials.add(RenderType.create("carmen_red_wolf_" + key + materials.size(),
                            RenderSetup.builder(translucent ? TRANSPARENT : SOLID)
                                    .withTexture("Sampler0", material.texture() == null
                                            ? id("red_wolf/white.png") : Identifier.parse(material.texture()))
                                    .useLightmap().useOverlay().createRenderSetup()));
                }
                next.put(key, new Appearance(model, List.copyOf(materials)));
            });
            models = Map.copyOf(next);
            // The glow and afterimage render types are recreated on every reload alongside the
            // clip materials.
            glow = RenderType.create("carmen_wolf_eyes", RenderSetup.builder(COLOR).createRenderSetup());
            shadow = RenderType.create("carmen_wolf_afterimage", RenderSetup.builder(SHADOW).createRenderSetup());
        }
    }
}
