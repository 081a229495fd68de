/*
 * Drives a player's Crimson Scar attacks on the server. advance moves a session's clock toward a
 * target time and breaks each step at the attack's release moment and at each scheduled hit. At
 * release, lock fixes the facing, direction and planned travel. move then slides the player along
 * that direction on a progress curve and records the path, and strike deals damage at each hit
 * time. All state lives in the shared Session, so the private steps rely on advance to call them
 * in order.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.RedWolfMotion;
import dev.carmen.combat.GunResolver;
import dev.carmen.core.ability.CrimsonScarTransformation.Session;
import dev.carmen.core.boss.RedWolfAiming;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.combat.FiniteAttackChannel;
import dev.carmen.core.combat.MookWaveGeometry;
import dev.carmen.core.model.CrimsonScarFacing;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CrimsonScarCombat {
    static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
        Identifier.parse("carmen:crimson_scar"));

    /**
     * Sets the session's yaw and pitch. A scythe attack with a target faces it horizontally with
     * pitch 0 and keeps its locked yaw while lunging. Other attacks, and scythes without a target,
     * take gun aim from CrimsonScarFacing at the current time. A target one block toward -X gives
     * atan2(1, 0) = 90 degrees.
     */
    static void face(ServerPlayer p, Session s) {
        if (s.attack == RedWolfCombatRules.Attack.SCYTHE || s.attack == RedWolfCombatRules.Attack.DOUBLE_SCYTHE) {
            var t = CrimsonScarTransformation.target(p, s);
            if (t != null) {
                if (!s.locked) {
                    var d = t.position().subtract(p.position());
                    s.yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                }
                s.pitch = 0F;
                return;
            }
        }
        var a = CrimsonScarFacing.gunAim(s.attack, s.seconds, p.getYRot(), p.getXRot(), p.getEyeHeight(),
            h -> RedWolfMotion.gun(s.attack, h));
        s.yaw = a.yaw();
        s.pitch = a.pitch();
    }

    /**
     * Moves the session from s.seconds to end in sub-steps that never pass the release time or the
     * next pending hit, so locking and strikes happen at their exact times. The 1e-9 tolerance
     * counts times within rounding as reached. For example, seconds 0.5, release 0.6, first hit
     * 0.7 and end 1.0 give steps to 0.6 (lock), 0.7 (strike) and 1.0.
     */
    static void advance(ServerPlayer p, Session s, double end) {
        face(p, s);
        while (s.seconds < end - 1e-10 && CrimsonScarTransformation.active(p)) {
            RedWolfCombatRules.Attack a = s.attack;
            double next = end;
            // The second lunge of a double scythe uses a fixed release of 0.88 seconds instead of
            // the attack's own.
            double release = s.lungeStage == 1 ? 0.88D : a.release;
            if (!s.locked && release > s.seconds + 1e-9) next = Math.min(next, release);
            if (s.hit < a.hitCount() && a.hit(s.hit) > s.seconds + 1e-9) next = Math.min(next, a.hit(s.hit));
            // Locking before the move covers a release time already passed on entry, so this step
            // moves in the locked direction.
            if (!s.locked && s.seconds + 1e-9 >= release) lock(p, s);
            move(p, s, next);
            s.seconds = next;
            face(p, s);
            if (!s.locked && s.seconds + 1e-9 >= release) lock(p, s);
            while (s.hit < a.hitCount() && s.seconds + 1e-9 >= a.hit(s.hit)) {
                strike(p, s, s.hit++);
                // The double scythe lunges a second time after its first hit.
                if (a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE && s.hit == 1) {
                    s.lungeStage = 1;
                    s.locked = false;
                    s.path.clear();
                    s.path.add(p.position());
                }
            }
            if (a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE && s.hit == 1 && s.lungeStage == 0) {
                s.lungeStage = 1;
                s.locked = false;
                s.path.clear();
                s.path.add(p.position());
            }
        }
    }

    /**
     * Freezes the attack's motion and resets travel and path to the current position. For scythes
     * it also re-aims at the target and plans the lunge from RedWolfCombatRules.distance. With no
     * target, planned stays 0 and move does nothing.
     */
    private static void lock(ServerPlayer p, Session s) {
        s.locked = true;
        s.moved = 0;
        s.planned = 0;
        s.path.clear();
        s.path.add(p.position());
        LivingEntity t = CrimsonScarTransformation.target(p, s);
        if (s.attack == RedWolfCombatRules.Attack.SCYTHE || s.attack == RedWolfCombatRules.Attack.DOUBLE_SCYTHE) {
            if (t != null) {
                var d = t.position().subtract(p.position());
                s.yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                s.planned = RedWolfCombatRules.distance(d.horizontalDistance(), s.attack.stop, s.attack.lunge);
            }
            s.pitch = 0F;
        }
        // Unit horizontal vector for the yaw: yaw 90 gives (-1, 0, 0), which matches the facing
        // computed above.
        s.direction = new Vec3(-Math.sin(Math.toRadians(s.yaw)), 0, Math.cos(Math.toRadians(s.yaw)));
        // The triple attack ignores the session yaw and hops 4 blocks away from the player's view:
        // a view yaw of 0 gives the direction (0, 0, -1).
        if (s.attack == RedWolfCombatRules.Attack.TRIPLE) {
            double view = Math.toRadians(p.getYRot());
            s.direction = new Vec3(Math.sin(view), 0, -Math.cos(view));
            s.planned = 4;
        }
    }

    /**
     * Moves the player to the point the progress curve gives for this time; delta is the distance
     * still owed, so planned 4, progress 0.5 and moved 1.2 give a move of 0.8 blocks. If the
     * destination chunk is not loaded the move is skipped, but moved still advances, so that
     * distance is never retried.
     */
    private static void move(ServerPlayer p, Session s, double time) {
        if (!s.locked || s.planned <= 0) return;
        double f = s.attack == RedWolfCombatRules.Attack.TRIPLE
            ? RedWolfCombatRules.backhopProgress(time)
            : RedWolfCombatRules.progress(time, s.lungeStage == 1 ? 0.88D : s.attack.release,
                s.lungeStage == 1 ? 1.04D : s.attack.moveEnd);
        double distance = s.planned * f;
        Vec3 before = p.position();
        Vec3 delta = s.direction.scale(distance - s.moved);
        if (p.level().hasChunkAt(BlockPos.containing(before.add(delta)))) p.move(MoverType.SELF, delta);
        s.moved = distance;
        if (before.distanceToSqr(p.position()) > 1.0E-12) {
            // The path stores each segment's start and end without repeating a shared point, and
            // volume sweeps the hit shape along it.
            if (s.path.isEmpty() || !s.path.getLast().equals(before)) s.path.add(before);
            s.path.add(p.position());
            // Syncs the client to the server position while keeping its rotation and velocity
            // relative.
            p.connection.teleport(new PositionMoveRotation(p.position(), Vec3.ZERO, 0F, 0F),
                Set.of(Relative.Y_ROT, Relative.X_ROT, Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z));
            p.connection.resetPosition();
        }
    }

    private static void strike(ServerPlayer p, Session s, int hit) {
        var a = s.attack;
        p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
            (a == RedWolfCombatRules.Attack.SCYTHE || a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE ? ModSounds.RED_WOLF_SCYTHE : ModSounds.RED_WOLF_GUN).value(),
            SoundSource.PLAYERS, 1F, 1F);
        // Only ray attacks set origin and end: the ray runs from the rotated gun muzzle out to the
        // attack's reach and is cut short at the first block collider.
        Vec3 origin = null;
        Vec3 end = null;
        if (a.shape == RedWolfCombatRules.Shape.RAY) {
            var local = RedWolfAiming.transform(RedWolfMotion.gun(a, hit), Math.toRadians(s.yaw), Math.toRadians(s.pitch));
            origin = p.position().add(local.muzzle().x, local.muzzle().y, local.muzzle().z);
            end = origin.add(new Vec3(local.axis().x, local.axis().y, local.axis().z).scale(a.reach));
            BlockHitResult block = GunResolver.loadedBlocks(p.level()).clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        }
        DamageSource source = new DamageSource(p.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DAMAGE), p);
        // The box covers reach plus lunge plus one block, so every entity the shape could touch is
        // a candidate before the exact test.
        AABB box = p.getBoundingBox().inflate(a.reach + a.lunge + 1, a.height + 1, a.reach + a.lunge + 1);
        for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class, box,
            t -> t != p && t.isAlive() && !t.isSpectator() && !(t instanceof ArmorStand) && !p.isAlliedTo(t)
                && (!(t instanceof Player other) || p.canHarmPlayer(other)))) {
            if (!BossChallengeManager.allowsInteraction(p, target)) continue;
            var bb = target.getBoundingBox();
            boolean struck = origin != null
                ? FiniteAttackChannel.hits(origin.x, origin.y, origin.z, end.x, end.y, end.z, a.width,
                    bb.minX, bb.minY, bb.minZ, bb.maxX, bb.maxY, bb.maxZ)
                : volume(p, s, target);
            if (struck) {
                // Immunity is cleared so that each hit of one attack lands. Afterwards it is
                // restored to the larger of the old value and the value the hit set, even if the
                // damage call throws.
                int immunity = target.invulnerableTime;
                target.invulnerableTime = 0;
                try {
                    if (target instanceof EnderDragon dragon) dragon.hurt(p.level(), dragon.head, source, a.damage(false));
                    else target.hurtServer(p.level(), source, a.damage(false));
                } finally {
                    target.invulnerableTime = Math.max(immunity, target.invulnerableTime);
                }
            }
        }
    }

    /**
     * Contact test for shapes other than rays. WIDE checks a full circle of reach around the
     * player within its height. Other shapes sweep a wedge of reach and width degrees, centred on
     * the yaw, along each path segment, or at the current position when no lunge was planned.
     */
    private static boolean volume(ServerPlayer p, Session s, LivingEntity target) {
        var a = s.attack;
        var bb = target.getBoundingBox();
        if (a == RedWolfCombatRules.Attack.WIDE)
            return bb.maxY > p.getY() && bb.minY < p.getY() + a.height
                && RedWolfCombatRules.sector(s.yaw, a.reach, 360D, bb.minX - p.getX(), bb.minZ - p.getZ(),
                    bb.maxX - p.getX(), bb.maxZ - p.getZ());
        List<Vec3> path = s.planned > 0 ? s.path : List.of(p.position());
        for (int i = 0; i < path.size(); i++) {
            var from = path.get(i);
            var to = path.get(Math.min(i + 1, path.size() - 1));
            var points = new ArrayList<MookWaveGeometry.Point>();
            // The target's box corners are taken relative to both ends of the segment, and their
            // hull stands for the box as seen from an origin moving along it. The last point is
            // paired with itself.
            for (Vec3 anchor : List.of(from, to))
                for (double x : new double[]{bb.minX, bb.maxX})
                    for (double z : new double[]{bb.minZ, bb.maxZ}) points.add(new MookWaveGeometry.Point(x - anchor.x, z - anchor.z));
            if (bb.maxY > Math.min(from.y, to.y) && bb.minY < Math.max(from.y, to.y) + a.height
                && MookWaveGeometry.contact(RedWolfMotion.hull(points), -Math.sin(Math.toRadians(s.yaw)),
                    Math.cos(Math.toRadians(s.yaw)), 0, a.reach, -Math.toRadians(a.width / 2.0), Math.toRadians(a.width / 2.0)).isPresent())
                return true;
        }
        return false;
    }

    private CrimsonScarCombat() {
    }
}
