/*
 * Builds trail draws for the boss's scythe during animations that have a trail profile. Each
 * extract call scans the entity render states and keeps one Emitter per entity id, holding the
 * previous frame's position, yaw, time and animation seconds. It advances the emitter's
 * TrailHistory at the profile's sample rate, interpolating between last frame and this one to
 * place the scythe root and tip in world space. Emitters for entities not seen in a call are
 * dropped, and a change of level clears everything.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.client.trail.ArgaliaTrailProfile;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.core.model.ArgaliaPose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Vector3f;

public final class ArgaliaBossTrailSource implements WeaponTrailRenderer.Source {
    private final Map<Integer, Emitter> emitters = new HashMap<>();
    /**
     * The level is compared by reference only, to detect a level switch.
     */
    private Object level;

    /**
     * Trail state for one entity's current action. A new Emitter starts a fresh history.
     */
    private static final class Emitter {
        final TrailHistory history = new TrailHistory();
        final long action;
        final String animation;
        final ArgaliaModel.Snapshot model;
        TrailProfile.Point position;
        float yaw;
        double time;
        double animationSeconds;

        Emitter(ArgaliaBossRenderer.State state) {
            action = state.actionStartedAt;
            animation = state.animation;
            model = state.model;
            position = new TrailProfile.Point(state.x, state.y, state.z);
            yaw = state.yaw;
            // Time is stored in seconds, game ticks divided by 20.
            time = state.gameTime / 20;
            animationSeconds = state.animationSeconds;
        }
    }

    @Override
    public void clear() {
        emitters.clear();
        level = null;
    }

    @Override
    public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
        if (level != event.getLevel()) {
            clear();
            level = event.getLevel();
        }
        HashSet<Integer> seen = new HashSet<>();
        ArrayList<WeaponTrailRenderer.Draw> draws = new ArrayList<>();
        for (EntityRenderState entity : event.getRenderState().entityRenderStates) {
            if (!(entity instanceof ArgaliaBossRenderer.State state) || state.isInvisible || state.model == null) {
                continue;
            }
            TrailProfile profile = ArgaliaTrailProfile.get(state.animation);
            // An animation without a profile leaves the id out of seen, so its emitter is pruned
            // at the end of this call.
            if (profile == null) continue;
            seen.add(state.entityId);
            TrailProfile.Point position = new TrailProfile.Point(state.x, state.y, state.z);
            Emitter emitter = emitters.get(state.entityId);
            // Restart the trail on a new action, model or animation, or after a large jump in position
            if (emitter == null || emitter.action != state.actionStartedAt || emitter.model != state.model
                    || !emitter.animation.equals(state.animation) || emitter.position.distanceSquared(position) > 16) {
                // A squared distance over 16 means a jump of more than 4 blocks since the last
                // frame.
                emitter = new Emitter(state);
                emitters.put(state.entityId, emitter);
            }
            Emitter source = emitter;
            double now = state.gameTime / 20;
            // Only the first window of the profile is used.
            TrailProfile.Window window = profile.windows().getFirst();
            source.history.advance(now, 1.0 / profile.samplesPerSecond(), profile.historyLifetime(), sample -> {
                // Maps a sample time to the fraction between the last frame and now. With last
                // frame 10.0 s, now 10.05 s and sample 10.025 s, the fraction is 0.5. When no time
                // has passed, the current frame is used.
                double blend = now <= source.time ? 1 : Math.clamp((sample - source.time) / (now - source.time), 0, 1);
                double seconds = Mth.lerp(blend, source.animationSeconds, state.animationSeconds);
                // Samples outside the window return null, so no section is added for them.
                if (seconds < window.start() || seconds > window.end()) return null;
                PoseStack pose = new PoseStack();
                pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp((float) blend, source.yaw, state.yaw)));
                List<ArgaliaPose.Bone> bones = state.model.data().bones();
                int scythe = -1;
                for (int i = 0; i < bones.size(); i++) if (bones.get(i).name().equals("scythe")) { scythe = i; break; }
                if (scythe < 0) return null;
                // The trail follows the plain sampled animation at the interpolated seconds, not
                // state.transforms, so the walk and blend layers do not move it.
                ArgaliaModel.applyBone(bones, ArgaliaModel.sample(state.model, state.animation, seconds), scythe, pose);
                Vector3f pivot = bones.get(scythe).pivot();
                pose.translate(pivot.x, pivot.y, pivot.z);
                TrailProfile.Point origin = source.position.lerp(position, blend);
                // Root and tip are transformed by the bone pose and offset by the interpolated
                // entity position. The last value is progress through the window, from 0 to 1.
                return new TrailHistory.Section(transform(profile.root(), pose).add(origin), transform(profile.tip(), pose).add(origin), 0,
                        (seconds - window.start()) / (window.end() - window.start()));
            });
            // These updates must come after advance, because the callback reads the previous
            // frame's values.
            source.position = position;
            source.yaw = state.yaw;
            source.time = now;
            source.animationSeconds = state.animationSeconds;
            List<TrailHistory.Sample> samples = source.history.snapshot();
            // A strip needs at least two samples to draw.
            if (samples.size() > 1) draws.add(new WeaponTrailRenderer.Draw(samples, profile, now, profile.lifetime()));
        }
        // Drops emitters for entities with no trail this call.
        emitters.keySet().removeIf(id -> !seen.contains(id));
        return List.copyOf(draws);
    }

    private static TrailProfile.Point transform(TrailProfile.Point point, PoseStack pose) {
        Vector3f value = new Vector3f((float) point.x(), (float) point.y(), (float) point.z())
                .mulPosition(pose.last().pose());
        return new TrailProfile.Point(value.x, value.y, value.z);
    }
}
