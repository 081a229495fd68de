/*
 * Implements a summoned rabbit mob that follows its owning player, picks the nearest hostile it
 * can see, turns to aim, and fires instant ray shots that damage the first attackable body on the
 * line. On the server, customServerAiStep calls advanceBehavior once per game tick, which in order
 * refreshes the shooting pose, follows or teleports to the owner, checks or searches for a target,
 * faces it and fires when the cooldown allows. Shot origin, endpoint, tick and pose go to clients
 * through synched entity data, with each double coordinate stored as its raw long bits.
 * RabbitSquadRoster is updated when the rabbit is added to a level, on every server tick, after a
 * teleport and on removal. travelToOwner moves it across dimensions by first placing a throwaway
 * probe in the destination.
 */
package dev.carmen.entity;

import dev.carmen.core.summon.RabbitSquadRoster;
import dev.carmen.core.summon.RabbitSquadRules;
import dev.carmen.registry.ModSounds;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RabbitSquadEntity extends PathfinderMob {
    /**
     * Resolved from the damage-type registry on every shot in fireAt; getOrThrow throws if this
     * key is not registered.
     */
    public static final ResourceKey<DamageType> SHOT_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.parse("carmen:rabbit_squad_shot")
    );
    /**
     * Owner UUID as a string, where the empty string means no owner; setOwner and
     * readAdditionalSaveData are the only writers shown, and both leave it either empty or
     * parseable.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> SHOOTING = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Game tick of the most recent shot, or -1 when there is none; advanceBehavior passes it to
     * holdingShootingPose each tick.
     */
    private static final EntityDataAccessor<Long> LAST_SHOT = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    /**
     * The six SHOT_FROM and SHOT_TO fields hold Vec3 components as Double.doubleToLongBits because
     * the serializer is LONG; lastShotOrigin and lastShotTarget decode them with longBitsToDouble.
     */
    private static final EntityDataAccessor<Long> SHOT_FROM_X = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SHOT_FROM_Y = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SHOT_FROM_Z = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SHOT_TO_X = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SHOT_TO_Y = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SHOT_TO_Z = SynchedEntityData.defineId(RabbitSquadEntity.class,
            EntityDataSerializers.LONG);

    /**
     * Game tick from which fireAt may shoot again; it is advanced only after a shot passes every
     * ray check, so a blocked shot is retried on the next tick.
     */
    private long nextShotAt;
    /**
     * Throttles followOwner so that pathing or teleport attempts happen at most once every 10
     * ticks.
     */
    private long nextNavigationAt;
    /**
     * Throttles the target scan to once every 5 ticks while no valid target is held.
     */
    private long nextSearchAt;
    /**
     * Lets advanceBehavior run at most once per tick value; Long.MIN_VALUE lets the first call
     * through, and it is reset after travel or load because the new level's game time may be
     * lower.
     */
    private long lastAdvancedAt = Long.MIN_VALUE;
    /**
     * aimYaw and aimPitch are the last aim in degrees computed by face; applyAim writes them back
     * onto the rotations.
     */
    private float aimYaw;
    private float aimPitch;

    public RabbitSquadEntity(EntityType<? extends RabbitSquadEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
        this.setHealth(RabbitSquadRules.MAX_HEALTH);
        // Vanilla LookControl resets pitch to level each tick; this is turned off while shooting
        // so the pitch set by face stays in place.
        this.lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                return !RabbitSquadEntity.this.isShooting();
            }
        };
    }

    /**
     * Maximum health comes from the same rules constant the constructor passes to setHealth, so a
     * new rabbit starts at full health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, RabbitSquadRules.MAX_HEALTH)
                .add(Attributes.ARMOR, RabbitSquadRules.ARMOR)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, RabbitSquadRules.TARGET_RANGE)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Following and combat are driven by advanceBehavior; only floating uses a goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    public void checkDespawn() {
        // Despawn is explicitly disabled.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults mean no owner, not shooting and no recorded shot; clearTravelState and
        // readAdditionalSaveData restore the same shot values.
        builder.define(OWNER, "");
        builder.define(SHOOTING, false);
        builder.define(LAST_SHOT, -1L);
        builder.define(SHOT_FROM_X, 0L);
        builder.define(SHOT_FROM_Y, 0L);
        builder.define(SHOT_FROM_Z, 0L);
        builder.define(SHOT_TO_X, 0L);
        builder.define(SHOT_TO_Y, 0L);
        builder.define(SHOT_TO_Z, 0L);
    }

    public void setOwner(UUID owner) {
        // requireNonNull throws on a null owner, so ownership can only be set, never cleared,
        // through this method.
        this.entityData.set(OWNER, Objects.requireNonNull(owner).toString());
    }

    public UUID getOwnerUUID() {
        // Empty maps to null; UUID.fromString is not guarded here because the stored string is
        // either empty or validated.
        return this.entityData.get(OWNER).isEmpty()
                ? null
                : UUID.fromString(this.entityData.get(OWNER));
    }

    public boolean isShooting() {
        return this.entityData.get(SHOOTING);
    }

    public long lastShotTick() {
        return this.entityData.get(LAST_SHOT);
    }

    public Vec3 lastShotOrigin() {
        return new Vec3(
                Double.longBitsToDouble(this.entityData.get(SHOT_FROM_X)),
                Double.longBitsToDouble(this.entityData.get(SHOT_FROM_Y)),
                Double.longBitsToDouble(this.entityData.get(SHOT_FROM_Z)));
    }

    public Vec3 lastShotTarget() {
        return new Vec3(
                Double.longBitsToDouble(this.entityData.get(SHOT_TO_X)),
                Double.longBitsToDouble(this.entityData.get(SHOT_TO_Y)),
                Double.longBitsToDouble(this.entityData.get(SHOT_TO_Z)));
    }

    public ServerPlayer ownerPlayer() {
        // Returns null on a client level or when ownerless, so callers treat null as "no usable
        // owner".
        if (!(this.level() instanceof ServerLevel) || this.getOwnerUUID() == null) {
            return null;
        }
        ServerPlayer owner = ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(this.getOwnerUUID());
        // The owner only counts while online, in this same level, alive and not a spectator; in
        // any other case the rabbit acts as ownerless.
        return owner == null || owner.level() != this.level() || !owner.isAlive() || owner.isSpectator()
                ? null
                : owner;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity entity) {
        // The owner itself and every rabbit with the same owner UUID are allies before any team
        // rules are consulted; otherwise vanilla alliance or the owner's own alliances decide.
        UUID owner = this.getOwnerUUID();
        if (owner != null && (owner.equals(entity.getUUID())
                || entity instanceof RabbitSquadEntity other && owner.equals(other.getOwnerUUID()))) {
            return true;
        }
        ServerPlayer ownerPlayer = this.ownerPlayer();
        return super.considersEntityAsAlly(entity)
                || ownerPlayer != null && ownerPlayer.isAlliedTo(entity);
    }

    @Override
    public boolean canAttack(LivingEntity entity) {
        ServerPlayer owner = this.ownerPlayer();
        // Only Enemy instances qualify, and only while the owner is present, so every target
        // becomes invalid as soon as the owner leaves, dies or goes spectator.
        return owner != null && entity != this && entity instanceof Enemy && entity.level() == this.level()
                && entity.isAlive() && entity.canBeSeenAsEnemy() && !entity.isSpectator()
                && !entity.getUUID().equals(this.getOwnerUUID()) && !this.isAlliedTo(entity)
                && !owner.isAlliedTo(entity);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Feeds the level's game time, which is what the tick-based timers in this class are
        // compared against.
        this.advanceBehavior(level.getGameTime());
    }

    public void advanceBehavior(long tick) {
        // Skips client levels, dead rabbits and repeat calls for a tick already processed.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive() || tick <= this.lastAdvancedAt) {
            return;
        }
        this.lastAdvancedAt = tick;
        // The pose is recomputed from the last shot tick each tick, so it ends without further
        // action once holdingShootingPose turns false.
        this.entityData.set(SHOOTING, RabbitSquadRules.holdingShootingPose(tick, this.lastShotTick()));

        ServerPlayer owner = this.ownerPlayer();
        if (owner == null) {
            // Without a present owner the rabbit stays idle where it is.
            this.setTarget(null);
            this.getNavigation().stop();
            return;
        }

        // Following runs before targeting, so the rabbit keeps moving toward the owner while it
        // shoots.
        this.followOwner(owner, tick);
        LivingEntity target = this.getTarget();
        // A held target is revalidated every tick for attackability, range and line of sight, so
        // one that walks behind a wall is dropped at once.
        if (!this.validTarget(target)) {
            this.setTarget(null);
            target = null;
        }
        // The scan runs only when no target is held and the throttle allows; for example a scan at
        // tick 100 sets the next allowed scan to 105.
        if (target == null && tick >= this.nextSearchAt) {
            this.nextSearchAt = tick + 5L;
            // Search only within the 48-block follow range.
            List<LivingEntity> candidates = level.getEntitiesOfClass(
                    LivingEntity.class, this.getBoundingBox().inflate(RabbitSquadRules.TARGET_RANGE), this::validTarget);
            // Picks the nearest candidate by squared distance; an empty list gives null, which
            // also clears the target.
            target = candidates.stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .orElse(null);
            this.setTarget(target);
        }
        if (target == null) {
            return;
        }

        // Facing comes before firing because muzzlePosition depends on the rotation face sets.
        this.face(target);
        if (tick >= this.nextShotAt) {
            this.fireAt(level, target, tick);
        }
    }

    private boolean validTarget(LivingEntity target) {
        // The inflated search box is a cube, so the squared-distance test drops candidates in its
        // corners beyond the spherical range; line of sight is also required.
        return target != null && this.canAttack(target) && this.distanceToSqr(target) <= RabbitSquadRules.TARGET_RANGE * RabbitSquadRules.TARGET_RANGE
                && this.hasLineOfSight(target);
    }

    private void followOwner(ServerPlayer owner, long tick) {
        double distanceSquared = this.distanceToSqr(owner);
        // Inside follow distance the rabbit stops, and this happens before the leash and riding
        // check.
        if (distanceSquared <= RabbitSquadRules.FOLLOW_DISTANCE * RabbitSquadRules.FOLLOW_DISTANCE) {
            this.getNavigation().stop();
            return;
        }
        // Riding or leashed rabbits are moved by something else; navigation is also rate-limited.
        if (this.isPassenger() || this.isLeashed() || tick < this.nextNavigationAt) {
            return;
        }
        // The throttle is set before the teleport attempt, so a failed teleport falls back to
        // pathing in the same call.
        this.nextNavigationAt = tick + 10L;
        if (distanceSquared > RabbitSquadRules.TELEPORT_DISTANCE * RabbitSquadRules.TELEPORT_DISTANCE && this.teleportNearOwner(owner)) {
            return;
        }
        this.getNavigation().moveTo(owner, 1.0);
    }

    /**
     * Tries a ring of eight points around the owner at radius 2, then radius 3, starting at a
     * random one of eight directions, and at each point the owner's height, one block up, then one
     * down, so up to 48 spots. It takes the first spot that is loaded, walkable, inside the world
     * border, free of block collisions, liquid and living non-spectator entities, and returns
     * false if none fits.
     */
    public boolean teleportNearOwner(ServerPlayer owner) {
        if (!(this.level() instanceof ServerLevel) || owner.level() != this.level() || !owner.isAlive()
                || owner.isSpectator()) {
            return false;
        }
        BlockPos base = owner.blockPosition();
        int direction = this.random.nextInt(8);
        for (int radius = 2; radius <= 3; radius++) {
            for (int step = 0; step < 8; step++) {
                // Steps are 45 degrees apart; for example with direction 2 and step 0 the angle is
                // pi/2, so at radius 2 the spot is x+0, z+2.
                double angle = (step + direction) * Math.PI / 4.0;
                int x = base.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = base.getZ() + (int) Math.round(Math.sin(angle) * radius);
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos candidate = new BlockPos(x, base.getY() + dy, z);
                    // Skips spots whose chunk is not loaded at the feet or two blocks above.
                    if (!this.level().hasChunkAt(candidate) || !this.level().hasChunkAt(candidate.above(2))
                            || WalkNodeEvaluator.getPathTypeStatic(this, candidate) != PathType.WALKABLE) {
                        continue;
                    }
                    Vec3 feet = Vec3.atBottomCenterOf(candidate);
                    // The current bounding box is shifted by the offset to the candidate's feet,
                    // so the checks use this entity's real size.
                    AABB relocated = this.getBoundingBox().move(feet.subtract(this.position()));
                    if (!this.level().getWorldBorder().isWithinBounds(relocated)
                            || !this.level().noCollision(this, relocated)
                            || this.level().containsAnyLiquid(relocated)
                            || !this.level().getEntities(this, relocated,
                            entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()) {
                        continue;
                    }
                    this.snapTo(feet.x, feet.y, feet.z, this.getYRot(), this.getXRot());
                    this.setDeltaMovement(Vec3.ZERO);
                    this.fallDistance = 0.0;
                    this.getNavigation().stop();
                    // The remaining cooldown is kept: with nextShotAt 1010 at game time 1004, 6
                    // ticks are carried, and the value is clamped to between 0 and one full
                    // interval.
                    this.clearTravelState(Math.clamp(this.nextShotAt - this.level().getGameTime(), 0, RabbitSquadRules.SHOT_INTERVAL_TICKS));
                    // Only an entity already in a level updates the roster; the unadded probe in
                    // travelToOwner therefore never appears in it.
                    if (this.isAddedToLevel()) {
                        RabbitSquadRoster roster = RabbitSquadRoster.get(owner.level().getServer());
                        roster.remember(this);
                        roster.arrived(this.getUUID());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves this rabbit next to its owner, changing dimension if needed. If the destination rejects the entity,
     * it is restored in its source level.
     */
    public RabbitSquadEntity travelToOwner(ServerPlayer owner) {
        // Only the owner named by the stored UUID can summon the rabbit to them; every failure
        // path returns null.
        if (!this.isAlive() || !owner.getUUID().equals(this.getOwnerUUID()) || !owner.isAlive() || owner.isSpectator()) {
            return null;
        }
        // Same level: a plain teleport, returning this instance or null.
        if (this.level() == owner.level()) {
            return this.teleportNearOwner(owner) ? this : null;
        }
        if (!(this.level() instanceof ServerLevel source)) {
            return null;
        }

        // A probe in the destination level finds a free spot near the owner; it is discarded afterwards.
        Entity spawned = this.getType().create(owner.level(), EntitySpawnReason.DIMENSION_TRAVEL);
        if (!(spawned instanceof RabbitSquadEntity probe)) {
            return null;
        }
        if (!probe.teleportNearOwner(owner)) {
            probe.discard();
            return null;
        }
        // Only the chosen position is kept; the probe is discarded whether or not a spot was
        // found.
        Vec3 destination = probe.position();
        probe.discard();

        // Carry the remaining cooldown as a delta, since game times differ between dimensions.
        long cooldownRemaining = Math.clamp(this.nextShotAt - source.getGameTime(), 0, RabbitSquadRules.SHOT_INTERVAL_TICKS);
        // teleport may return a different instance in the destination, and this one is marked
        // removed for the dimension change.
        Entity travelled = this.teleport(new TeleportTransition(
                owner.level(), destination, Vec3.ZERO, this.getYRot(), this.getXRot(),
                TeleportTransition.DO_NOTHING));
        // Success requires that the destination level resolves this UUID to the returned instance.
        if (travelled instanceof RabbitSquadEntity rabbit && rabbit.isAlive() && rabbit.isAddedToLevel()
                && owner.level().getEntity(this.getUUID()) == rabbit) {
            rabbit.clearTravelState(cooldownRemaining);
            return rabbit;
        }

        // The destination refused the entity: put this same instance back into the source level.
        boolean insertionRejected = travelled != null && !travelled.isAddedToLevel() && !travelled.isRemoved();
        // Restores only when the source instance left because of the dimension change and still
        // has health; the copy is discarded, this one is revived and re-added, and null is still
        // returned.
        if (this.getRemovalReason() == RemovalReason.CHANGED_DIMENSION && this.getHealth() > 0.0F
                && insertionRejected) {
            travelled.discard();
            this.revive();
            source.addFreshEntity(this);
        }
        return null;
    }

    /**
     * Resets the target, navigation, synced shot data, aim and throttles; lastAdvancedAt is reset
     * so advanceBehavior runs even when the new level's game time is below the last processed
     * tick.
     */
    private void clearTravelState(long cooldownRemaining) {
        this.setTarget(null);
        this.getNavigation().stop();
        this.entityData.set(SHOOTING, false);
        this.entityData.set(LAST_SHOT, -1L);
        this.entityData.set(SHOT_FROM_X, 0L);
        this.entityData.set(SHOT_FROM_Y, 0L);
        this.entityData.set(SHOT_FROM_Z, 0L);
        this.entityData.set(SHOT_TO_X, 0L);
        this.entityData.set(SHOT_TO_Y, 0L);
        this.entityData.set(SHOT_TO_Z, 0L);
        this.aimYaw = this.getYRot();
        this.aimPitch = this.getXRot();
        this.lastAdvancedAt = Long.MIN_VALUE;
        this.nextNavigationAt = 0L;
        this.nextSearchAt = 0L;
        this.nextShotAt = this.level().getGameTime() + cooldownRemaining;
    }

    /**
     * Aims from a pivot AIM_PIVOT_Y above the feet toward the target's box centre. Yaw uses
     * atan2(-x, z), the game's convention where yaw 0 faces +Z, plus asin(MUZZLE_X / horizontal)
     * so the offset muzzle, not the pivot, lines up; a sideways offset of 0.5 at 10 blocks adds
     * about 2.9 degrees. Pitch is negated because positive pitch looks down, and gets the same
     * correction for the muzzle's height above the pivot.
     */
    private void face(LivingEntity target) {
        Vec3 to = target.getBoundingBox().getCenter()
                .subtract(this.position().add(0.0, RabbitSquadRules.AIM_PIVOT_Y, 0.0));
        // The 1.0e-6 floor avoids division by zero when the target is straight above or below, and
        // the clamps keep asin defined when the target is closer than the offset.
        double horizontal = Math.max(1.0e-6, to.horizontalDistance());
        double yaw = Math.atan2(-to.x, to.z)
                + Math.asin(Math.clamp(RabbitSquadRules.MUZZLE_X / horizontal, -1.0, 1.0));
        // Component of the target vector along the new yaw's forward direction (-sin yaw, cos
        // yaw), so pitch is measured in the plane the muzzle faces.
        double sightForward = -Math.sin(yaw) * to.x + Math.cos(yaw) * to.z;
        double sightDistance = Math.max(1.0e-6, Math.hypot(to.y, sightForward));
        double pitch = -Math.atan2(to.y, sightForward)
                + Math.asin(Math.clamp((RabbitSquadRules.MUZZLE_Y - RabbitSquadRules.AIM_PIVOT_Y) / sightDistance, -1.0, 1.0));
        this.aimYaw = (float) Math.toDegrees(yaw);
        this.aimPitch = (float) Math.toDegrees(pitch);
        this.applyAim();
    }

    private void applyAim() {
        this.setYRot(this.aimYaw);
        this.setXRot(this.aimPitch);
        this.setYHeadRot(this.aimYaw);
        // Body, head and rotation yaw all take the same value, so the model and the muzzle agree.
        this.yBodyRot = this.aimYaw;
    }

    public Vec3 muzzlePosition() {
        // The offset depends on the current yaw and pitch, so this is only correct after face or
        // applyAim has run.
        RabbitSquadRules.Offset offset = RabbitSquadRules.muzzleOffset(this.getYRot(), this.getXRot());
        return this.position().add(offset.x(), offset.y(), offset.z());
    }

    /**
     * Fires only if three checks pass: no block between eye and muzzle, no non-attackable entity
     * between eye and muzzle, and an attackable living entity in range as the first thing on the
     * shot ray. Any failure returns without touching the cooldown, so the shot is tried again next
     * tick.
     */
    private void fireAt(ServerLevel level, LivingEntity requestedTarget, long tick) {
        Vec3 origin = this.muzzlePosition();
        Vec3 requestedPoint = requestedTarget.getBoundingBox().getCenter();
        BlockHitResult body = level.clipIncludingBorder(new ClipContext(this.getEyePosition(), origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (body.getType() != HitResult.Type.MISS) {
            return;
        }
        // An enemy standing between eye and muzzle does not block the shot; any other body does.
        EntityHitResult selfBlocker = this.firstIntersection(level, this.getEyePosition(), origin);
        if (selfBlocker != null && (!(selfBlocker.getEntity() instanceof LivingEntity occupant)
                || !this.canAttack(occupant))) {
            return;
        }

        // Aim slightly past the target centre, cut the ray at the first colliding block, then take the first
        // entity along it.
        Vec3 to = requestedPoint.add(requestedPoint.subtract(origin).normalize().scale(0.5));
        BlockHitResult first = level.clipIncludingBorder(new ClipContext(origin, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (first.getType() != HitResult.Type.MISS) {
            to = first.getLocation();
        }
        // The victim is whatever is first on the ray, which may not be the requested target.
        EntityHitResult entityHit = this.firstIntersection(level, origin, to);
        // Range is checked again against the actual victim, since it can differ from the target.
        if (entityHit == null || !(entityHit.getEntity() instanceof LivingEntity victim)
                || !(this.canAttack(victim)) || this.distanceToSqr(victim) > RabbitSquadRules.TARGET_RANGE * RabbitSquadRules.TARGET_RANGE) {
            return;
        }

        this.nextShotAt = tick + RabbitSquadRules.SHOT_INTERVAL_TICKS;
        // Shot state is published only after the ray checks above have passed.
        this.entityData.set(SHOOTING, true);
        this.entityData.set(SHOT_FROM_X, Double.doubleToLongBits(origin.x));
        this.entityData.set(SHOT_FROM_Y, Double.doubleToLongBits(origin.y));
        this.entityData.set(SHOT_FROM_Z, Double.doubleToLongBits(origin.z));
        Vec3 shotTo = entityHit.getLocation();
        this.entityData.set(SHOT_TO_X, Double.doubleToLongBits(shotTo.x));
        this.entityData.set(SHOT_TO_Y, Double.doubleToLongBits(shotTo.y));
        this.entityData.set(SHOT_TO_Z, Double.doubleToLongBits(shotTo.z));
        this.entityData.set(LAST_SHOT, tick);
        level.playSound(null, origin.x, origin.y, origin.z, ModSounds.RABBIT_SHOOT.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        // The damage source names this rabbit, using the registered shot damage type.
        victim.hurtServer(level, new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SHOT_DAMAGE), this),
                RabbitSquadRules.SHOT_DAMAGE);
    }

    /**
     * Scans alive, pickable, non-spectator entities other than this one, in the segment's box
     * grown by 0.3, and keeps the hit nearest to the start; a box that already contains the start
     * point counts as hit at distance zero. Returns null when nothing is crossed.
     */
    private EntityHitResult firstIntersection(ServerLevel level, Vec3 from, Vec3 to) {
        EntityHitResult result = null;
        double closest = Double.POSITIVE_INFINITY;
        for (Entity candidate : level.getEntities(this, new AABB(from, to).inflate(0.3),
                entity -> entity.isAlive() && !entity.isSpectator() && entity.isPickable())) {
            AABB box = candidate.getBoundingBox();
            Vec3 hit = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (hit == null) {
                continue;
            }
            double distance = from.distanceToSqr(hit);
            // A body that may not be attacked wins a tie with an enemy at the same distance, but a hostile in
            // front is never "protected" by an ally further down the same line.
            boolean protectedBody = !(candidate instanceof LivingEntity living) || !this.canAttack(living);
            if (distance < closest || distance == closest && protectedBody) {
                closest = distance;
                result = new EntityHitResult(candidate, hit);
            }
        }
        return result;
    }

    @Override
    public void tick() {
        // Aim is reapplied after super.tick so rotation changes made during the tick do not move
        // the aim while the shooting pose lasts.
        super.tick();
        if (!this.level().isClientSide() && this.isShooting()) {
            this.applyAim();
        }
        if (this.level() instanceof ServerLevel level && this.isAlive() && this.isAddedToLevel()) {
            // Remembering every tick keeps the roster's stored location current.
            RabbitSquadRoster.get(level.getServer()).remember(this);
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Registers the rabbit as soon as it enters a server level, including after a dimension
        // change or a restore in travelToOwner.
        if (this.level() instanceof ServerLevel level && this.isAlive()) {
            RabbitSquadRoster.get(level.getServer()).remember(this);
        }
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Roster entries are looked up by UUID and carry a dimension.
        RabbitSquadRoster roster = RabbitSquadRoster.get(level.getServer());
        RabbitSquadRoster.Entry current = roster.get(this.getUUID());
        if (current == null || !current.dimension().equals(level.dimension())) {
            // A late removal callback for an old instance must not erase the roster location its UUID has
            // transferred to.
            return;
        }
        // Destroying reasons remove the entry and chunk unloads keep it; other reasons, such as a
        // dimension change, leave it untouched here.
        if (reason.shouldDestroy()) {
            roster.forget(this.getUUID(), level.dimension());
        } else if (reason == RemovalReason.UNLOADED_TO_CHUNK) {
            // Keep the last coordinates of a rabbit unloaded with its chunk.
            roster.remember(this);
        }
    }

    @Override
    protected void tickHeadTurn(float bodyRotationIncrement) {
        // While shooting the body faces along the aim; otherwise vanilla body turning applies.
        if (this.isShooting()) {
            this.yBodyRot = this.getYRot();
        } else {
            super.tickHeadTurn(bodyRotationIncrement);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Carrots act only on an injured rabbit; at full health the interaction falls through to
        // the default handling.
        if (stack.is(Items.CARROT) && this.isAlive() && this.getHealth() < this.getMaxHealth()) {
            // The client returns SUCCESS without side effects; healing, consuming, sound and
            // particles happen on the server.
            if (this.level() instanceof ServerLevel level) {
                this.heal(RabbitSquadRules.CARROT_HEAL);
                stack.consume(1, player);
                this.playSound(SoundEvents.GENERIC_EAT.value(), 1.0F, 1.0F);
                level.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + 1.0, this.getZ(), 3,
                        0.25, 0.25, 0.25, 0.0);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The owner is written as the raw stored string, and nextShotAt as an absolute game tick.
        output.putString("SummonOwner", this.entityData.get(OWNER));
        output.putLong("NextShotAt", this.nextShotAt);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A malformed owner string is replaced by the empty string, leaving the rabbit ownerless
        // instead of making getOwnerUUID throw later.
        String owner = input.getStringOr("SummonOwner", "");
        try {
            if (!owner.isEmpty()) {
                UUID.fromString(owner);
            }
        } catch (IllegalArgumentException ignored) {
            owner = "";
        }
        this.entityData.set(OWNER, owner);
        // Shooting pose, target and timers are not restored from save data.
        this.entityData.set(SHOOTING, false);
        this.entityData.set(LAST_SHOT, -1L);
        this.setTarget(null);
        this.aimYaw = this.getYRot();
        this.aimPitch = this.getXRot();
        // The saved cooldown is capped at one interval past the current time; if
        // SHOT_INTERVAL_TICKS were 20, a saved 9000 at time 1000 becomes 1020.
        this.nextShotAt = Math.clamp(input.getLongOr("NextShotAt", 0L), 0L,
                this.level().getGameTime() + RabbitSquadRules.SHOT_INTERVAL_TICKS);
        this.nextNavigationAt = 0L;
        this.nextSearchAt = 0L;
        this.lastAdvancedAt = Long.MIN_VALUE;
        // The summon never despawns, including when loaded from saved data.
        this.setPersistenceRequired();
    }
}
