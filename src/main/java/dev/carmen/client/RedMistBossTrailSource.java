/*
 * Turns attacking boss render states into weapon trail draws each frame. extract walks the
 * extracted entity states and skips any boss that is not in an active attack or whose stage a fan
 * or thrust mesh replaces. For each remaining boss it looks up trail data for the action and first
 * weapon part, and keeps one Emitter per entity id holding a TrailHistory plus the last position,
 * body rotation and time. The history is advanced with a sampler that maps each sample time back
 * to animation seconds, finds the matching trail window and builds a Section through section,
 * which poses the humanoid model and moves the weapon anchors into world space. Emitters reset
 * when the level changes and are dropped for entities not seen in a frame.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.vfx.MimicryFanMesh;
import dev.carmen.core.vfx.MimicryThrustMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Vector3f;

/**
 * Builds weapon trail draws for attacking {@link RedMistBossEntity} render states by sampling
 * the action's trail windows against the boss's humanoid pose.
 */
public final class RedMistBossTrailSource implements WeaponTrailRenderer.Source {
    /**
     * Keyed by entity id; an entry survives between frames only while that entity keeps yielding
     * trail data.
     */
    private final Map<Integer, Emitter> emitters = new HashMap<>();
    /**
     * One model instance is shared by every boss and passed to HumanoidActions.sampleTrailPose for
     * each sample; it holds no per-entity state of its own.
     */
    private final HumanoidModel<RedMistBossRenderer.State> model =
            new RedMistBossModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64)
                    .bakeRoot());
    /**
     * Kept only for an identity comparison against the event's level.
     */
    private Object level;

    @Override
    public void clear() {
        emitters.clear();
        level = null;
    }

    @Override
    public List<WeaponTrailRenderer.Draw> extract(final ExtractLevelRenderStateEvent event) {
        // A different level instance means entity ids may refer to other entities, so every
        // emitter is discarded before reuse.
        if (this.level != event.getLevel()) {
            this.clear();
            this.level = event.getLevel();
        }
        // Ids that produced trail data this frame; emitters for every other id are removed after
        // the loop.
        final HashSet<Integer> seen = new HashSet<>();
        final ArrayList<WeaponTrailRenderer.Draw> draws = new ArrayList<>();
        for (final EntityRenderState render : event.getRenderState().entityRenderStates) {
            if (!(render instanceof RedMistBossRenderer.State state) || state.motion != RedMistBossEntity.Motion.ATTACKING
                    || state.deathTime > 0.0F || state.isInvisible || state.animation == null || state.presentation == null
                    || !HumanoidActions.active(state) || MimicryFanMesh.replacesTrail(state.actionId, state.animationStage)
                    || MimicryThrustMesh.replacesTrail(state.actionId, state.animationStage)) {
                continue;
            }
            // Only the first presentation part selects the trail data.
            final WeaponPresentation.Part part = state.presentation.parts().getFirst();
            final ActionTrailResources.Data data = ActionTrailResources.get(
                    state.actionId, part.id(), false, state.animationStage);
            if (data == null) {
                continue;
            }
            seen.add(state.id);
            final TrailProfile.Point position = new TrailProfile.Point(state.x, state.y, state.z);
            Emitter emitter = this.emitters.get(state.id);
            // Restart the trail when the action changes or the boss jumps too far between frames.
            if (emitter == null || emitter.action != state.actionSeed || emitter.data != data
                    || emitter.position.distanceSquared(position) > 16.0) {
                // A squared distance above 16 is a jump of more than 4 blocks. The new Emitter
                // starts with an empty history and records this position as startPosition for
                // thrust travel.
                emitter = new Emitter(state, data);
                this.emitters.put(state.id, emitter);
            }
            // Effectively final copy so the sampler lambda can capture the emitter chosen above.
            final Emitter source = emitter;
            // Game time is in ticks, and 20 ticks make one second.
            final double now = state.gameTime / 20.0;
            final double speed = state.actionSpeed;
            // The sample interval shrinks and the history lifetime shortens as speed rises: 60
            // samples per second at speed 1.5 gives one sample every 1/90 s. A null return from
            // the sampler records no section for that time.
            source.history.advance(now, 1.0 / (data.profile().samplesPerSecond() * speed),
                    data.profile().historyLifetime() / speed, time -> {
                        final double tick = time * 20.0;
                        // Times before the action began belong to a previous action and get no
                        // sample.
                        if (tick < state.actionStartedAt) {
                            return null;
                        }
                        // While a charged action is holding its charge the weapon is not swinging,
                        // so no trail is recorded.
                        if (state.charged && tick >= state.chargeStartedAt
                                && tick < state.chargeStartedAt + state.plannedChargeSeconds * 20.0) {
                            return null;
                        }
                        final double seconds = animationSeconds(state, tick);
                        final List<TrailProfile.Window> windows = data.profile().windows();
                        for (int index = 0; index < windows.size(); index++) {
                            final TrailProfile.Window window = windows.get(index);
                            if (!window.appliesTo(state.animationStage)) {
                                continue;
                            }
                            // Window bounds are authored times, converted to the same animation
                            // seconds that animationSeconds returns.
                            final double start = state.presentation.authoredTime().applyAsDouble(window.start());
                            final double end = state.presentation.authoredTime().applyAsDouble(window.end());
                            if (seconds < start || seconds > end) {
                                continue;
                            }
                            // Interpolate position and body rotation between the previous and current frame.
                            final double blend = now <= source.time ? 1.0
                                    : Math.clamp((time - source.time) / (now - source.time), 0.0, 1.0);
                            final float rotation = Mth.rotLerp(
                                    (float) blend, source.bodyRot, state.bodyRot);
                            // The last argument is the fraction through the window: start 0.2, end
                            // 0.6 and seconds 0.3 give 0.25.
                            return this.section(state, seconds, data, part,
                                    source.position.lerp(position, blend), rotation, index,
                                    (seconds - start) / (end - start));
                        }
                        return null;
                    });
            // Stored only after advance, so the next frame interpolates from this frame's state.
            source.position = position;
            source.bodyRot = state.bodyRot;
            source.time = now;
            final List<TrailHistory.Sample> samples = source.history.snapshot();
            // A trail needs at least two samples to form a segment.
            if (samples.size() > 1) {
                // Horizontal distance moved since the emitter started, capped at the lunge's
                // maximum distance. It is only measured for an uncharged thrust stage and is 0
                // otherwise.
                final double thrustTravel = state.charged || !"thrust".equals(state.animationStage)
                        ? 0.0 : Math.min(RedMistBossRules.THRUST_LUNGE.maximumDistance(), Math.hypot(
                        position.x() - source.startPosition.x(), position.z() - source.startPosition.z()));
                draws.add(new WeaponTrailRenderer.Draw(samples, data.profile(), now,
                        data.profile().lifetime() / speed, false, thrustTravel));
            }
        }
        // Forget bosses that left the view, died or stopped producing trails this frame.
        this.emitters.keySet().removeIf(id -> !seen.contains(id));
        return List.copyOf(draws);
    }

    /**
     * Converts an absolute tick to animation seconds. Charge hold time is removed, up to the
     * planned charge length, and the result is scaled by action speed. Example: start 100, charge
     * start 110, planned 1 s, tick 140, speed 1.5. Elapsed is 40, minus 20 held ticks leaves 20,
     * and 20 × 1.5 / 20 gives 1.5 s.
     */
    private static double animationSeconds(final RedMistBossRenderer.State state, final double tick) {
        double elapsed = Math.max(0.0, tick - state.actionStartedAt);
        if (state.charged) {
            elapsed -= Math.clamp(tick - state.chargeStartedAt, 0.0,
                    state.plannedChargeSeconds * 20.0);
        }
        return elapsed * state.actionSpeed / 20.0;
    }

    /**
     * Builds the world-space transform as entity scale, then yaw from 180 minus bodyRot, a flip of
     * x and y with the visual scale and a 1.501 downward shift. The sampled local bone pose is
     * applied last. Root, tip and optional orientation anchors are offset by the interpolated
     * entity position.
     */
    TrailHistory.Section section(
            final RedMistBossRenderer.State state, final double seconds, final ActionTrailResources.Data data,
            final WeaponPresentation.Part part, final TrailProfile.Point position, final float bodyRot,
            final int window, final double u) {
        final PoseStack local = HumanoidActions.sampleTrailPose(
                state, state.animation, seconds, model, part);
        final PoseStack outer = new PoseStack();
        outer.scale(state.scale, state.scale, state.scale);
        outer.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        final float visual = RedMistBossRenderer.VISUAL_SCALE;
        // Negative x and y flip model space, where y points down, into world orientation, as
        // Minecraft's living-entity rendering does.
        outer.scale(-visual, -visual, visual);
        outer.translate(0.0F, -1.501F, 0.0F);
        outer.mulPose(local.last().pose());
        // Only the right-hand anchors are used.
        final ActionTrailResources.Anchors anchors = data.right();
        return new TrailHistory.Section(transform(anchors.root(), outer).add(position),
                transform(anchors.tip(), outer).add(position), window, u,
                anchors.orientation() == null ? null : transform(anchors.orientation(), outer).add(position));
    }

    /**
     * mulPosition treats the point as a position, so the pose's translation is applied as well as
     * its rotation and scale.
     */
    private static TrailProfile.Point transform(final TrailProfile.Point point, final PoseStack pose) {
        final Vector3f transformed = new Vector3f((float) point.x(), (float) point.y(), (float) point.z())
                .mulPosition(pose.last().pose());
        return new TrailProfile.Point(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Per-boss trail state that lives across frames while the same action and trail data continue.
     */
    private static final class Emitter {
        final TrailHistory history = new TrailHistory();
        /**
         * The action seed that started this trail; a different seed forces a new emitter.
         */
        final long action;
        final ActionTrailResources.Data data;
        /**
         * Fixed at creation and used to measure thrust lunge travel.
         */
        final TrailProfile.Point startPosition;
        TrailProfile.Point position;
        float bodyRot;
        /**
         * In seconds, the same unit as now in extract.
         */
        double time;

        Emitter(final RedMistBossRenderer.State state, final ActionTrailResources.Data data) {
            this.action = state.actionSeed;
            this.data = data;
            this.position = new TrailProfile.Point(state.x, state.y, state.z);
            this.startPosition = this.position;
            this.bodyRot = state.bodyRot;
            this.time = state.gameTime / 20.0;
        }
    }
}
