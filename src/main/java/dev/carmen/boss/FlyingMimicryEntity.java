/*
 * Flies a boss's ordinary stroke in a straight line from a launch point to a destination, hurting
 * only the challenge owner, and lets that owner send it back once at the Boss. launch stores
 * identity, speed and damage, then setTrajectory records the destination and publishes origin,
 * direction, length and start time as synced data. On the server, tick calls advanceFlight once
 * per game time; advanceFlightAt sweeps each step for hits, hands impacts to the projectile hit
 * handling, draws a particle trail and discards at the destination. Clients never simulate and
 * only recompute the position from the synced trajectory every tick.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.RedMistBossRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Projectile form of an ordinary stroke. The server moves it; clients extrapolate its position
 * from the synced trajectory data.
 */
public final class FlyingMimicryEntity extends Projectile {
    /**
     * Dust colour is a packed RGB int at scale 1.1; emitFlightTrail sends one of these per sample
     * point.
     */
    private static final DustParticleOptions FLIGHT_TRAIL =
            new DustParticleOptions(0xDF1026, 1.1F);
    /**
     * onHit resolves this key through the damage type registry with getOrThrow, so the registry
     * must contain it.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    Identifier.parse("carmen:flying_mimicry"));

    /**
     * Holds a PlantedWeapon ordinal; launch reuses the same ordinal to index Stroke, so both enums
     * must keep matching order.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.INT);
    /**
     * OWNER and BOSS hold UUID strings; the empty default means none, and parse turns it into
     * null.
     */
    private static final EntityDataAccessor<String> OWNER =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BOSS =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.STRING);
    /**
     * Set only by deflectToBoss; it switches canHitEntity from the owner to the Boss.
     */
    private static final EntityDataAccessor<Boolean> REFLECTED =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.BOOLEAN);
    // The current trajectory as seen by clients: they place the entity at origin + direction *
    // travelled distance, where the distance grows with game time since FLIGHT_START up to LENGTH.
    private static final EntityDataAccessor<Vector3fc> DIRECTION =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Blocks per tick, read by clients to extrapolate travelled distance.
     */
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The origin is split into a block position plus a float offset inside that block, so float
     * precision does not degrade at large coordinates.
     */
    private static final EntityDataAccessor<BlockPos> ORIGIN_BLOCK =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> ORIGIN_FRACTION =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Caps the client's travelled distance so the extrapolated position stops at the destination.
     */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> FLIGHT_START =
            SynchedEntityData.defineId(FlyingMimicryEntity.class, EntityDataSerializers.LONG);

    /**
     * Server-only; clients know the target only through origin, direction and LENGTH.
     */
    private Vec3 destination = Vec3.ZERO;
    /**
     * Blocks per tick; zero, negative or non-finite values make advanceFlightAt discard the
     * stroke.
     */
    private double flightSpeed;
    // Game times of the current trajectory's start and of the last server step, plus the game time
    // of the step in progress (Long.MIN_VALUE when none is running).
    private long trajectoryStartedAt;
    private long lastAdvancedAt;
    private long advancingAt = Long.MIN_VALUE;
    /**
     * Bumped by every setTrajectory; advanceFlightAt compares it before and after an impact to
     * notice a retarget.
     */
    private int trajectoryRevision;
    /**
     * Fixed at launch from the Boss phase and stroke, then dealt unchanged by onHit.
     */
    private float damage;

    public FlyingMimicryEntity(EntityType<? extends FlyingMimicryEntity> type, Level level) {
        super(type, level);
        // Movement is purely the computed straight line, so gravity must not bend it.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(KIND, 0);
        data.define(OWNER, "");
        data.define(BOSS, "");
        data.define(REFLECTED, false);
        data.define(DIRECTION, new Vector3f(0, 0, 1));
        data.define(SPEED, 0.0F);
        data.define(ORIGIN_BLOCK, BlockPos.ZERO);
        data.define(ORIGIN_FRACTION, new Vector3f());
        data.define(LENGTH, 0.0F);
        data.define(FLIGHT_START, 0L);
    }

    /**
     * Must run on a freshly constructed entity before it first ticks; without it flightSpeed is
     * zero and the first server step discards the stroke.
     */
    public void launch(RedMistBossEntity boss, RedMistBossRules.PlantedWeapon kind, Vec3 start, Vec3 destination) {
        entityData.set(KIND, kind.ordinal());
        entityData.set(OWNER, boss.ownerId().toString());
        entityData.set(BOSS, boss.getUUID().toString());
        entityData.set(REFLECTED, false);
        setOwner(boss);
        setPos(start);
        // Speed per tick chosen so the launch distance is covered in two ticks.
        flightSpeed = start.distanceTo(destination) / 2.0D;
        damage = (float) RedMistBossRules.ordinaryDamage(boss.phase(),
                RedMistBossRules.Stroke.values()[kind.ordinal()]);
        // Called last because setTrajectory reads flightSpeed and the position set above.
        setTrajectory(destination);
    }

    public RedMistBossRules.PlantedWeapon kind() {
        return RedMistBossRules.PlantedWeapon.values()[entityData.get(KIND)];
    }

    public UUID ownerId() {
        return parse(entityData.get(OWNER));
    }

    public UUID bossId() {
        return parse(entityData.get(BOSS));
    }

    public boolean reflected() {
        return entityData.get(REFLECTED);
    }

    public Vec3 flightDirection() {
        Vector3fc d = entityData.get(DIRECTION);
        return new Vec3(d.x(), d.y(), d.z());
    }

    public double flightSpeed() {
        return entityData.get(SPEED);
    }

    public Vec3 destination() {
        return destination;
    }

    public float contactDamage() {
        return damage;
    }

    /**
     * Looks the Boss up by UUID on every call; on clients, or when the UUID is missing or
     * unparseable, it returns null.
     */
    public RedMistBossEntity boss() {
        return level() instanceof ServerLevel level && bossId() != null
                && level.getEntity(bossId()) instanceof RedMistBossEntity boss ? boss : null;
    }

    /**
     * Empty or malformed strings yield null instead of throwing.
     */
    private static UUID parse(String raw) {
        try {
            return raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** Player counterplay: retarget the stroke at its Boss. */
    public boolean deflectToBoss(ServerPlayer champion) {
        RedMistBossEntity boss = boss();
        // Deflection is allowed once, only by the challenge owner, and only while the Boss is
        // alive.
        if (reflected() || boss == null || !boss.isAlive()
                || !champion.getUUID().equals(ownerId())) return false;
        entityData.set(REFLECTED, true);
        // The champion becomes owner so onHit attributes the damage to them.
        setOwner(champion);
        // Aims from the current position at the Boss's bounding-box centre, keeping the same
        // speed.
        setTrajectory(boss.getBoundingBox().getCenter());
        return true;
    }

    private void setTrajectory(Vec3 newDestination) {
        destination = newDestination;
        // Inside a server step this is the step's game time, so the new trajectory waits until the
        // next game time to move.
        trajectoryStartedAt = clock();
        // Marks this game time as already advanced, so advanceFlight ignores further calls for it.
        lastAdvancedAt = trajectoryStartedAt;
        trajectoryRevision++;
        // If the destination equals the position this is a zero vector; advanceFlightAt then
        // discards the stroke on its next step.
        Vec3 direction = newDestination.subtract(position()).normalize();
        BlockPos origin = blockPosition();
        entityData.set(ORIGIN_BLOCK, origin);
        entityData.set(ORIGIN_FRACTION, new Vector3f(
                (float) (getX() - origin.getX()),
                (float) (getY() - origin.getY()),
                (float) (getZ() - origin.getZ())));
        entityData.set(LENGTH, (float) newDestination.distanceTo(position()));
        entityData.set(FLIGHT_START, trajectoryStartedAt);
        entityData.set(DIRECTION, new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
        entityData.set(SPEED, (float) flightSpeed);
        setDeltaMovement(direction.scale(flightSpeed));
        // Yaw and pitch follow the direction; copying them into the previous-rotation fields stops
        // rendering from interpolating out of the old heading.
        setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        setXRot((float) Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
        // Forces the new motion and synced state out to clients promptly.
        needsSync = true;
        hurtMarked = true;
    }

    /**
     * Strokes are transient: not written with the chunk, not pickable, and immune to damage.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Before deflection only the owner can be hit, afterwards only the Boss; both the hit
        // sweep and onHit use this filter.
        return entity.isAlive() && (reflected() ? entity.getUUID().equals(bossId()) : entity.getUUID().equals(ownerId()));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            BlockPos origin = entityData.get(ORIGIN_BLOCK);
            Vector3fc offset = entityData.get(ORIGIN_FRACTION);
            // Example: FLIGHT_START 100, game time 102, speed 3, length 6 gives min(6, 2*3) = 6.
            // The max(0, …) guards a client clock behind the start time.
            double travelled = Math.min(entityData.get(LENGTH),
                    Math.max(0L, level().getGameTime() - entityData.get(FLIGHT_START)) * flightSpeed());
            setPos(new Vec3(origin.getX() + offset.x(), origin.getY() + offset.y(), origin.getZ() + offset.z())
                    .add(flightDirection().scale(travelled)));
            return;
        }
        advanceFlight(level().getGameTime());
    }

    /** Advances at most once per server game time; repeated calls for the same time do nothing. */
    public void advanceFlight(long gameTime) {
        // Skipping game times already handled stops a second call for the same time from moving
        // the stroke twice.
        if (level().isClientSide() || isRemoved() || gameTime <= lastAdvancedAt) return;
        lastAdvancedAt = gameTime;
        // advancingAt is saved and restored in finally, so a nested call during an impact gets its
        // own time and the outer value survives exceptions.
        long previous = advancingAt;
        advancingAt = gameTime;
        try {
            advanceFlightAt(gameTime);
        } finally {
            advancingAt = previous;
        }
    }

    private void advanceFlightAt(long gameTime) {
        // A missing or dead Boss, or an unusable speed, ends the stroke.
        RedMistBossEntity boss = boss();
        // Checked before any movement, so losing the Boss mid-flight removes the stroke without
        // one last hit.
        if (boss == null || !boss.isAlive() || flightSpeed <= 0.0D || !Double.isFinite(flightSpeed)) {
            discard();
            return;
        }
        // A trajectory set at this game time starts moving on the next one.
        if (gameTime <= trajectoryStartedAt) return;
        Vec3 toTarget = destination.subtract(position());
        if (toTarget.lengthSqr() < 1.0E-12D) {
            discard();
            return;
        }
        // The step is capped at the remaining distance: remaining 2 with speed 3 gives a step of
        // 2.
        Vec3 step = toTarget.normalize().scale(Math.min(flightSpeed, toTarget.length()));
        // The hit sweep reads the delta movement, so it must be set before the sweep runs.
        setDeltaMovement(step);

        // The hit test sweeps this tick's movement; a hit ends the segment at the hit location.
        Vec3 start = position();
        Vec3 nextPosition = start.add(step);
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        int beforeCollision = trajectoryRevision;
        if (hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            // A cancelled impact event skips hit handling, and the stroke keeps flying to
            // nextPosition.
            if (!EventHooks.onProjectileImpact(this, hit)) hitTargetOrDeflectSelf(hit);
            // If the impact retargeted or discarded the stroke, the rest of this tick's movement
            // is dropped.
            if (trajectoryRevision != beforeCollision || isRemoved()) {
                emitFlightTrail(start, hit.getLocation());
                return;
            }
        }

        emitFlightTrail(start, nextPosition);
        setPos(nextPosition);
        // Example: remaining 2 ≤ speed 3, so after moving the stroke sits at the destination and
        // is discarded.
        if (toTarget.length() <= flightSpeed + 1.0E-8D) discard();
    }

    private void emitFlightTrail(Vec3 start, Vec3 end) {
        // Particles are only sent from the server, which broadcasts them.
        if (!(level() instanceof ServerLevel level)) return;
        double length = start.distanceTo(end);
        if (length < 1.0E-6D) return;
        // One particle per 0.4 blocks of the travelled segment, at most 128.
        int samples = Math.clamp((int) Math.ceil(length / 0.4D), 1, 128);
        for (int i = 0; i < samples; i++) {
            Vec3 point = start.lerp(end, (i + 0.5D) / samples);
            level.sendParticles(FLIGHT_TRAIL, point.x, point.y, point.z, 1, 0.035D, 0.035D, 0.035D, 0.0D);
        }
    }

    private long clock() {
        // Outside a step it falls back to the level's current game time, as in launch and
        // deflectToBoss.
        return advancingAt == Long.MIN_VALUE ? level().getGameTime() : advancingAt;
    }

    @Override
    protected void onHit(HitResult result) {
        // Damage is dealt only to the target canHitEntity allows, but the stroke is discarded on
        // any hit.
        if (result instanceof EntityHitResult entityResult && canHitEntity(entityResult.getEntity())
                && level() instanceof ServerLevel level) {
            DamageSource source = new DamageSource(level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(DAMAGE), this, getOwner());
            entityResult.getEntity().hurtServer(level, source, damage);
        }
        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("WeaponKind", kind().ordinal());
        output.putString("ChallengeOwner", entityData.get(OWNER));
        output.putString("ChallengeBoss", entityData.get(BOSS));
        output.putBoolean("Reflected", reflected());
        output.putDouble("DestinationX", destination.x);
        output.putDouble("DestinationY", destination.y);
        output.putDouble("DestinationZ", destination.z);
        output.putDouble("FlightSpeed", flightSpeed);
        output.putFloat("ContactDamage", damage);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing fields fall back to defaults; a destination missing from the data becomes the
        // current position, giving a zero-length trajectory that the next step discards, as it
        // also does when the speed is zero.
        entityData.set(KIND, Math.clamp(input.getIntOr("WeaponKind", 0), 0, 2));
        entityData.set(OWNER, input.getStringOr("ChallengeOwner", ""));
        entityData.set(BOSS, input.getStringOr("ChallengeBoss", ""));
        entityData.set(REFLECTED, input.getBooleanOr("Reflected", false));
        flightSpeed = input.getDoubleOr("FlightSpeed", 0.0D);
        damage = input.getFloatOr("ContactDamage", 0.0F);
        setTrajectory(new Vec3(input.getDoubleOr("DestinationX", getX()),
                input.getDoubleOr("DestinationY", getY()), input.getDoubleOr("DestinationZ", getZ())));
    }
}
