/*
 * Drives a server-side forward charge for a player. start records the player's tick and facing as
 * a Pose attachment and adds a Charge entry. tick, called once per game tick, then moves the
 * player along the fixed facing direction by teleport and damages entities swept by each step. The
 * public active check reads only the attachment, while the identity-keyed map holds the per-charge
 * runtime state, and stop clears both. While a pose is active, registered listeners cancel item
 * use, block and entity interaction and attacks, and a thread-local marks the entity being struck
 * so its knockback can be scaled.
 */
package dev.carmen.core.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.NihilMotion;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.HappinessPathTravel;
import dev.carmen.combat.ShotGeometry;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModSounds;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Server-side Happiness charge root motion. */
public final class HappinessPath {
    /**
     * Persisted snapshot of a charge; a startTick of -1 means no charge, which is what EMPTY holds
     * and what active tests against.
     */
    public record Pose(long startTick, float yaw, float pitch) {
        public static final Pose EMPTY = new Pose(-1L, 0F, 0F);
        public static final Codec<Pose> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("start").forGetter(Pose::startTick),
                Codec.FLOAT.fieldOf("yaw").forGetter(Pose::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(Pose::pitch)
        ).apply(i, Pose::new));
        /**
         * Rejects non-finite angles and pitches outside -90 to 90, so decoded data obeys the same
         * limits that start checks.
         */
        public Pose {
            if (startTick < -1 || !Float.isFinite(yaw) || !Float.isFinite(pitch) || pitch < -90F || pitch > 90F)
                throw new IllegalArgumentException("Invalid Happiness pose");
        }
    }

    public static final String CLIP = "greed_charged_punch";
    public static final float DAMAGE = 40F;
    public static final float KNOCKBACK_MULTIPLIER = 3F;
    public static final double DISTANCE = 24.0;
    /**
     * Keyed by object identity, so each ServerPlayer instance maps to its own Charge; an entry
     * exists only between start and stop.
     */
    private static final Map<ServerPlayer, Charge> ACTIVE = new IdentityHashMap<>();
    /**
     * Target currently being damaged by strike on this thread, read by the knockback listener to
     * scale only that hit.
     */
    private static final ThreadLocal<LivingEntity> CONTACT = new ThreadLocal<>();

    private static final class Charge {
        final ServerLevel level;
        final Pose pose;
        final Vec3 direction;
        /**
         * UUIDs already struck, so each entity takes damage at most once per charge even when
         * later steps sweep over it again.
         */
        final Set<UUID> hit = new HashSet<>();
        Vec3 position;
        /**
         * Highest root progress applied so far; tick moves the player only by the increase over
         * this value.
         */
        double progress;
        /**
         * True only while the teleport call runs, which makes frozenPosition return null during
         * it.
         */
        boolean moving;
        /**
         * Once set, no further steps are taken for the rest of this charge.
         */
        boolean obstructed;
        /**
         * Whether the impact sound has already played.
         */
        boolean released;
        Charge(ServerPlayer player, Pose pose) {
            this.level = player.level();
            this.pose = pose;
            this.position = player.position();
            // The direction is fixed from the starting pose, so turning during the charge does not
            // steer it.
            this.direction = Vec3.directionFromRotation(pose.pitch(), pose.yaw()).normalize();
        }
    }

    public static void register(IEventBus bus) {
        bus.addListener((LivingKnockBackEvent event) -> {
            if (CONTACT.get() == event.getEntity()) event.setStrength(event.getStrength() * KNOCKBACK_MULTIPLIER);
        });
        // Each of these HIGHEST-priority listeners cancels the interaction while the pose
        // attachment is active.
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.RightClickItem event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.LeftClickBlock event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteractSpecific event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.RightClickBlock event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteract event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (AttackEntityEvent event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        // Leaving the dimension ends the charge; tick would also stop it on its level check.
        bus.addListener((EntityTravelToDimensionEvent event) -> { if (event.getEntity() instanceof ServerPlayer player) stop(player); });
        // Map entries hold player objects, so they are dropped when the server stops.
        bus.addListener((ServerStoppedEvent ignored) -> ACTIVE.clear());
    }

    public static boolean active(Player player) { return player.getData(ModAttachments.HAPPINESS_POSE).startTick() >= 0; }
    /**
     * Position held between steps; null when there is no charge or while tick is teleporting.
     */
    public static Vec3 frozenPosition(ServerPlayer player) { Charge charge = ACTIVE.get(player); return charge == null || charge.moving ? null : charge.position; }

    public static boolean start(ServerPlayer player) {
        // Refuses a second charge, riding players and rotations that a Pose would reject.
        if (active(player) || player.isPassenger() || !Float.isFinite(player.getYRot()) || !Float.isFinite(player.getXRot()) || Math.abs(player.getXRot()) > 90F) return false;
        Pose pose = new Pose(player.level().getGameTime(), player.getYRot(), player.getXRot());
        // Any running action and item use end before the charge takes over the player.
        ActionController.cancel(player);
        player.stopUsingItem();
        ACTIVE.put(player, new Charge(player, pose));
        player.setData(ModAttachments.HAPPINESS_POSE, pose);
        player.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    public static void tick(ServerPlayer player, long tick) {
        Charge charge = ACTIVE.get(player);
        if (charge == null) return;
        // Converts game ticks to seconds at 0.05 each; for example, a start at tick 1000 and a
        // call at tick 1010 give 0.5.
        double elapsed = (tick - charge.pose.startTick()) * 0.05;
        double window = NihilMotion.duration(CLIP);
        // Any of these states ends the charge at once; the extra 0.05 lets one tick past the
        // window still run its final step.
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected() || player.level() != charge.level
                || player.isPassenger() || BookEgoTransformation.active(player) || ZelkovaStatusEffects.isStunned(player)
                || BossExitMovement.challengeFrozen(player) || elapsed < 0 || elapsed > window + 0.05) {
            stop(player); return;
        }
        NihilMotion.Window impact = NihilMotion.movement(CLIP, NihilCombatRules.Attack.CHARGED_PUNCH, 0);
        // The sound plays once, on the first tick at or after the impact window's start.
        if (!charge.released && elapsed >= impact.start()) {
            charge.released = true;
            player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), ModSounds.NIHIL_GREED_STRONG.value(), SoundSource.PLAYERS, 1F, 1F);
        }
        double progress = NihilMotion.rootProgress(CLIP, impact, elapsed);
        // Only the gain in progress is applied, scaled to the 24-block distance: progress rising
        // from 0.25 to 0.40 moves 24 × 0.15 = 3.6 blocks, and a lower value adds nothing.
        double delta = DISTANCE * Math.max(0, progress - charge.progress);
        charge.progress = Math.max(charge.progress, progress);
        if (delta > 0 && !charge.obstructed) {
            Vec3 from = player.position();
            // Box before moving, used by strike as the start of the swept volume.
            AABB berserkBefore = player.getBoundingBox();
            Vec3 desired = BossChallengeManager.boundedNihilPosition(player, from.add(charge.direction.scale(delta)));
            Vec3 reached = HappinessPathTravel.reach(player, desired);
            // Obstructed when travel stopped short of the bounded target or the challenge bounds
            // clipped the requested point, using a 1e-8 squared-distance tolerance.
            charge.obstructed = reached.distanceToSqr(desired) > 1.0E-8 || desired.distanceToSqr(from.add(charge.direction.scale(delta))) > 1.0E-8;
            charge.moving = true;
            try {
                // The teleport is followed by a position reset; finally clears moving even if
                // either call throws.
                player.connection.teleport(reached.x, reached.y, reached.z, player.getYRot(), player.getXRot());
                player.connection.resetPosition();
            } finally { charge.moving = false; }
            charge.position = player.position();
            // The actual displacement, not the requested one, defines the swept path for damage.
            strike(player, charge, berserkBefore, charge.position.subtract(from));
        }
        // Zeroed every tick so velocity and fall distance don't build up during the root motion.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
        // Ends the charge normally once the clip's duration has passed, after this tick's step has
        // run.
        if (elapsed >= window) stop(player);
    }

    private static void strike(ServerPlayer player, Charge charge, AABB box, Vec3 step) {
        double length = step.length();
        // A zero-length step falls back to the charge direction to avoid dividing by zero.
        Vec3 ray = length < 1.0E-9 ? charge.direction : step.scale(1.0 / length);
        DamageSource source = player.damageSources().playerAttack(player);
        AbnormalityBookAbilities.groupAttack(source, charge);
        // Candidates lie in the pre-move box stretched along the step, excluding the player, dead
        // or unattackable entities, spectators, armor stands, allies and players the attacker
        // cannot harm.
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box.expandTowards(step),
                entity -> entity != player && entity.isAlive() && entity.isAttackable() && !entity.isSpectator()
                        && !(entity instanceof ArmorStand) && !player.isAlliedTo(entity)
                        && (!(entity instanceof Player other) || player.canHarmPlayer(other)))) {
            // A hit can kill the player or stop or replace the charge; the remaining targets are
            // then skipped.
            if (!player.isAlive() || ACTIVE.get(player) != charge) return;
            if (charge.hit.contains(target.getUUID()) || !BossChallengeManager.allowsInteraction(player, target)) continue;
            // Inflating the target by half the player's box and casting from the player's centre
            // tests the moving box as a ray against a box; a hit farther than the step length is
            // out of reach.
            AABB expanded = target.getBoundingBox().inflate(box.getXsize() / 2.0, box.getYsize() / 2.0, box.getZsize() / 2.0);
            if (ShotGeometry.rayDistance(expanded, box.getCenter(), ray) > length + 1.0E-8) continue;
            charge.hit.add(target.getUUID());
            int invulnerability = target.invulnerableTime;
            // Invulnerability is cleared so the hit lands, and CONTACT is set for the knockback
            // listener after saving any outer value for nested hits.
            LivingEntity previous = CONTACT.get(); CONTACT.set(target); target.invulnerableTime = 0;
            try {
                // Dragon damage is routed through its head part.
                if (target instanceof EnderDragon dragon) dragon.hurt(player.level(), dragon.head, source, DAMAGE);
                else target.hurtServer(player.level(), source, DAMAGE);
            } finally {
                // Keeps the larger of the old and new invulnerability times, so this hit never
                // shortens the target's protection.
                target.invulnerableTime = Math.max(invulnerability, target.invulnerableTime);
                if (previous == null) CONTACT.remove(); else CONTACT.set(previous);
            }
        }
    }

    public static void stop(ServerPlayer player) {
        ACTIVE.remove(player);
        // Writes EMPTY only when a pose is set, so an already-empty attachment is not rewritten.
        if (active(player)) player.setData(ModAttachments.HAPPINESS_POSE, Pose.EMPTY);
    }

    private HappinessPath() {}
}
