/*
 * Builds the fan-sweep effect for the boss's charged vertical stroke on the client. receive
 * records strike messages from the network, and extract runs each frame against the extracted
 * render states. extract prunes stale entries and opens one Emitter per boss action. From release
 * onward it samples 121 blade lines as the eye moves, then returns one Draw per live emitter. Both
 * maps share a key, so a strike that arrives before its emitter exists waits in contacts and is
 * attached when the emitter is created. Each map holds at most eight entries and drops the
 * earliest inserted.
 */
package dev.carmen.client;

import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.combat.MeleeRange;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.vfx.MimicryFanMesh;
import dev.carmen.core.vfx.MimicryFanSweep;
import dev.carmen.core.vfx.XiaoChargedThrust;
import dev.carmen.core.vfx.XiaoChargedThrust.V;
import dev.carmen.network.MimicryStrikeNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

final class RedMistBossFanSource {
    /**
     * Entity ids can be reused, so the UUID and the action start tick together separate one boss
     * action from the next.
     */
    private record Key(int entity, UUID uuid, long action) {}

    record Draw(MimicryFanMesh.Frame mesh, MimicryFanSweep.Frame sweep) {}

    /**
     * Per-action sweep state. Timing fields are fixed at construction from the render state;
     * position and time hold the eye and game time of the previous extracted frame, which capture
     * uses as the start of its interpolation.
     */
    private static final class Emitter {
        final Key key;
        final double releaseTick, hitTick, endTick;
        /**
         * One slot per sample 0..120 of the sweep; entries below captured are filled, the rest
         * stay null until captured or padded at draw time.
         */
        final MimicryFanSweep.Blade[] history = new MimicryFanSweep.Blade[121];
        XiaoChargedThrust.V[] axes;
        XiaoChargedThrust.V position, right;
        double time, progress;
        int captured;
        boolean struck;
        List<MimicryStrikeNetwork.LungePoint> path = List.of();

        Emitter(Key key, RedMistBossRenderer.State state) {
            this.key = key;
            time = state.gameTime;
            position = eye(state);
            // Charge seconds become ticks at 20 per second. Sweep offsets are seconds at normal
            // speed, so dividing by actionSpeed shortens them: with the hit 0.3 s after start and
            // speed 1.5, hitTick lands 0.3*20/1.5 = 4 ticks after release.
            releaseTick = state.chargeStartedAt + state.plannedChargeSeconds * 20.0;
            hitTick = releaseTick
                    + (MimicryFanSweep.hit() - MimicryFanSweep.start()) * 20.0 / state.actionSpeed;
            endTick = releaseTick + (MimicryFanSweep.end() - MimicryFanSweep.start()) * 20.0 / state.actionSpeed;
        }
    }

    private final Map<Key, Emitter> emitters = new LinkedHashMap<>();
    private final Map<Key, MimicryStrikeNetwork.Strike> contacts = new LinkedHashMap<>();
    private final RedMistBossTrailSource anchors = new RedMistBossTrailSource();
    private static final int MAX_ACTIVE = 8;

    void clear() {
        emitters.clear();
        contacts.clear();
    }

    /**
     * Accepts only stage 0 strikes that carry a source. Returns true when the strike belongs to a
     * tracked emitter or names a boss whose UUID matches the owner; in both cases it is kept in
     * contacts so an emitter created later still picks up the lunge path.
     */
    boolean receive(MimicryStrikeNetwork.Strike strike, ClientLevel level) {
        MimicryStrikeNetwork.Source source = strike.source();
        if (source == null || strike.stage() != 0) return false;
        Key key = new Key(source.entityId(), source.owner(), source.instance());
        Emitter emitter = emitters.get(key);
        Entity entity = level.getEntity(source.entityId());
        boolean bossContact = entity instanceof RedMistBossEntity && entity.getUUID().equals(source.owner());
        if (emitter != null || bossContact) {
            // LinkedHashMap keeps insertion order, so the first key is the oldest contact.
            if (contacts.size() >= MAX_ACTIVE) contacts.remove(contacts.keySet().iterator().next());
            contacts.put(key, strike);
            if (emitter != null) {
                emitter.struck = true;
                emitter.path = source.lungePath();
            }
        }
        return emitter != null || bossContact;
    }

    List<Draw> extract(ExtractLevelRenderStateEvent event, ClientLevel level, MimicryFanMesh resource, double now) {
        // Contacts expire on the same lifetime, counted from the tick the strike carried.
        contacts.values().removeIf(contact -> now - contact.gameTick() >= MimicryFanMesh.LIFETIME_TICKS);
        emitters.entrySet().removeIf(item -> {
            Emitter emitter = item.getValue();
            Entity entity = level.getEntity(emitter.key.entity);
            // An emitter is dropped once the effect has outlived its lifetime after the hit, or
            // when the entity is gone, is another entity under the same id, is dead, invisible or
            // paused.
            if (now - emitter.hitTick >= MimicryFanMesh.LIFETIME_TICKS || !(entity instanceof RedMistBossEntity boss)) return true;
            if (!boss.getUUID().equals(emitter.key.uuid) || !boss.isAlive() || boss.isInvisible()
                    || boss.storyPaused()) return true;
            boolean invalid = boss.actionStartedAt() != emitter.key.action || !boss.chargedAttack()
                    || boss.stroke().ordinal() != 0 || boss.motion() != RedMistBossEntity.Motion.ATTACKING;
            // A stroke that no longer matches may already be a fresh action; keep it while it has struck or
            // has passed the hit point.
            return invalid && !emitter.struck && emitter.progress < MimicryFanSweep.progress(MimicryFanSweep.hit());
        });
        for (EntityRenderState render : event.getRenderState().entityRenderStates) {
            if (!(render instanceof RedMistBossRenderer.State state)) continue;
            // Only a charged first stroke (ordinal 0) in the attacking motion, not dashing, alive,
            // visible and with an animation and presentation, feeds an emitter.
            if (state.stroke != 0 || !state.charged || state.dashing
                    || state.motion != RedMistBossEntity.Motion.ATTACKING || state.deathTime > 0 || state.isInvisible
                    || state.animation == null || state.presentation == null
                    || !HumanoidActions.active(state)) continue;
            Entity entity = level.getEntity(state.id);
            if (!(entity instanceof RedMistBossEntity boss) || boss.storyPaused()) continue;
            Key key = new Key(state.id, boss.getUUID(), state.actionStartedAt);
            Emitter emitter = emitters.get(key);
            if (emitter == null) {
                // Same hit time the Emitter constructor computes; a boss first seen after its
                // effect would already have expired gets no emitter.
                double observedHit = state.chargeStartedAt + state.plannedChargeSeconds * 20.0
                        + (MimicryFanSweep.hit() - MimicryFanSweep.start()) * 20.0 / state.actionSpeed;
                if (now >= observedHit + MimicryFanMesh.LIFETIME_TICKS) continue;
                if (emitters.size() >= MAX_ACTIVE) emitters.remove(emitters.keySet().iterator().next());
                emitter = new Emitter(key, state);
                emitters.put(key, emitter);
                MimicryStrikeNetwork.Strike contact = contacts.get(key);
                if (contact != null) {
                    emitter.struck = true;
                    emitter.path = contact.source().lungePath();
                }
            }
            V current = eye(state);
            // Axes are built once, on the first frame at or after release. If the trail resource
            // is missing the whole state is skipped this frame, position update included, and the
            // build is retried next frame.
            if (state.gameTime >= emitter.releaseTick && emitter.axes == null) {
                // Locked release keeps the entity-local generator axis; the emitter origin supplies the travelling world position.
                ActionTrailResources.Data trail = MimicryFormRenderer.trail("vertical_transform");
                if (trail == null) continue;
                emitter.axes = new V[121];
                TrailProfile.Point origin = new TrailProfile.Point(0, 0, 0);
                V eye = new V(0, state.fanEyeHeight, 0);
                for (int i = 0; i < emitter.axes.length; i++) {
                    double guide = MimicryFanSweep.seconds(i / 120.0);
                    // Each axis is the direction from eye height to the trail tip at that sample's
                    // time, in entity-local space with a zero origin, so the world position comes
                    // only from the captured eye.
                    TrailHistory.Section section = anchors.section(state, guide, trail, state.presentation.parts().getFirst(),
                            origin, state.bodyRot, 0, 0);
                    emitter.axes[i] = new V(section.tip().x(), section.tip().y(), section.tip().z()).sub(eye).unit();
                }
                // Horizontal right vector derived from the entity's yaw.
                Vec3 horizontalRight = MeleeRange.forward(state.bodyRot + 90);
                emitter.right = new V(horizontalRight.x, horizontalRight.y, horizontalRight.z);
            }
            // capture must run before position and time are overwritten, since it interpolates
            // from the previous frame's eye to the current one.
            if (emitter.axes != null) capture(emitter, current, state.gameTime);
            emitter.position = current;
            emitter.time = state.gameTime;
        }
        ArrayList<Draw> draws = new ArrayList<>();
        for (Emitter emitter : emitters.values()) {
            // Nothing is drawn before the axes exist or before any progress is captured.
            if (emitter.axes == null || emitter.progress <= 0.0) continue;
            // Passing the stored position as current makes the interpolation collapse to that
            // position, and capturing at endTick fills every remaining sample and sets progress to
            // 1.
            if (now >= emitter.endTick && (emitter.struck || emitter.progress
                    >= MimicryFanSweep.progress(MimicryFanSweep.hit()))) {
                // A confirmed strike is a completed sweep, so force the remaining samples from the final live eye
                // position.
                capture(emitter, emitter.position, emitter.endTick);
            }
            MimicryFanMesh.Frame mesh = resource.sample(0, MimicryTransformDefinition.INSTANCE.verticalOffset(),
                    120.0, Math.max(0.0, now - emitter.hitTick), false);
            if (mesh == null) continue;
            // The copy keeps padding and path positions out of the stored history, so later
            // captures still build on real samples only.
            MimicryFanSweep.Blade[] history = emitter.history.clone();
            // Lines not yet captured sit at the current emitter position.
            for (int i = emitter.captured; i < history.length; i++) {
                history[i] = new MimicryFanSweep.Blade(emitter.position, emitter.axes[i]);
            }
            // When the strike carried a lunge path, every sample's position is replaced by the
            // path eye at the lunge progress for that sample's time, overriding the locally
            // captured positions.
            if (!emitter.path.isEmpty()) {
                for (int i = 0; i < history.length; i++) {
                    double charge = RedMistBossRules.CHARGED_VERTICAL_LUNGE.progress(
                            MimicryFanSweep.seconds(i / 120.0));
                    history[i] = new MimicryFanSweep.Blade(pathEye(emitter.path, charge), emitter.axes[i]);
                }
            }
            draws.add(new Draw(mesh, new MimicryFanSweep.Frame(
                    Arrays.asList(history), emitter.right, emitter.progress)));
        }
        return List.copyOf(draws);
    }

    /**
     * Linear interpolation over path points ordered by progress: the first point at or above the
     * query closes the segment. With points at 0.0 and 0.5, progress 0.25 gives the midpoint of
     * their eyes. A query below the first point clamps to it, one past the last returns the last,
     * and a single-point path always returns that point; callers pass only non-empty paths.
     */
    private static V pathEye(List<MimicryStrikeNetwork.LungePoint> path, double progress) {
        MimicryStrikeNetwork.LungePoint previous = path.getFirst();
        for (int j = 1; j < path.size(); j++) {
            MimicryStrikeNetwork.LungePoint point = path.get(j);
            if (progress <= point.progress()) {
                double local = Math.clamp((progress - previous.progress())
                        / (point.progress() - previous.progress()), 0, 1);
                Vec3 eye = previous.eye().lerp(point.eye(), local);
                return new V(eye.x, eye.y, eye.z);
            }
            previous = point;
        }
        return new V(previous.eye().x, previous.eye().y, previous.eye().z);
    }

    /**
     * Captures every sample whose time has passed by tick. Example: release 100, end 110, tick 105
     * gives progress 0.5 and through 60, so samples up to 60 are written; the small epsilon keeps
     * an exact multiple from flooring one short. Sample 55 sits at tick 104.58, so with the
     * previous frame at 104 its alpha is 0.58. Samples are never rewritten and progress never
     * decreases.
     */
    private static void capture(Emitter emitter, V current, double tick) {
        double progress = Math.clamp((tick - emitter.releaseTick)
                / (emitter.endTick - emitter.releaseTick), 0, 1);
        int through = (int) Math.floor(progress * 120.0 + 1.0e-8);
        while (emitter.captured <= through) {
            int i = emitter.captured++;
            double sampleTick = emitter.releaseTick + (emitter.endTick - emitter.releaseTick)
                    * i / 120.0;
            // Place the line at the eye position interpolated between the previous and current frame.
            double alpha = tick <= emitter.time ? 1.0 : Math.clamp(
                    (sampleTick - emitter.time) / (tick - emitter.time), 0, 1);
            emitter.history[i] = new MimicryFanSweep.Blade(
                    MimicryFanSweep.lerp(emitter.position, current, alpha), emitter.axes[i]);
        }
        emitter.progress = Math.max(emitter.progress, progress);
    }

    /**
     * World eye position from the interpolated render coordinates plus the entity's eye height.
     */
    private static V eye(RedMistBossRenderer.State state) {
        return new V(state.x, state.y + state.fanEyeHeight, state.z);
    }
}
