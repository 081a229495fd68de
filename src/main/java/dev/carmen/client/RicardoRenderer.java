/*
 * Draws the Ricardo fighter from a skeletal actor model, with a boss and a brother variant kept in
 * two static slots that resource reloads refill. One reload listener per variant loads the actor,
 * morph data, per-clip effects and, for the boss, a phase-three aura in prepare, then publishes an
 * Appearance in apply. Each frame, extractRenderState samples the current clip's pose and swaps in
 * walk-driven leg rotations while idle. It also rebuilds the aura around the body bone. submit
 * draws the model, morphs and aura under one yaw and death transform, then the clip's effects in
 * world space. Until the first reload publishes an appearance, nothing is drawn.
 */
package dev.carmen.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.core.model.FieryInvitationGait;
import dev.carmen.core.model.RatPose;
import dev.carmen.core.vfx.RedMistAuraMesh;
import dev.carmen.core.vfx.RicardoPhaseAura;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3f;

public final class RicardoRenderer extends EntityRenderer<RicardoFighterEntity, RicardoRenderer.State> {
    /**
     * Written by the reload listeners' apply and read on the render thread, so volatile makes each
     * new appearance visible there; null until the first reload finishes.
     */
    private static volatile Appearance boss;
    private static volatile Appearance brother;

    public RicardoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Filled by extractRenderState and read by submit; pose holds one transform per actor bone, in
     * the same order as the actor's bone list.
     */
    public static final class State extends EntityRenderState {
        Appearance appearance;
        List<FieryInvitationActorModel.Transform> pose;
        List<RicardoFighterEntity.Placement> placements;
        String clip;
        double seconds;
        double arrivalOffset;
        float yaw;
        float death;
        float impactScale;
        int overlay;
        /**
         * Starts empty so submit can pass it to the aura renderer even when the appearance has no
         * aura.
         */
        List<RedMistAuraMesh.Quad> aura = List.of();
        int auraFrame;
    }

    /**
     * Registers the effect pipeline and one reload listener per variant; the true flag selects the
     * boss.
     */
    public static void register(IEventBus bus) {
        RicardoVfx.register(bus);
        bus.addListener((AddClientReloadListenersEvent event) -> {
            event.addListener(Identifier.parse("carmen:ricardo_boss"), new Models(true));
            event.addListener(Identifier.parse("carmen:ricardo_brother"), new Models(false));
        });
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(RicardoFighterEntity entity) {
        // A slam widens the culling box by a fixed 20 blocks horizontally and 12 vertically.
        // Otherwise the box grows by 5 times the revenge impact scale on every axis, so a scale of
        // 1.0 adds 5 blocks.
        var box = super.getBoundingBoxForCulling(entity);
        return entity.motion().slam()
                ? box.inflate(20, 12, 20)
                : box.inflate(5 * RicardoCombatRules.revengeImpactScale(entity.motion(),
                entity.isRicardo(), entity.revengeStacks()));
    }

    @Override
    public void extractRenderState(RicardoFighterEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.appearance = entity.isRicardo() ? boss : brother;
        // With no appearance loaded yet, the rest of the state is left as it was; submit checks
        // the same null and draws nothing.
        if (state.appearance == null) return;
        state.seconds = entity.animationSeconds((double) entity.level().getGameTime() + partial);
        state.arrivalOffset = 0.0;
        // During the arrival slam the height comes from arrivalY, and the model is drawn 10 blocks
        // times the remaining fall below it. At 25% fall progress that is -7.5, and at full
        // progress it is 0.
        if (entity.motion() == RicardoCombatRules.Motion.ARRIVAL_SLAM) {
            state.y = entity.arrivalY(state.seconds);
            state.arrivalOffset = -10.0 * (1.0 - RicardoCombatRules.arrivalFallProgress(state.seconds));
        }
        state.clip = entity.motion().clip;
        state.impactScale = (float) RicardoCombatRules.revengeImpactScale(
                entity.motion(), entity.isRicardo(), entity.revengeStacks());
        state.yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        // Rolls the body 90 degrees over 20 ticks of dying; for example, deathTime 10 with partial
        // 0 gives 0.5 × 90 = 45 degrees.
        state.death = entity.deathTime > 0
                ? Math.min(1.0f, (entity.deathTime + partial) / 20.0f) * 90.0f : 0.0f;
        // Uses the hurt tint row while hurt or dying.
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(
                entity.hurtTime > 0 || entity.deathTime > 0));
        state.pose = FieryInvitationActorModel.sample(state.appearance.actor(), state.clip, state.seconds);
        // Only while alive and idle, each leg bone keeps its sampled translation but takes a
        // rotation from the gait function driven by the walk animation. It works on a copy,
        // indexed in step with the bone list, and stores an immutable copy.
        if (entity.motion() == RicardoCombatRules.Motion.IDLE && entity.isAlive()) {
            var pose = new ArrayList<>(state.pose);
            for (int index = 0; index < pose.size(); index++) {
                var name = state.appearance.actor().data().bones().get(index).name();
                if (name.equals("right_leg") || name.equals("left_leg")) {
                    var source = pose.get(index);
                    pose.set(index, new FieryInvitationActorModel.Transform(
                            source.translation(), FieryInvitationGait.leg(source.rotation(),
                            name.equals("right_leg"), entity.walkAnimation.position(partial),
                            entity.walkAnimation.speed(partial))));
                }
            }
            state.pose = List.copyOf(pose);
        }
        // Dead fighters get no placements, which makes RicardoVfx.submit return before drawing.
        state.placements = entity.isAlive() ? entity.placements() : List.of();

        state.aura = List.of();
        double auraSeconds = entity.auraSeconds((double) entity.level().getGameTime() + partial);
        // Only an appearance with an aura (the boss) builds one, and only once auraSeconds is
        // non-negative.
        if (state.appearance.aura() != null && auraSeconds >= 0.0) {
            int body = 0;
            var bones = state.appearance.actor().data().bones();
            while (!bones.get(body).name().equals("body")) body++;
            var pivot = bones.get(body).pivot();
            var transform = state.pose.get(body);
            // Finds where the body bone's local origin lands once the bone is rotated about its
            // pivot and moved by its translation. With zero rotation, the result is just the
            // translation.
            var origin = new Matrix4f().translate(new Vector3f(pivot)
                    .add(transform.translation())).rotate(transform.rotation())
                    .translate(-pivot.x, -pivot.y, -pivot.z).getTranslation(new Vector3f());
            state.aura = state.appearance.aura().build(auraSeconds, origin.x, origin.y, origin.z);
            state.auraFrame = state.appearance.aura().textureFrame(auraSeconds);
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Invisible fighters and fighters with no loaded appearance skip all custom drawing;
        // super.submit runs in every case.
        if (!state.isInvisible && state.appearance != null) {
            // The model, morphs and aura share the arrival offset, yaw and death roll. The pose is
            // popped before the effects because those positions are built from world coordinates
            // minus the render origin.
            pose.pushPose();
            pose.translate(0.0, state.arrivalOffset, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            pose.mulPose(Axis.ZP.rotationDegrees(state.death));
            FieryInvitationActorModel.submit(state.appearance.actor(), state.pose, pose,
                    collector, state.lightCoords, state.overlay);
            RicardoMorphs.submit(state.appearance.morphs(), state.appearance.actor(),
                    state.pose, state.clip, state.seconds, pose, collector, state.lightCoords, state.overlay);
            RedMistChargeRenderer.submitEntityAura(pose, collector, state.aura, state.auraFrame);
            pose.popPose();
            // Effects are looked up by clip name; a clip with no effect file gives null, and
            // RicardoVfx.submit returns at once.
            RicardoVfx.submit(state.appearance.effects().get(state.clip), state.seconds, state.placements,
                    new Vec3(state.x, state.y, state.z), state.impactScale, pose, collector);
        }
        super.submit(state, pose, collector, camera);
    }

    /**
     * One instance per variant: prepare loads and checks everything on the reload worker, and
     * apply only builds the snapshot and publishes it.
     */
    private static final class Models extends SimplePreparableReloadListener<Prepared> {
        private final boolean ricardo;

        Models(boolean ricardo) {
            this.ricardo = ricardo;
        }

        private String name() {
            return ricardo ? "ricardo" : "middle_brother";
        }

        private Identifier texture() {
            return Identifier.parse("carmen:textures/entity/ricardo/" + name() + ".png");
        }

        @Override
        protected Prepared prepare(ResourceManager resources, ProfilerFiller profiler) {
            // The boss actor must supply two clips the brother lacks, hair_coupon and kneel.
            var required = ricardo
                    ? Set.of("combat_idle", "punch", "kick", "hair_coupon", "kneel")
                    : Set.of("combat_idle", "punch", "kick");
            var actor = FieryInvitationActorModel.readActor(resources,
                    Identifier.parse("carmen:ricardo/battle/" + name() + ".scene.json"),
                    Identifier.parse("carmen:ricardo/battle/" + name() + ".animation.json"), texture(),
                    required, null);
            // Every rotation of every frame of every clip goes through RatPose.validate, labelled
            // variant/clip/time so a failure names the frame.
            actor.clips().forEach((clip, data) -> data.frames().forEach(frame -> {
                for (int bone = 0; bone < frame.pose().size(); bone++) {
                    RatPose.validate(actor.bones().get(bone).name(),
                            new Quaterniond(frame.pose().get(bone).rotation()),
                            name() + "/" + clip + "/" + frame.time());
                }
            }));
            var effects = new HashMap<String, RicardoVfx.Clip>();
            // Effect files are named variant_clip, for example ricardo_punch; the brother has no
            // hair_coupon effect.
            for (var clip : ricardo ? List.of("punch", "kick", "hair_coupon") : List.of("punch", "kick")) {
                effects.put(clip, RicardoVfx.read(resources, name() + "_" + clip));
            }
            RicardoPhaseAura aura = null;
            // Only the boss reads the phase-three aura; an IOException becomes an
            // IllegalStateException, which fails the reload.
            if (ricardo) {
                try (var reader = resources.openAsReader(
                        Identifier.parse("carmen:ricardo/battle/phase_three.json"))) {
                    aura = RicardoPhaseAura.read(JsonParser.parseReader(reader).getAsJsonObject(),
                            resources.open(Identifier.parse("carmen:ricardo/battle/phase_three.mesh.gz")));
                } catch (IOException exception) {
                    throw new IllegalStateException("Cannot read Ricardo phase-three aura", exception);
                }
            }
            return new Prepared(actor, ricardo ? RicardoMorphs.read(resources) : null,
                    Map.copyOf(effects), aura);
        }

        @Override
        protected void apply(Prepared data, ResourceManager resources, ProfilerFiller profiler) {
            // The snapshot is built here in apply, not in prepare; the static slot is then
            // replaced whole.
            var value = new Appearance(FieryInvitationActorModel.snapshot(data.actor(), texture(),
                    "carmen_" + name()), data.morphs(), data.effects(), data.aura());
            if (ricardo) boss = value;
            else brother = value;
        }
    }

    /**
     * Handoff from prepare to apply; morphs and aura are null for the brother.
     */
    private record Prepared(FieryInvitationActorModel.Data actor,
                            RicardoMorphs.Data morphs,
                            Map<String, RicardoVfx.Clip> effects,
                            RicardoPhaseAura aura) {
    }

    /**
     * Everything submit needs for one variant, swapped in as a single reference.
     */
    private record Appearance(FieryInvitationActorModel.Snapshot actor,
                              RicardoMorphs.Data morphs,
                              Map<String, RicardoVfx.Clip> effects,
                              RicardoPhaseAura aura) {
    }
}
