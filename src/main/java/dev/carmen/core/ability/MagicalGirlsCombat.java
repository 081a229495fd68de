/*
 * Runs the server side of a player's transformation session: the rising and falling float with its
 * area burst, melee and ray attacks timed by animation clips, and a recurring four-sword volley.
 * Each entry point takes the session and the current tick, and converts ticks to seconds with a
 * factor of 0.05 (20 ticks per second). Session fields carry state between ticks: the lock flag
 * and facing, root-motion progress, the struck set, the ray hit mask, the beam entity, and the
 * swords with their flights. Shared helpers step the player through the world, pick attackable
 * targets and apply damage. After each hit the code checks that the transformation is still active
 * and stops at once if it is not.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.boss.NihilCollision;
import dev.carmen.boss.NihilMotion;
import dev.carmen.boss.NihilSounds;
import dev.carmen.boss.RedWolfMotion;
import dev.carmen.combat.Corrosion;
import dev.carmen.combat.GunResolver;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.combat.MookWaveGeometry;
import dev.carmen.core.combat.SweptAttackBox;
import dev.carmen.core.model.MagicalGirlsWillPlayback;
import dev.carmen.network.MagicalGirlsNetwork;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class MagicalGirlsCombat {
    /**
     * Damage type used by source() for melee hits; it is looked up in the registry on every hit,
     * and getOrThrow throws if the key is not registered.
     */
    static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.parse("carmen:magical_girls"));
    /**
     * Clip name used for every sword anchor and launch-time lookup in NihilMotion.
     */
    private static final String SWORDS = "jester_sword_volley";

    static void chargeSound(ServerPlayer player) { sound(player, ModSounds.NIHIL_EFFECT); }

    /**
     * Before 4.35 seconds (87 ticks) the player follows the physical height curve, or holds at the
     * last reached lift once the ascent has been blocked. After that the curve is scaled by lift /
     * HEIGHT, so the descent is proportional to the height actually reached: a lift of half of
     * HEIGHT replays the curve at half size.
     */
    static void floatWill(ServerPlayer player, MagicalGirlsTransformation.Session session, long now) {
        double seconds = (now - session.startedAt) * 0.05;
        double physicalHeight = MagicalGirlsWillPlayback.height(seconds);
        boolean recall = seconds > 4.3500000000000005;
        double drivenHeight = recall
                ? session.lift * physicalHeight / MagicalGirlsWillPlayback.HEIGHT
                : session.ascentBlocked ? session.lift : physicalHeight;
        Vec3 desired = session.willOrigin.add(0, drivenHeight, 0);
        // The moving flag is raised only for the duration of move() and is cleared in finally,
        // even if the move throws.
        session.moving = true; try { move(player, desired.subtract(player.position())); }
        finally { session.moving = false; }
        session.willPosition = player.position();
        // Velocity and fall distance are cleared each tick so vanilla motion adds no drift and no
        // fall damage builds up during the float.
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
        if (!recall) {
            // The lift is recorded only while rising. If the player ends more than 1e-4 blocks
            // short of the target (a squared distance of 1e-8), the ascent is marked blocked and
            // the height is frozen for the rest of the rise.
            session.lift = Math.max(0.0, player.getY() - session.willOrigin.y);
            if (player.position().distanceToSqr(desired) > 1.0E-8) session.ascentBlocked = true;
        }
    }

    /**
     * The burst is centred CENTER_HEIGHT above the feet. It is sent to clients with a fresh id,
     * and the explosion source is registered with the session's attack group before any damage is
     * done.
     */
    static void burst(ServerPlayer player, MagicalGirlsTransformation.Session session, long tick) {
        Vec3 origin = player.position(); Vec3 center = origin.add(0, MagicalGirlsWillPlayback.CENTER_HEIGHT, 0);
        MagicalGirlsNetwork.burst(player, new MagicalGirlsNetwork.Burst(UUID.randomUUID(),
                origin, session.yaw, tick));
        sound(player, ModSounds.NIHIL_FILTER);
        DamageSource source = player.damageSources().explosion(player, player);
        AbnormalityBookAbilities.groupAttack(source, session.attackGroup);
        double radius = MagicalGirlsWillPlayback.RADIUS;
        // The cube query is only a coarse filter. The exact test below measures from the centre to
        // the nearest point of each target's box.
        for (LivingEntity target : targets(player, new AABB(center, center).inflate(radius))) {
            AABB box = target.getBoundingBox();
            // Each axis gap is zero when the centre lies within the box's span on that axis. For
            // example, minX 3, maxX 4 and centre x 0 give max(3, max(0, -4)) = 3.
            double dx = Math.max(box.minX - center.x, Math.max(0, center.x - box.maxX));
            double dy = Math.max(box.minY - center.y, Math.max(0, center.y - box.maxY));
            double dz = Math.max(box.minZ - center.z, Math.max(0, center.z - box.maxZ));
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            damage(player, target, source, MagicalGirlsTransformation.WILL_DAMAGE);
            if (!MagicalGirlsTransformation.active(player)) break;
        }
    }

    /**
     * The session keeps the previous source time so melee() can detect the tick on which a hit
     * time is crossed. Until the attack locks, yaw and pitch track the player's view.
     */
    static void advance(ServerPlayer player, MagicalGirlsTransformation.Session session, long now) {
        NihilCombatRules.Attack attack = session.attack;
        String clip = MagicalGirlsTransformation.clip(attack);
        double previous = session.seconds;
        session.seconds = NihilMotion.playerClock(clip, attack)
                .sourceSeconds((now - session.startedAt) * 0.05);
        if (!session.locked) { session.yaw = player.getYRot(); session.pitch = player.getXRot(); }
        if (attack.melee()) melee(player, session, clip, previous);
        else ray(player, session, clip, now);
    }

    /**
     * The locked direction is horizontal only (pitch 0), so any root motion along it never changes
     * height.
     */
    private static void lock(ServerPlayer player, MagicalGirlsTransformation.Session session) {
        session.locked = true; session.yaw = player.getYRot(); session.pitch = player.getXRot();
        session.direction = Vec3.directionFromRotation(0, session.yaw);
    }

    private static void melee(ServerPlayer player, MagicalGirlsTransformation.Session session, String clip,
                              double previous) {
        // The lock and the swing sound happen once, on the first tick at or after the movement
        // window starts; the locked flag keeps them from repeating.
        NihilMotion.Window window = NihilMotion.movement(clip, session.attack, 0);
        if (!session.locked && session.seconds >= window.start()) {
            lock(player, session);
            sound(player, NihilSounds.melee(session.attack, 0));
        }
        Vec3 before = player.position();
        if (session.attack == NihilCombatRules.Attack.CHARGED_PUNCH) {
            // For the charged punch, path holds only this tick's start point and, on contact, its
            // end point. The move covers only the growth in root progress since the last tick,
            // times CHARGED_PUNCH_DISTANCE.
            session.path.clear();
            if (session.locked) {
                session.path.add(before);
                double next = NihilMotion.rootProgress(clip, window, session.seconds);
                move(player, session.direction.scale(NihilCombatRules.CHARGED_PUNCH_DISTANCE * (next - session.progress)));
                session.progress = next;
            }
        }
        // The charged punch can make contact on every tick inside its window, while other attacks
        // make contact only on the tick where the source time first reaches the clip's hit time.
        boolean contact = session.attack == NihilCombatRules.Attack.CHARGED_PUNCH
                ? session.seconds >= window.start() && previous <= window.end()
                : previous < NihilMotion.hit(clip, 0)
                        && session.seconds >= NihilMotion.hit(clip, 0);
        if (!contact) return;
        DamageSource source = source(player);
        AbnormalityBookAbilities.groupAttack(source, session.attackGroup);
        Vec3 after = player.position();
        if (session.attack == NihilCombatRules.Attack.CHARGED_PUNCH) session.path.add(after);
        List<Vec3> swept = session.attack == NihilCombatRules.Attack.CHARGED_PUNCH
                ? session.path : List.of(after);
        // The bounding box spans every swept point and is inflated by 5 blocks as a broad phase
        // before the precise shape test.
        AABB box = new AABB(after, after);
        for (Vec3 point : swept) box = box.minmax(new AABB(point, point));
        for (LivingEntity target : targets(player, box.inflate(5))) {
            boolean hit = false;
            // Consecutive points are paired, and the last point is paired with itself, so a
            // single-point sweep tests a zero-length segment.
            for (int index = 0; index < swept.size(); index++)
                hit |= volume(session.attack, session.yaw, swept.get(index),
                        swept.get(Math.min(index + 1, swept.size() - 1)), target.getBoundingBox());
            // struck.add returns false for a target already hit, so each target takes damage at
            // most once per attack.
            if (!hit || !session.struck.add(target.getUUID())) continue;
            // Corrosion is applied only when a hammer hit actually lowered health plus absorption.
            if (damage(player, target, source, session.attack.damage(0, true))
                    && (session.attack == NihilCombatRules.Attack.HAMMER_VERTICAL
                    || session.attack == NihilCombatRules.Attack.HAMMER_HORIZONTAL))
                Corrosion.apply(target);
            if (!MagicalGirlsTransformation.active(player)) return;
        }
    }

    /**
     * Box shapes are tested as a box swept from one point to the other. For sectors, the four XZ
     * corners of the target, taken relative to both endpoints, form a hull that is checked against
     * a wedge facing yaw: (-sin, cos) is the yaw's forward vector, and the wedge opens half its
     * degrees to each side. The vertical check needs overlap between the lower endpoint and the
     * higher endpoint plus the sector's height.
     */
    private static boolean volume(NihilCombatRules.Attack attack, float yaw, Vec3 from, Vec3 to,
                                  AABB target) {
        if (attack.shape() instanceof NihilCombatRules.Box box)
            return SweptAttackBox.hits(yaw, box.length(), box.width(), box.height(), from.x, from.y, from.z,
                    to.x, to.y, to.z, target.minX, target.minY, target.minZ, target.maxX, target.maxY, target.maxZ);
        NihilCombatRules.Sector sector = (NihilCombatRules.Sector) attack.shape();
        ArrayList<MookWaveGeometry.Point> points = new ArrayList<>();
        for (Vec3 point : List.of(from, to)) for (double x : new double[] {target.minX, target.maxX})
            for (double z : new double[] {target.minZ, target.maxZ})
                points.add(new MookWaveGeometry.Point(x - point.x, z - point.z));
        return target.maxY > Math.min(from.y, to.y) && target.minY < Math.max(from.y, to.y) + sector.height()
                && MookWaveGeometry.contact(RedWolfMotion.hull(points), -Math.sin(Math.toRadians(yaw)),
                Math.cos(Math.toRadians(yaw)), 0, sector.radius(), -Math.toRadians(sector.degrees() / 2.0),
                Math.toRadians(sector.degrees() / 2.0)).isPresent();
    }

    private static void ray(ServerPlayer player, MagicalGirlsTransformation.Session session, String clip,
                            long now) {
        // MAGIC_MARK_2 moves the player backwards along the locked yaw by BACKDRIFT_DISTANCE,
        // scaled by the growth in root progress, in the same way the charged punch moves forward.
        if (session.attack == NihilCombatRules.Attack.MAGIC_MARK_2) {
            NihilMotion.Window window = NihilMotion.movement(clip, session.attack, 0);
            if (!session.locked && session.seconds >= window.start()) lock(player, session);
            if (session.locked) {
                double next = NihilMotion.rootProgress(clip, window, session.seconds);
                move(player, Vec3.directionFromRotation(0, session.yaw).scale(-NihilCombatRules.BACKDRIFT_DISTANCE * (next - session.progress)));
                session.progress = next;
            }
        }
        // Nothing fires before the clip's ray start. The direction is then rebuilt with pitch,
        // unlike the flat lock direction.
        double fire = NihilMotion.rayStart(clip);
        if (session.seconds < fire) return;
        if (!session.locked) lock(player, session);
        session.direction = Vec3.directionFromRotation(session.pitch, session.yaw);
        Vec3 origin = NihilMotion.rayOrigin(clip, session.attack, session.seconds, player.position(),
                session.yaw, session.direction);
        // The beam is spawned only while no beam exists and the first hit bit is unset, so once
        // the first hit has landed a discarded beam is not respawned.
        if (session.beam == null && (session.hitMask & 1) == 0) {
            session.beam = auxiliary(player, session, NihilAuxiliaryEntity.Kind.BEAM, 0, now, origin);
            if (session.beam != null) {
                session.beam.beam(36.0,
                        NihilMotion.rayVisible(clip), NihilMotion.rayLifetime(clip));
                session.beam.launch(origin, session.direction, now);
            }
            sound(player, session.attack == NihilCombatRules.Attack.MAGIC_MARK_1
                    ? ModSounds.NIHIL_MAGICAL_CAST : ModSounds.NIHIL_MAGICAL_GUN);
        }
        if (session.beam != null) {
            session.beam.setPos(origin);
            // The beam follows the ray origin every tick and is discarded once the clip's ray
            // lifetime has passed since its action start tick.
            if ((now - session.beam.actionStartTick()) * 0.05
                    >= NihilMotion.rayLifetime(clip)) {
                session.beam.discard(); session.beam = null;
            }
        }
        for (int index = 0; index < session.attack.hitCount(); index++) {
            NihilCombatRules.RayDamageNode node = NihilCombatRules.rayDamageNode(session.attack, index, true);
            // Each hit node fires at ceil((fire + offset) * 20) ticks after the session start, or
            // one tick earlier for nodes before the boundary. For example, 0.5 + 0.12 = 0.62 s
            // gives 12.4, which rounds up to 13 ticks, or 12 before the boundary.
            long at = node.beforeBoundary()
                    ? (long) Math.ceil((fire + node.secondsAfterEmission()) * 20) - 1
                    : (long) Math.ceil((fire + node.secondsAfterEmission()) * 20);
            // One hitMask bit per node index ensures each node damages only once, even though this
            // runs every tick after the ray starts.
            if ((session.hitMask & 1 << index) != 0 || now - session.startedAt < at) continue;
            session.hitMask |= 1 << index;
            DamageSource source = player.damageSources().mobProjectile(player, player);
            // The candidate box covers the full 36-block ray inflated by 0.6, and
            // NihilCollision.ray then tests each target against a 0.6-wide ray.
            for (LivingEntity target : targets(player, new AABB(origin,
                    origin.add(session.direction.scale(36.0))).inflate(0.6))) {
                if (!NihilCollision.ray(origin, session.direction,
                        36.0, 0.6, target.getBoundingBox())) continue;
                damage(player, target, source, session.attack.damage(index, true));
                if (!MagicalGirlsTransformation.active(player)) return;
            }
        }
    }

    static void swords(ServerPlayer player, MagicalGirlsTransformation.Session session, long now) {
        // nextSwords is set to Long.MAX_VALUE while a group exists, which keeps it from
        // respawning. If no sword could be spawned, the group is retried in 5 seconds (100 ticks).
        if (session.swords.isEmpty() && now >= session.nextSwords) {
            session.nextSwords = Long.MAX_VALUE;
            for (int index = 0; index < 4; index++) {
                Vec3 origin = NihilMotion.world(NihilMotion.swordAnchor(SWORDS, index, 0),
                        player.position(), player.getYRot());
                NihilAuxiliaryEntity sword = auxiliary(player, session,
                        NihilAuxiliaryEntity.Kind.SWORD, index, now, origin);
                if (sword != null) {
                    sword.lockDirection(Vec3.directionFromRotation(0, player.getYRot()));
                    session.swords.add(sword);
                }
            }
            // The first launch waits for the clip's launch time of sword 0.
            session.nextLaunch = now + (long) Math.ceil(NihilMotion.swordLaunch(SWORDS, 0) * 20);
            if (session.swords.isEmpty()) session.nextSwords = now + 5 * 20L;
        }
        // Captured before the loop so the cooldown below starts only after a group that existed
        // this tick, not on ticks with no group.
        boolean activeGroup = !session.swords.isEmpty();
        // The loop iterates over a copy so swords can be discarded during it without disturbing
        // the list; the list is pruned after the loop.
        for (NihilAuxiliaryEntity sword : List.copyOf(session.swords)) {
            if (sword.isRemoved()) continue;
            MagicalGirlsTransformation.Flight flight = session.flights.get(sword);
            if (flight == null) {
                // Unlaunched swords replay their anchor motion relative to the player, clamped to
                // 0.001 s before their own launch time, so they hover at the last pre-launch pose.
                double sourceTime = Math.min(sword.actionSeconds(now),
                        Math.max(0, NihilMotion.swordLaunch(SWORDS, sword.swordIndex()) - 0.001));
                Vec3 origin = NihilMotion.world(NihilMotion.swordAnchor(SWORDS, sword.swordIndex(), sourceTime),
                        player.position(), player.getYRot());
                sword.setPos(origin); sword.lockDirection(Vec3.directionFromRotation(0, player.getYRot()));
                if (now < session.nextLaunch) continue;
                // Candidates are enemies, mobs targeting the player, or the player's last attacker
                // or last victim. Each must lie within 32 blocks of the sword (1024 squared), be
                // visible to the player and have a clear line from the sword. The one nearest the
                // player is chosen.
                LivingEntity target = targets(player, player.getBoundingBox().inflate(32)).stream()
                        .filter(entity -> entity instanceof Enemy || entity instanceof Mob mob
                                && mob.getTarget() == player || player.getLastHurtByMob() == entity
                                || player.getLastHurtMob() == entity)
                        .filter(entity -> entity.getBoundingBox().getCenter().distanceToSqr(origin) <= 1024
                                && !entity.isInvisibleTo(player)
                                && GunResolver.visible(
                                GunResolver.loadedBlocks(player.level()), player,
                                origin, entity.getBoundingBox().getCenter()))
                        .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player))).orElse(null);
                if (target == null) continue;
                Vec3 direction = target.getBoundingBox().getCenter().subtract(origin).normalize();
                sword.launch(origin, direction, now);
                session.flights.put(sword, new MagicalGirlsTransformation.Flight(origin, direction, now));
                // Pushing nextLaunch forward makes the remaining swords wait, so at most one sword
                // launches per interval.
                session.nextLaunch = now + (long) Math.ceil(
                        NihilCombatRules.swordIntervalSeconds(true) * 20);
                sound(player, ModSounds.NIHIL_DESPAIR_STAB);
                continue;
            }
            // Eased start for the first tenth of a second, then constant speed.
            double travelled = (now - flight.launchedAt()) * 0.05 * 1.3;
            double actual = travelled < 0.1
                    ? 28.0 * travelled * travelled / 0.2
                    : 28.0 * (travelled - 0.05);
            Vec3 before = sword.position();
            Vec3 after = flight.origin().add(flight.direction().scale(
                    Math.min(NihilCombatRules.SWORD_TRAVEL_LIMIT, actual)));
            // The step from the last position is clipped against block colliders, ignoring fluids,
            // and stops at the first hit.
            BlockHitResult blocks = GunResolver.loadedBlocks(player.level())
                    .clip(new ClipContext(before, after,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player));
            boolean blocked = blocks.getType() != HitResult.Type.MISS;
            if (blocked) after = blocks.getLocation();
            NihilCollision.Box swept = NihilCollision.sword(before, after, flight.direction());
            // Of the entities overlapping the swept sword box, the one nearest the step's start is
            // struck.
            LivingEntity target = targets(player, new AABB(before, after).inflate(1)).stream()
                    .filter(entity -> NihilCollision.overlaps(swept, NihilCollision.aabb(entity.getBoundingBox())))
                    .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(before))).orElse(null);
            sword.setPos(after);
            if (target != null) {
                sword.discard();
                damage(player, target, player.damageSources().mobProjectile(sword, player),
                        NihilCombatRules.Attack.SWORD_VOLLEY.damage(sword.swordIndex(), true));
            }
            // A sword is also discarded when it hits a block, reaches SWORD_TRAVEL_LIMIT or enters
            // an unloaded chunk.
            if (blocked || actual >= NihilCombatRules.SWORD_TRAVEL_LIMIT
                    || !player.level().hasChunkAt(BlockPos.containing(after))) sword.discard();
            if (!MagicalGirlsTransformation.active(player)) return;
        }
        session.swords.removeIf(Entity::isRemoved);
        session.flights.keySet().removeIf(Entity::isRemoved);
        // Once every remaining sword has launched, the next group is scheduled. This includes the
        // case where all swords are gone, since allMatch is true on an empty stream.
        if (session.nextSwords == Long.MAX_VALUE && activeGroup && session.swords.stream()
                .allMatch(session.flights::containsKey))
            session.nextSwords = now + MagicalGirlsTransformation.SWORD_COOLDOWN;
    }

    /**
     * Creates and binds an auxiliary entity to the player and session token. Returns null if
     * creation or spawning fails, and every caller checks for that.
     */
    private static NihilAuxiliaryEntity auxiliary(ServerPlayer player, MagicalGirlsTransformation.Session session,
                                                  NihilAuxiliaryEntity.Kind kind, int index, long tick, Vec3 origin) {
        NihilAuxiliaryEntity entity = (NihilAuxiliaryEntity) ((EntityType) ModBossEntities.NIHIL_AUXILIARY.get())
                .create(player.level(), EntitySpawnReason.EVENT);
        if (entity == null) return null;
        entity.bindPlayer(player, session.token, kind, index, tick); entity.setPos(origin);
        return player.level().addFreshEntity(entity) ? entity : null;
    }

    private static List<LivingEntity> targets(ServerPlayer player, AABB box) {
        // Excludes the player, dead, unattackable and spectating entities, armor stands and
        // allies. Players count only if PvP allows harming them, and the boss challenge manager
        // must permit the interaction.
        return player.level().getEntitiesOfClass(LivingEntity.class, box, entity -> entity != player
                && entity.isAlive() && entity.isAttackable() && !entity.isSpectator()
                && !(entity instanceof ArmorStand) && !player.isAlliedTo(entity)
                && (!(entity instanceof Player other) || player.canHarmPlayer(other))
                && BossChallengeManager.allowsInteraction(player, entity));
    }

    private static DamageSource source(ServerPlayer player) {
        return new DamageSource(player.level().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DAMAGE), player);
    }

    private static boolean damage(ServerPlayer player, LivingEntity target, DamageSource source, float amount) {
        // Invulnerability ticks are cleared so rapid successive hits all land. The larger of the
        // old and new values is restored afterwards so other damage still respects immunity.
        float before = target.getHealth() + target.getAbsorptionAmount(); int immunity = target.invulnerableTime;
        target.invulnerableTime = 0;
        // The dragon is damaged through its head part.
        try { if (target instanceof EnderDragon dragon) dragon.hurt(player.level(), dragon.head, source, amount);
        else target.hurtServer(player.level(), source, amount); }
        finally { target.invulnerableTime = Math.max(immunity, target.invulnerableTime); }
        // Returns true only if health plus absorption actually dropped, so a blocked or
        // zero-damage hit counts as no hit.
        return target.getHealth() + target.getAbsorptionAmount() < before;
    }

    // Moves in quarter-block steps, stopping at unloaded chunks, the world border or a collision.
    private static void move(ServerPlayer player, Vec3 amount) {
        // Near-zero moves are skipped, which also avoids the teleport sync below.
        if (amount.lengthSqr() < 1.0E-12) return;
        Vec3 before = player.position();
        // The step count rounds up. For example, 1.1 blocks gives ceil(4.4) = 5 steps of 0.22
        // blocks.
        int parts = Math.max(1, (int) Math.ceil(amount.length() / 0.25));
        Vec3 delta = amount.scale(1.0 / parts);
        for (int index = 0; index < parts; index++) {
            // The four bottom corners of the next box must lie in loaded chunks, and the box must
            // stay inside the world border.
            AABB next = player.getBoundingBox().move(delta); boolean loaded = true;
            for (double x : new double[] {next.minX, next.maxX})
                for (double z : new double[] {next.minZ, next.maxZ})
                    loaded &= player.level().hasChunkAt(BlockPos.containing(x, next.minY, z));
            if (!loaded || !player.level().getWorldBorder().isWithinBounds(next)) break;
            Vec3 current = player.position();
            player.move(MoverType.SELF, delta);
            // If the actual displacement differs from the step by more than 1e-4 blocks, a
            // collision cut it short, so no further steps are taken.
            if (player.position().subtract(current).distanceToSqr(delta) > 1.0E-8) break;
        }
        if (before.distanceToSqr(player.position()) > 1.0E-12) {
            // Because the server moved the player, the client is sent the new position. Rotation
            // and velocity are marked relative with zero values, so they are left unchanged.
            player.connection.teleport(new PositionMoveRotation(player.position(), Vec3.ZERO, 0, 0),
                    Set.of(Relative.Y_ROT, Relative.X_ROT, Relative.DELTA_X,
                            Relative.DELTA_Y, Relative.DELTA_Z));
            player.connection.resetPosition();
        }
    }

    private static void sound(ServerPlayer player, Holder<SoundEvent> event) {
        // A null player means every nearby client hears the sound, including the acting player. It
        // is played one block above the feet.
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                event.value(), SoundSource.PLAYERS, 1, 1);
    }

    /**
     * Static helpers only; instances are never created.
     */
    private MagicalGirlsCombat() {}
}
