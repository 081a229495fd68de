/*
 * Keeps one smoke emitter per player who holds the Yang sword in the main hand while alive,
 * visible, not spectating and above three prescript stacks. At render time submit creates or
 * replaces the emitter, periodically spawns world-space particle pairs along the sword's trail
 * anchors, shifts them to camera-relative positions, samples quads through YangHandSmoke and hands
 * them to YangSmokeRenderer. The client tick prunes emitters whose player went inactive, was not
 * submitted within two ticks or changed view or hand, and drops expired particles. A level change
 * clears everything. extract puts the player UUID into the render state so thirdPerson can reach
 * the emitter.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.model.YangHandSmoke;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client-side smoke emitters for players holding the Yang sword.
 */
public final class YangSwordSmoke {
    /**
     * Particles are spawned in three segments between root and tip, two per segment, so six per
     * emission.
     */
    private static final int EMISSION_GROUPS = 3;
    /**
     * Emission is skipped above 30 stored particles, so a list never grows past 36.
     */
    private static final int MAX_PARTICLES = 36;
    private static final ContextKey<UUID> PLAYER = new ContextKey<>(
            Identifier.parse("carmen:yang_smoke_player"));
    /**
     * Keyed by player UUID; submit admits at most 32 entries.
     */
    private static final Map<UUID, Emitter> EMITTERS = new HashMap<>();
    /**
     * Level the emitters belong to; the tick compares it with the current level.
     */
    private static ClientLevel level;

    private static class Emitter {
        /**
         * Game tick of the last emission; the minimum value ensures the first eligible tick emits.
         */
        long emitted = Long.MIN_VALUE;
        /**
         * Game tick of the most recent submit, used by the tick to detect stale emitters.
         */
        long seen;
        /**
         * View and hand this emitter was built for; a mismatch discards it.
         */
        boolean first;
        boolean left;
        /** {@code {start, duration, position.xyz, velocity.xyz, size.xy, tint.xy, brightness, texture, phase, turnRate, slip}} */
        final List<double[]> particles = new ArrayList<>();
    }

    /** Drops all emitters. */
    public static void clear() {
        EMITTERS.clear();
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(YangSwordSmoke::tick);
    }

    public static void extract(LivingEntity player, AvatarRenderState state) {
        // Written every extract so thirdPerson can look the player up by UUID.
        state.setRenderData(PLAYER, player.getUUID());
    }

    private static boolean active(LivingEntity player) {
        return player != null && player.isAlive() && !player.isSpectator() && !player.isInvisible()
                && player.getMainHandItem().is(ModItems.YANG_SWORD.get())
                && IndexPrescripts.stacks(player) > 3;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Switching level, including to none, drops every emitter, since their UUIDs and world
        // positions belong to the old level.
        if (level != minecraft.level) {
            EMITTERS.clear();
            level = minecraft.level;
        }
        // While paused, nothing is pruned and no particle expires.
        if (level == null || minecraft.isPaused()) return;
        EMITTERS.entrySet().removeIf(entry -> {
            Emitter emitter = entry.getValue();
            Player player = level.getPlayerByUUID(entry.getKey());
            // Stale after more than two ticks without a submit: seen at tick 100, removed at tick
            // 103.
            if (!active(player) || level.getGameTime() - emitter.seen > 2) return true;
            boolean firstPerson = minecraft.getCameraEntity() == player
                    && minecraft.options.getCameraType().isFirstPerson();
            if (firstPerson != emitter.first || emitter.left != (player.getMainArm() == HumanoidArm.LEFT)) {
                // View or hand changed; the next submit creates a fresh emitter.
                return true;
            }
            // Game ticks to seconds at 20 per tick; a particle starting at 5.0 with duration 0.8
            // is removed from 5.8 on.
            double seconds = level.getGameTime() / 20.0;
            emitter.particles.removeIf(particle -> seconds >= particle[0] + particle[1]);
            return false;
        });
    }

    /** Submits smoke at the main hand when the player is not seen in first person. */
    public static void thirdPerson(
            AvatarRenderState state,
            HumanoidArm arm,
            PoseStack pose,
            SubmitNodeCollector collector
    ) {
        // Smoke only comes from the main arm of a visible avatar.
        if (arm != state.mainArm || state.isInvisible) return;
        UUID player = state.getRenderData(PLAYER);
        // The camera player in first person is drawn by the first-person emitter instead.
        Minecraft minecraft = Minecraft.getInstance();
        // A null UUID draws nothing, as does the camera player viewed in first person.
        if (player != null && (minecraft.getCameraEntity() == null
                || !minecraft.getCameraEntity().getUUID().equals(player)
                || !minecraft.options.getCameraType().isFirstPerson())) {
            submit(player, false, arm == HumanoidArm.LEFT, pose, collector);
        }
    }

    public static void submit(
            UUID player,
            boolean first,
            boolean left,
            PoseStack hand,
            SubmitNodeCollector collector
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing until the tick has adopted the current level, and for inactive players.
        if (minecraft.level == null || minecraft.level != level
                || !active(level.getPlayerByUUID(player))) return;
        ActionTrailResources.Data trail = ActionTrailResources.get(
                YangSwordAttackDefinition.ACTION.id(), "sword", false);
        if (trail == null) return;
        // Anchors are chosen by view and hand, from the attack action's sword trail.
        ActionTrailResources.Anchors anchors = first
                ? left ? trail.firstPersonLeft() : trail.firstPersonRight()
                : left ? trail.left() : trail.right();
        Emitter emitter;
        // When 32 emitters exist, new players get no smoke while existing ones continue.
        if (EMITTERS.size() >= 32 && !EMITTERS.containsKey(player)) return;
        emitter = EMITTERS.get(player);
        // A change of view or hand replaces the emitter and drops its particles.
        if (emitter == null || emitter.first != first || emitter.left != left) {
            emitter = new Emitter();
            EMITTERS.put(player, emitter);
        }
        emitter.first = first;
        emitter.left = left;
        emitter.seen = level.getGameTime();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Adds the partial tick for smooth motion: tick 200 at partial 0.5 gives 10.025 seconds.
        double seconds = (emitter.seen + minecraft.getDeltaTracker()
                .getGameTimeDeltaPartialTick(false)) / 20.0;
        // Emission interval in ticks: 16 for minimal particles, 8 for decreased, 4 otherwise;
        // emission happens on ticks divisible by it.
        int interval = switch (minecraft.options.particles().get()) {
            case MINIMAL -> 16;
            case DECREASED -> 8;
            default -> 4;
        };
        // Comparing emitted with seen stops several frames in one tick from emitting twice.
        boolean emitAuthored = !minecraft.isPaused() && emitter.seen % interval == 0
                && emitter.emitted != emitter.seen && emitter.particles.size() <= MAX_PARTICLES - 6;
        if (emitAuthored) {
            emitter.emitted = emitter.seen;
            TrailProfile.Point root = anchors.root();
            TrailProfile.Point tip = anchors.tip();
            RandomSource random = level.getRandom();
            for (int group = 0; group < EMISSION_GROUPS; group++) {
                // Stratified placement: group g lands in [g/3, (g+1)/3), e.g. group 1 with random
                // 0.5 gives 0.5.
                float fraction = (group + random.nextFloat()) / EMISSION_GROUPS;
                Vector3f local = new Vector3f(
                        (float) (root.x() + (tip.x() - root.x()) * fraction),
                        (float) (root.y() + (tip.y() - root.y()) * fraction),
                        (float) (root.z() + (tip.z() - root.z()) * fraction));
                // The hand pose yields camera-relative coordinates, so the world point is camera
                // position plus the result; non-finite points or points 48 blocks or more away are
                // skipped.
                local = hand.last().pose().transformPosition(local);
                if (!local.isFinite() || local.lengthSquared() >= 48.0f * 48.0f) continue;
                Vec3 world = camera.position().add(local.x, local.y, local.z);
                // Horizontal drift within plus or minus 0.035, shared by both particles of a pair.
                double velocityX = (random.nextDouble() - 0.5) * 0.07;
                double velocityZ = (random.nextDouble() - 0.5) * 0.07;
                double base = 0.16 + random.nextDouble() * 0.06;
                // Main puff: 0.8 s life, rise 0.18, square size 0.16 to 0.22, tint 0.7 and 0.76,
                // brightness 0, random texture and phase, turn rate 0.6.
                emitter.particles.add(new double[]{seconds, 0.8, world.x, world.y, world.z,
                        velocityX, 0.18, velocityZ, base, base, 0.7, 0.76, 0.0,
                        random.nextInt(4), random.nextDouble() * Math.PI * 2.0, 0.6, 0.0});
                // Companion streak: 0.6 s life, faster rise 0.22, stretched to 1.3 by 0.22 of the
                // base size, brightness 1, texture 0, no phase or turn.
                emitter.particles.add(new double[]{seconds, 0.6, world.x, world.y, world.z,
                        velocityX, 0.22, velocityZ, base * 1.3, base * 0.22, 0.4, 0.55, 1.0,
                        0.0, 0.0, 0.0, 0.0});
            }
        }
        // Particles are stored in world space; sampling takes camera-relative positions.
        List<double[]> viewSpace = new ArrayList<>(emitter.particles.size());
        for (double[] particle : emitter.particles) {
            // Cloned so the stored world positions stay intact for later frames.
            double[] relative = particle.clone();
            relative[2] -= camera.position().x;
            relative[3] -= camera.position().y;
            relative[4] -= camera.position().z;
            viewSpace.add(relative);
        }
        // Camera right and up vectors let the sampler orient quads toward the viewer.
        Vector3f right = camera.rotation().transform(new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f up = camera.rotation().transform(new Vector3f(0.0f, 1.0f, 0.0f));
        List<YangHandSmoke.Quad> quads = YangHandSmoke.sample(
                new YangHandSmoke.Clip(viewSpace, List.of()), seconds,
                new YangHandSmoke.Vec(right.x, right.y, right.z),
                new YangHandSmoke.Vec(up.x, up.y, up.z));
        // Positions are already camera-relative, so an identity pose is used.
        YangSmokeRenderer.submit(quads, new PoseStack(), collector);
    }

    private YangSwordSmoke() {}
}
