/*
 * Builds the weapon trail draws for each rendered frame, for every visible, living and eligible
 * player with an active trail frame. Each part that has trail data gets an Emitter, stored per
 * player UUID and part, which holds a TrailHistory and the last position, body rotation and time.
 * The history is advanced with samples from section, which poses a baked player model at the
 * sampled animation time and moves the hand-space anchors into place around the player. Emitters
 * not seen in a frame are removed, and a change of level clears them all. The resulting draws go
 * to WeaponTrailRenderer.
 */
package dev.carmen.client.trail;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.FuriosoMist;
import dev.carmen.client.HumanoidActions;
import dev.carmen.client.WeaponPresentation;
import dev.carmen.client.XiaoChargedThrustRenderer;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.vfx.MimicryFanMesh;
import dev.carmen.core.vfx.MimicryThrustMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ActionTrailSource implements WeaponTrailRenderer.Source {
    /**
     * The position, bodyRot and time fields hold the values from the previous frame; samples
     * falling between frames are interpolated from them toward the current ones.
     */
    private static final class Emitter {
        final TrailHistory history = new TrailHistory();
        /**
         * The instance of the playing action; a new instance replaces the emitter, which starts a
         * fresh history.
         */
        final long action;
        final HumanoidArm arm;
        final ActionTrailResources.Data data;
        TrailProfile.Point position;
        float bodyRot;
        double time;

        Emitter(final long action, final HumanoidArm arm, final TrailProfile.Point position, final float bodyRot,
                final double time, final ActionTrailResources.Data data) {
            this.action = action;
            this.arm = arm;
            this.position = position;
            this.bodyRot = bodyRot;
            this.time = time;
            this.data = data;
        }
    }

    private record EmitterKey(UUID player, String part) {
    }

    /**
     * extract and clear are the only code here that touches this map.
     */
    private static final Map<EmitterKey, Emitter> EMITTERS = new HashMap<>();

    /**
     * Index 0 is the wide-armed model and index 1 the slim one; they are only used to sample
     * poses.
     */
    private static final PlayerModel[] MODELS = { model(false), model(true) };

    private static PlayerModel model(final boolean slim) {
        return new PlayerModel(
                LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(),
                slim);
    }

    /**
     * Held as Object and compared by reference with the event's level.
     */
    private static Object level;

    /**
     * Samples authored time at the highest local rate of any stage, so stages
     * mapped to a faster local timeline still get enough samples.
     */
    public static double samplingSpeed(final ActionTimeline timeline) {
        // Starts at 1, so multipliers below 1 never lower the rate. For example, a timeline speed
        // of 1.5 with a largest stage multiplier of 2 gives 3.
        double local = 1.0;
        for (final var stage : timeline.definition().stages()) {
            local = Math.max(local, stage.timeMap().multiplier());
        }
        return timeline.speed() * local;
    }

    @Override
    public void clear() {
        EMITTERS.clear();
        level = null;
    }

    @Override
    public List<WeaponTrailRenderer.Draw> extract(final ExtractLevelRenderStateEvent event) {
        final LevelRenderState output = event.getRenderState();
        // A different level resets every emitter before any sampling.
        if (level != event.getLevel()) {
            clear();
            level = event.getLevel();
        }
        final Set<EmitterKey> seen = new HashSet<>();
        final List<WeaponTrailRenderer.Draw> draws = new ArrayList<>();
        for (final EntityRenderState entity : output.entityRenderStates) {
            if (!(entity instanceof AvatarRenderState state)) {
                continue;
            }
            final var frame = HumanoidActions.trailFrame(state);
            if (frame == null || state.deathTime > 0.0F || state.isInvisible
                    || !HumanoidActions.eligible(state)) {
                continue;
            }
            for (final var part : frame.presentation().parts()) {
                // The lookup passes the furioso state and the current stage, so Mimicry and
                // enhanced actions resolve to their own data.
                final var data = ActionTrailResources.get(frame.timeline().definition().id(), part.id(),
                        FuriosoMist.enhanced(state), frame.timeline().stageId(frame.tick()));
                if (data == null) {
                    continue;
                }
                final var key = new EmitterKey(frame.player(), part.id());
                seen.add(key);
                // The tick is divided by 20 to give seconds.
                final double now = frame.tick() / 20.0;
                final var pos = new TrailProfile.Point(state.x, state.y, state.z);
                Emitter emitter = EMITTERS.get(key);
                // Starts a fresh emitter on a new action instance, a change of main arm, a
                // different Data object (after a reload or a furioso switch), or a move of more
                // than 4 blocks since the last frame (16 is the squared distance). This keeps one
                // streak from spanning a teleport.
                if (emitter == null || emitter.action != frame.playing().instance()
                        || emitter.arm != state.mainArm
                        || emitter.data != data
                        || emitter.position.distanceSquared(pos) > 16) {
                    emitter = new Emitter(frame.playing().instance(), state.mainArm, pos, state.bodyRot, now,
                            data);
                    EMITTERS.put(key, emitter);
                }
                final var source = emitter;
                final double speed = frame.timeline().speed();
                // Faster timelines shorten the lifetime; at speed 2 it is halved.
                final double lifetime = data.profile().lifetime() / speed;
                // The sample interval is 1 / (samplesPerSecond × samplingSpeed); for example, 30
                // samples per second at a sampling speed of 2 gives one sample every 1/60 s. The
                // callback returns a section, or null for no trail at that time.
                source.history.advance(now,
                        1.0 / (data.profile().samplesPerSecond() * samplingSpeed(frame.timeline())),
                        data.profile().historyLifetime() / speed, sampleTime -> {
                            // Samples at or after a pause tick produce nothing; a negative
                            // pauseTick means no pause.
                            if (frame.timeline().pauseTick() >= 0.0
                                    && sampleTime * 20.0 >= frame.timeline().pauseTick()) {
                                return null;
                            }
                            final double seconds = frame.timeline().seconds(sampleTime * 20.0);
                            // Samples where the action's weight is below 1 are skipped.
                            if (frame.timeline().weight(sampleTime * 20.0) < 1.0F) {
                                return null;
                            }
                            final var timeMap = frame.presentation().authoredTime();
                            final var windows = data.profile().windows();
                            // The first window that applies to the sampled stage and contains the
                            // sampled time wins, and its index is passed to the section.
                            for (int index = 0; index < windows.size(); index++) {
                                if (!windows.get(index)
                                        .appliesTo(frame.timeline().stageId(sampleTime * 20.0))) {
                                    continue;
                                }
                                final double start = timeMap.applyAsDouble(windows.get(index).start());
                                final double end = timeMap.applyAsDouble(windows.get(index).end());
                                if (!(seconds >= start && seconds <= end)) {
                                    continue;
                                }
                                // The blend is the sample's position in time between the previous
                                // frame and now. For example, a previous time of 1.0, now at 1.05
                                // and a sample at 1.02 give 0.4. When now is not after the
                                // previous time, the current pose is used as is.
                                final double blend = now <= source.time ? 1.0
                                        : Math.clamp((sampleTime - source.time) / (now - source.time), 0.0, 1.0);
                                final TrailProfile.Point position = source.position.lerp(pos, blend);
                                final float rotation = Mth.rotLerp((float) blend, source.bodyRot,
                                        state.bodyRot);
                                final var animation = frame.presentation()
                                        .thirdPerson(frame.timeline(), sampleTime * 20.0).animation();
                                // Stages drawn by the thrust and fan mesh renderers suppress the
                                // ribbon trail.
                                if (XiaoChargedThrustRenderer.replacesTrail(
                                        frame.timeline().definition().id(),
                                        frame.timeline().stageId(sampleTime * 20.0))) {
                                    return null;
                                }
                                if (MimicryFanMesh.replacesTrail(
                                        frame.timeline().definition().id(),
                                        frame.timeline().stageId(sampleTime * 20.0))) {
                                    return null;
                                }
                                if (MimicryThrustMesh.replacesTrail(
                                        frame.timeline().definition().id(),
                                        frame.timeline().stageId(sampleTime * 20.0))) {
                                    return null;
                                }
                                // u runs from 0 at the window's start to 1 at its end.
                                return section(state, animation, seconds, data, part, position, rotation,
                                        index, (seconds - start) / (end - start));
                            }
                            return null;
                        });
                // These fields are updated only after advance, because the callback interpolates
                // from the previous frame's values.
                source.position = pos;
                source.bodyRot = state.bodyRot;
                source.time = now;
                final var samples = source.history.snapshot();
                // A strip needs at least two samples; a part held in the secondary hand draws with
                // the opposite hand.
                if (samples.size() > 1) {
                    draws.add(new WeaponTrailRenderer.Draw(samples, data.profile(), now, lifetime,
                            (part.secondary() ? state.mainArm.getOpposite() : state.mainArm) == HumanoidArm.LEFT));
                }
            }
        }
        // Emitters for players or parts missing from this frame are dropped, so their history
        // starts over when they return.
        EMITTERS.keySet().removeIf(id -> !seen.contains(id));
        return List.copyOf(draws);
    }

    /**
     * Rebuilds the player's render transform: the crouch offset, scale, body yaw, the frozen
     * shake, the upside-down flip, and the model-space flip and offset. It then applies the
     * sampled part pose and moves the hand-space anchors through it, and the world position is
     * added last.
     */
    public static TrailHistory.Section section(final AvatarRenderState state,
            final Animation animation, final double seconds,
            final ActionTrailResources.Data data, final WeaponPresentation.Part part,
            final TrailProfile.Point position, final float bodyRot, final int window, final double u) {
        final boolean left = (part.secondary() ? state.mainArm.getOpposite() : state.mainArm) == HumanoidArm.LEFT;
        // The slim model is chosen when the skin model's name is SLIM.
        final var local = HumanoidActions.sampleTrailPose(state, animation, seconds,
                MODELS[state.skin.model().name().equals("SLIM") ? 1 : 0], part);
        final PoseStack outer = new PoseStack();
        if (state.isCrouching) {
            outer.translate(0F, -state.scale * 2F / 16F, 0F);
        }
        outer.scale(state.scale, state.scale, state.scale);
        float rotation = bodyRot;
        if (state.isFullyFrozen) {
            // The shake for fully frozen entities depends on the floor of the entity's age in
            // ticks.
            rotation += (float) (Math.cos(Mth.floor(state.ageInTicks) * 3.25F) * Math.PI * 0.4F);
        }
        outer.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180F - rotation)));
        if (state.isUpsideDown) {
            outer.translate(0F, (state.boundingBoxHeight + 0.1F) / state.scale, 0F);
            outer.mulPose(new Quaternionf().rotationZ((float) Math.PI));
        }
        outer.scale(-0.9375F, -0.9375F, 0.9375F);
        outer.translate(0F, -1.501F, 0F);
        outer.mulPose(local.last().pose());
        // A secondary part uses the anchors of the off arm.
        final var anchors = left ? data.left() : data.right();
        return new TrailHistory.Section(
                transform(anchors.root(), outer).add(position),
                transform(anchors.tip(), outer).add(position), window, u,
                anchors.orientation() == null ? null : transform(anchors.orientation(), outer).add(position));
    }

    private static TrailProfile.Point transform(final TrailProfile.Point p, final PoseStack pose) {
        // Anchors are already in blocks, so no division by 16 is needed here, unlike the transform
        // in ActionTrailResources.
        final var v = new Vector3f((float) p.x(), (float) p.y(), (float) p.z())
                .mulPosition(pose.last().pose());
        return new TrailProfile.Point(v.x, v.y, v.z);
    }

}
