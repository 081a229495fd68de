/*
 * Builds weapon-trail draws each frame for actor render states, keeping one Emitter per actor id
 * whose TrailHistory collects blade root and tip sections. extract clears every emitter when the
 * level object changes and skips states that cannot show a trail. It replaces an emitter when the
 * model snapshot changes or the actor jumps, and breaks the strip when the action start or motion
 * changes. Each new sample time is mapped to clip seconds and matched against the profile's
 * windows. A match becomes a section by posing the "regret" bone with yaw and position
 * interpolated since the last frame.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.YesodBossEntity;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Vector3f;

public final class YesodRegretTrailSource implements WeaponTrailRenderer.Source {
    /**
     * Keyed by actor id; an entry lives only while its actor passes the filter below each frame.
     */
    private final Map<Integer, Emitter> emitters = new HashMap<>();
    private Object level;

    @Override public void clear() { emitters.clear(); level = null; }

    @Override
    public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
        // Compared by identity, so a new level object drops every history and no strip carries
        // over between levels.
        if (level != event.getLevel()) { clear(); level = event.getLevel(); }
        Set<Integer> seen = new HashSet<>();
        List<WeaponTrailRenderer.Draw> draws = new ArrayList<>();
        for (EntityRenderState entity : event.getRenderState().entityRenderStates) {
            // Librarian actors, inactive or invisible ones, and models without a trail profile get
            // no emitter, so they are also pruned at the end.
            if (!(entity instanceof FieryInvitationActorRenderer.State state) || state.librarian
                    || !state.trailActive || state.isInvisible || state.model == null
                    || state.model.data().trail() == null) continue;
            seen.add(state.actorId);
            TrailProfile.Point position = new TrailProfile.Point(state.x, state.y, state.z);
            Emitter emitter = emitters.get(state.actorId);
            // A fresh emitter starts an empty history, so a model swap or a jump with
            // distanceSquared over 16 never draws a strip across the gap.
            if (emitter == null || emitter.model != state.model
                    || emitter.position.distanceSquared(position) > 16.0)
                emitters.put(state.actorId, emitter = new Emitter(state));
            // Breaking the strip keeps sections of the previous action or motion from joining the
            // new one.
            if (emitter.action != state.actionStartedAt
                    || !emitter.motion.equals(state.motion)) {
                emitter.history.breakStrip();
                emitter.action = state.actionStartedAt;
                emitter.motion = state.motion;
            }
            Emitter source = emitter;
            TrailProfile profile = state.model.data().trail();
            // Game ticks at 20 per second, so gameTime 100 gives 5.0 seconds.
            double now = state.gameTime / 20.0;
            double speed = state.actionSpeed;
            // Sample step is 1/(samplesPerSecond × speed × max(1, multiplier)); for 30, 1.5 and 2
            // that is 1/90 s, and history lifetime shrinks by speed as well.
            source.history.advance(now,
                    1.0 / (profile.samplesPerSecond() * speed
                            * Math.max(1.0, state.timeMap.multiplier())),
                    profile.historyLifetime() / speed, sample -> {
                        // Map the sample time onto the clip's source seconds.
                        if (sample * 20.0 < state.actionStartedAt) return null;
                        // Returning null for samples before the action start means no section is
                        // made from the pre-action pose.
                        double compressed = YesodBossEntity.attackElapsedSeconds(sample * 20.0,
                                state.actionStartedAt, state.empoweredAt, state.normalActionSpeed);
                        double seconds = state.timeMap.sourceSeconds(compressed);
                        for (int i = 0; i < profile.windows().size(); i++) {
                            TrailProfile.Window window = profile.windows().get(i);
                            // The repeat motion uses the same trail windows as wheels_slam.
                            String clip = state.motion.equals("wheels_slam_repeat")
                                    ? "wheels_slam" : state.motion;
                            if (!window.appliesTo(clip) || seconds < window.start()
                                    || seconds > window.end()) continue;
                            // Fraction of the way from the last frame to now; with source.time
                            // 5.0, now 5.05 and sample 5.025, blend is 0.5, and a non-advancing
                            // clock uses the current pose fully.
                            double blend = now <= source.time ? 1.0
                                    : Math.clamp((sample - source.time) / (now - source.time), 0.0, 1.0);
                            PoseStack bonePose = new PoseStack();
                            bonePose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp((float) blend, source.yaw, state.yaw)));
                            FieryInvitationActorModel.applyBone(source.model.data().bones(),
                                    FieryInvitationActorModel.sample(source.model, state.motion, seconds),
                                    source.bone, bonePose);
                            // Position, yaw and time still hold last frame's values here because
                            // they are only updated after advance returns.
                            TrailProfile.Point origin = source.position.lerp(position, blend);
                            // Section carries the window index and progress through it; window
                            // 0.2–0.6 at 0.3 seconds gives 0.25.
                            return new TrailHistory.Section(
                                    transform(profile.root(), bonePose).add(origin),
                                    transform(profile.tip(), bonePose).add(origin),
                                    i, (seconds - window.start())
                                            / (window.end() - window.start()));
                        }
                        return null;
                    });
            source.position = position; source.yaw = state.yaw; source.time = now;
            List<TrailHistory.Sample> samples = source.history.snapshot();
            // A strip needs at least two samples to draw.
            if (samples.size() > 1)
                draws.add(new WeaponTrailRenderer.Draw(samples, profile, now,
                        profile.lifetime() / speed));
        }
        emitters.keySet().removeIf(id -> !seen.contains(id));
        return List.copyOf(draws);
    }

    private static final class Emitter {
        final TrailHistory history = new TrailHistory();
        final FieryInvitationActorModel.Snapshot model;
        final int bone;
        TrailProfile.Point position;
        float yaw;
        double time;
        long action;
        String motion;

        Emitter(FieryInvitationActorRenderer.State state) {
            model = state.model;
            // Index of the bone named "regret"; orElseThrow fails construction if the model lacks
            // it.
            bone = IntStream.range(0, model.data().bones().size())
                    .filter(i -> model.data().bones().get(i).name().equals("regret"))
                    .findFirst().orElseThrow();
            position = new TrailProfile.Point(state.x, state.y, state.z);
            yaw = state.yaw; time = state.gameTime / 20.0; action = state.actionStartedAt;
            motion = state.motion;
        }
    }

    /**
     * mulPosition applies the full pose matrix, translation included.
     */
    private static TrailProfile.Point transform(TrailProfile.Point p, PoseStack pose) {
        Vector3f v = new Vector3f((float) p.x(), (float) p.y(), (float) p.z())
                .mulPosition(pose.last().pose());
        return new TrailProfile.Point(v.x, v.y, v.z);
    }
}
