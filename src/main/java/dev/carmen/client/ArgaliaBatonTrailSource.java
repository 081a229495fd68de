/*
 * Turns each frame's extracted render state into weapon-trail draws for the boss's baton. The
 * current model snapshot and the baton's root and tip anchors are cached, and the cached emitters
 * reset when the level or the snapshot changes. For each visible, phase-two, aura-active boss in a
 * conducting animation, the baton is posed twice, in model space and in world space, under a key
 * of entity, action start and animation. Every emitter's trail then advances with that pose, or
 * with null when its key went unseen. Its samples are rescaled to a 0 to 1 birth progress and
 * emitted as a draw.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.client.trail.ArgaliaBatonTrail;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Vector3f;

public final class ArgaliaBatonTrailSource implements WeaponTrailRenderer.Source {
    /**
     * Shared by every draw, with one full 0 to 1 window and three layers, the last using the edge
     * texture.
     */
    private static final TrailProfile PROFILE = new TrailProfile(new TrailProfile.Point(0, 0, 0), new TrailProfile.Point(0, 1, 0), 0.6, 120,
            List.of(new TrailProfile.Window(0, 1)), List.of(new TrailProfile.Layer("carmen:textures/trail/wheels_body.png", 0, 1, 0, .5, 0x155da9),
            new TrailProfile.Layer("carmen:textures/trail/wheels_body.png", 0, 1, .002, .7, 0x62ceff),
            new TrailProfile.Layer("carmen:textures/trail/wheels_edge.png", 0, 1, .004, .8, 0xdbfaff)));
    /**
     * A new action start or animation gives a new key, so each gesture gets its own trail while
     * the old one keeps advancing unposed until it empties.
     */
    private record Key(int entity, long action, String animation) {}
    private record Geometry(int bone, ArgaliaBatonTrail.Anchors anchors) {}
    /**
     * The local section holds only the bone chain; the world section adds the entity's position
     * and yaw.
     */
    private record Pose(TrailHistory.Section local, TrailHistory.Section world) {}
    private static final class Emitter {
        /**
         * The snapshot the emitter was made for; emitters from any other snapshot are dropped
         * during extraction.
         */
        final ArgaliaBatonTrail trail = new ArgaliaBatonTrail(); final ArgaliaModel.Snapshot model;
        Emitter(ArgaliaModel.Snapshot model) { this.model = model; }
    }
    private final Map<Key, Emitter> emitters = new HashMap<>();
    /**
     * Last seen position per entity id, compared each frame to spot jumps.
     */
    private final Map<Integer, TrailProfile.Point> positions = new HashMap<>();
    private ArgaliaModel.Snapshot model; private Geometry geometry;
    /**
     * Held only for identity comparison with the event's level.
     */
    private Object level;
    @Override public void clear() { emitters.clear(); positions.clear(); model = null; geometry = null; level = null; }
    @Override
    public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
        // A new level discards every emitter, position, model and geometry.
        if (level != event.getLevel()) { clear(); level = event.getLevel(); }
        // A snapshot change keeps the level but rebuilds the geometry, which is null when there is
        // no snapshot; extraction then returns an empty list.
        if (model != ArgaliaModel.snapshot(true)) { emitters.clear(); positions.clear(); model = ArgaliaModel.snapshot(true); geometry = model == null ? null : geometry(model); }
        // Seconds from game ticks plus the partial tick, e.g. tick 400 with partial 0.5 gives
        // 20.025.
        if (geometry == null) return List.of(); double now = ((double) event.getLevel().getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20f;
        Map<Key, Pose> active = new HashMap<>();
        for (EntityRenderState entity : event.getRenderState().entityRenderStates) {
            if (!(entity instanceof ArgaliaBossRenderer.State state) || state.isInvisible || !state.phaseTwo || state.model != model || !state.auraActive) continue;
            TrailProfile.Point position = new TrailProfile.Point(state.x, state.y, state.z);
            // Positions update before the animation check, so a boss that stops conducting still
            // has its jump detection kept current.
            TrailProfile.Point previous = positions.put(state.entityId, position);
            // A jump of more than four blocks drops the entity's existing trails
            if (previous != null && previous.distanceSquared(position) > 16) emitters.keySet().removeIf(key -> key.entity == state.entityId);
            if (!conducting(state.animation)) continue;
            // Model-space pose, without the entity's placement.
            PoseStack local = new PoseStack(); applyGestureBone(state, geometry.bone, local);
            // World pose: move to the entity, turn by the negated yaw about Y, then walk the bone
            // chain.
            PoseStack world = new PoseStack(); world.translate(state.x, state.y, state.z); world.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-state.yaw));
            ArgaliaModel.applyBone(model.data().bones(), state.transforms, geometry.bone, world);
            Key key = new Key(state.entityId, state.actionStartedAt, state.animation); emitters.computeIfAbsent(key, ignored -> new Emitter(model));
            active.put(key, new Pose(section(local), section(world)));
        }
        List<WeaponTrailRenderer.Draw> result = new ArrayList<>(); Iterator<Map.Entry<Key, Emitter>> iterator = emitters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Emitter> entry = iterator.next(); var entity = event.getLevel().getEntity(entry.getKey().entity);
            if (!(entity instanceof ArgaliaBossEntity boss) || !boss.isAlive() || !boss.auraActive() || entry.getValue().model != model) { positions.remove(entry.getKey().entity); iterator.remove(); continue; }
            // Keys unseen this frame get null sections.
            Pose pose = active.get(entry.getKey()); ArgaliaBatonTrail trail = entry.getValue().trail; trail.advance(now, pose == null ? null : pose.local, pose == null ? null : pose.world);
            // An emitter goes only once it is both unposed and out of samples.
            List<TrailHistory.Sample> samples = trail.snapshot(); if (samples.isEmpty() && pose == null) { iterator.remove(); continue; }
            // A single sample cannot form a strip, so fewer than two draw nothing.
            if (samples.size() > 1) {
                double start = samples.getFirst().birth(), span = samples.getLast().birth() - start;
                // Progress is birth relative to the first sample over the span, e.g. births 10.0,
                // 10.1 and 10.2 map to 0, 0.5 and 1; a zero span maps all to 0.
                List<TrailHistory.Sample> mapped = samples.stream().map(sample -> new TrailHistory.Sample(sample.birth(), sample.root(), sample.tip(), sample.strip(), span <= 0 ? 0 : (sample.birth() - start) / span, sample.window(), sample.orientation())).toList();
                result.add(new WeaponTrailRenderer.Draw(mapped, PROFILE, now, .6));
            }
        }
        // Forgets positions of bosses that are gone, dead or without aura, so a returning entity
        // is not read as a jump.
        positions.keySet().removeIf(id -> { var entity = event.getLevel().getEntity(id); return !(entity instanceof ArgaliaBossEntity boss) || !boss.isAlive() || !boss.auraActive(); });
        return List.copyOf(result);
    }
    private static boolean conducting(String animation) { return switch (animation) { case "conduct_sweep", "conduct_reverse", "conduct_cleave", "conduct_hook", "conduct_waves", "conduct_eruption", "eruption_recovery" -> true; default -> false; }; }
    /**
     * Recurses to apply ancestors first; a bone whose parent is below zero stops the recursion and
     * its own transform is never applied. Each other bone moves to its pivot plus translation,
     * rotates, then moves back.
     */
    private static void applyGestureBone(ArgaliaBossRenderer.State state, int target, PoseStack pose) { List<dev.carmen.core.model.ArgaliaPose.Bone> bones = state.model.data().bones(); dev.carmen.core.model.ArgaliaPose.Bone bone = bones.get(target); if (bone.parent() < 0) return; applyGestureBone(state, bone.parent(), pose); dev.carmen.core.model.ArgaliaPose.Transform transform = state.transforms.get(target); org.joml.Vector3f pivot = bone.pivot(); pose.translate(pivot.x + transform.translation().x, pivot.y + transform.translation().y, pivot.z + transform.translation().z); pose.mulPose(transform.rotation()); pose.translate(-pivot.x, -pivot.y, -pivot.z); }
    private TrailHistory.Section section(PoseStack pose) { return new TrailHistory.Section(point(geometry.anchors.root(), pose), point(geometry.anchors.tip(), pose), 0, 0); }
    /**
     * mulPosition includes the matrix translation, so anchors land at posed positions.
     */
    private static TrailProfile.Point point(TrailProfile.Point source, PoseStack pose) { org.joml.Vector3f value = new org.joml.Vector3f((float) source.x(), (float) source.y(), (float) source.z()).mulPosition(pose.last().pose()); return new TrailProfile.Point(value.x, value.y, value.z); }
    /**
     * Uses the first bone named baton and returns null if there is none.
     */
    private static Geometry geometry(ArgaliaModel.Snapshot model) {
        for (int index = 0; index < model.data().bones().size(); index++) if (model.data().bones().get(index).name().equals("baton")) {
            // Mesh vertices are packed eight floats each, the first three being the position
            java.util.LinkedHashSet<TrailProfile.Point> vertices = new java.util.LinkedHashSet<>(); for (ArgaliaModel.Mesh mesh : model.data().meshes()) if (mesh.bone() == index) { float[] packed = mesh.vertices(); for (int i = 0; i < packed.length; i += 8) vertices.add(new TrailProfile.Point(packed[i], packed[i + 1], packed[i + 2])); }
            // Vertices keep insertion order and repeated positions collapse; the pivot is passed
            // along with them for choosing anchors.
            Vector3f pivot = model.data().bones().get(index).pivot(); return new Geometry(index, ArgaliaBatonTrail.anchors(List.copyOf(vertices), new TrailProfile.Point(pivot.x, pivot.y, pivot.z)));
        } return null;
    }
}
