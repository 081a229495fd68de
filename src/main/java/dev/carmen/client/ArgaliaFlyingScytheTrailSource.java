/*
 * Draws a trail behind the floating scythe while it flies during the phase-two hook. Sampling runs
 * from 0.35 s into the animation until 13 ticks after the pull starts. The first loop builds this
 * frame's hub-to-tip section in world space from the transforms the renderer already computed,
 * keyed by entity and action start. The second loop advances each emitter, interpolating between
 * the last and current sections and breaking the strip where either is missing. Emitters are
 * removed when the boss is missing, dead or without aura, when the phase-two snapshot changed, or
 * when the history is empty with no current section.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.core.model.ArgaliaPose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Vector3f;

public final class ArgaliaFlyingScytheTrailSource implements WeaponTrailRenderer.Source {
    /**
     * How long trail samples live, in seconds. The same value sets the spacing of the window
     * progress.
     */
    private static final double LIFETIME = 0.45;
    private static final TrailProfile PROFILE = new TrailProfile(
            new TrailProfile.Point(0, 0, 0),
            new TrailProfile.Point(0, 1, 0),
            LIFETIME,
            120,
            List.of(new TrailProfile.Window(0, 1.5)),
            List.of(
                    new TrailProfile.Layer("carmen:textures/trail/wheels_body.png", 0, 1.06, 0, 0.55, 0x155da9),
                    new TrailProfile.Layer("carmen:textures/trail/wheels_body.png", 0.20, 1.03, 0.005, 0.80, 0x62ceff),
                    new TrailProfile.Layer("carmen:textures/trail/wheels_edge.png", 0.76, 1.03, 0.01, 0.90, 0xdbfaff)
            )
    );

    /**
     * Keying by action start gives each hook cast its own emitter, so trails of separate casts
     * never join.
     */
    private record Key(int entity, long action) {}
    private static final class Emitter {
        final TrailHistory history = new TrailHistory(false);
        final ArgaliaModel.Snapshot model;
        /**
         * The previous field holds last frame's section. sampling records whether last frame
         * produced one.
         */
        TrailHistory.Section previous;
        double time;
        boolean sampling;
        Emitter(ArgaliaModel.Snapshot model, double time) { this.model = model; this.time = time; }
    }
    private final Map<Key, Emitter> emitters = new HashMap<>();
    private Object level;

    @Override public void clear() { emitters.clear(); level = null; }

    @Override public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
        if (level != event.getLevel()) { clear(); level = event.getLevel(); }
        // Time is taken from the level rather than from a state, so emitters whose boss produced
        // no section this frame still advance and fade.
        double now = ((double) event.getLevel().getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20;
        HashMap<Key, TrailHistory.Section> active = new HashMap<>();
        for (EntityRenderState entity : event.getRenderState().entityRenderStates) {
            // Only the flying phase of the hook, until the scythe has returned after the pull
            if (!(entity instanceof ArgaliaBossRenderer.State state) || state.isInvisible || !state.phaseTwo
                    || state.model == null || state.model.data().flight() == null
                    || !state.animation.equals("conduct_hook") || state.animationSeconds < 0.35
                    || state.hookPullStartedAt >= 0 && state.gameTime - state.hookPullStartedAt > 13) continue;
            int scythe = -1;
            List<ArgaliaPose.Bone> bones = state.model.data().bones();
            for (int i = 0; i < bones.size(); i++) if (bones.get(i).name().equals("floating_scythe")) { scythe = i; break; }
            if (scythe < 0) continue;
            PoseStack pose = new PoseStack();
            // The pose starts at the entity position and yaw, so the section comes out directly in
            // world space.
            pose.translate(state.x, state.y, state.z);
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            // state.transforms already contains the hookPose override for the floating scythe.
            ArgaliaModel.applyBone(bones, state.transforms, scythe, pose);
            ArgaliaModel.Flight flight = state.model.data().flight();
            // The last value is elapsed time in units of the lifetime, which is also used for
            // interpolated sections.
            TrailHistory.Section section = new TrailHistory.Section(point(flight.hub(), pose), point(flight.tip(), pose), 0, now / LIFETIME);
            Key key = new Key(state.entityId, state.actionStartedAt);
            Emitter emitter = emitters.computeIfAbsent(key, ignored -> new Emitter(state.model, now));
            // An emitter built against another snapshot is replaced under the same key.
            if (emitter.model != state.model) { emitter = new Emitter(state.model, now); emitters.put(key, emitter); }
            active.put(key, section);
        }
        ArrayList<WeaponTrailRenderer.Draw> result = new ArrayList<>();
        Iterator<Map.Entry<Key, Emitter>> iterator = emitters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Emitter> entry = iterator.next();
            Entity entity = event.getLevel().getEntity(entry.getKey().entity);
            // Emitters whose model is no longer the current phase-two snapshot are discarded.
            if (!(entity instanceof ArgaliaBossEntity boss) || !boss.isAlive() || !boss.auraActive()
                    || entry.getValue().model != ArgaliaModel.snapshot(true)) {
                iterator.remove();
                continue;
            }
            Emitter emitter = entry.getValue();
            TrailHistory.Section current = active.get(entry.getKey());
            TrailHistory.Section previous = emitter.previous;
            // Frames are bridged only when both the last and current frame have a section.
            // Otherwise the strip is broken, so a gap is never joined by a straight segment.
            boolean connect = emitter.sampling && previous != null && current != null;
            if (!connect) emitter.history.breakStrip();
            double from = emitter.time;
            // Samples 120 times per second. With no current section no samples are added and the
            // old ones fade. Unconnected frames use the current section, and connected ones lerp:
            // from 10.0 s, now 10.05 s and time 10.0125 s give t = 0.25.
            emitter.history.advance(now, 1 / 120.0, LIFETIME, time -> {
                if (current == null) return null;
                if (!connect) return current;
                double t = now <= from ? 1 : Math.clamp((time - from) / (now - from), 0, 1);
                return new TrailHistory.Section(previous.root().lerp(current.root(), t), previous.tip().lerp(current.tip(), t), 0, time / LIFETIME);
            });
            emitter.previous = current;
            emitter.time = now;
            emitter.sampling = current != null;
            List<TrailHistory.Sample> samples = emitter.history.snapshot();
            // A history that has fully faded and is receiving no new section is removed.
            if (samples.isEmpty() && current == null) {
                iterator.remove();
                continue;
            }
            // Each sample's fifth value is replaced by its birth fraction along the strip. Births
            // from 10.0 to 10.4 put a sample born at 10.1 at 0.25, and a zero span maps everything
            // to 0.
            if (samples.size() > 1) {
                double start = samples.getFirst().birth();
                double span = samples.getLast().birth() - start;
                List<TrailHistory.Sample> mapped = samples.stream().map(s -> new TrailHistory.Sample(s.birth(), s.root(), s.tip(),
                        s.strip(), span <= 0 ? 0 : (s.birth() - start) / span, s.window(), s.orientation())).toList();
                result.add(new WeaponTrailRenderer.Draw(mapped, PROFILE, now, LIFETIME));
            }
        }
        return List.copyOf(result);
    }

    private static TrailProfile.Point point(Vector3f source, PoseStack pose) {
        Vector3f v = new Vector3f(source).mulPosition(pose.last().pose());
        return new TrailProfile.Point(v.x, v.y, v.z);
    }
}
