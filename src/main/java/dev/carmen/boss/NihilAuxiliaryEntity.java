/*
 * A battle or a transformed player spawns this server-driven, never-saved entity to carry one
 * attack projection: an afterimage ray, a sword, a beam or a benevolence ray. The spawner first
 * calls bind or bindPlayer, then lockDirection or launch or emitRay, and optionally beam and
 * cancel. Those calls write synced fields so clients can read kind, timing, orientation and beam
 * extents through the getters. Each server tick, advance checks that the owner still claims the
 * entity, discards it if not, and otherwise hands control to NihilBattle.advanceAuxiliary.
 */
package dev.carmen.boss;

import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.boss.NihilCombatRules;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class NihilAuxiliaryEntity extends Entity {
    public enum Kind { AFTERIMAGE_RAY, SWORD, BEAM, BENEVOLENCE_RAY }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SOURCE =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SWORD =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> INHERITED =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> LAUNCHED =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> CANCELLED =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PITCH =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VISIBLE =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LIFETIME =
            SynchedEntityData.defineId(NihilAuxiliaryEntity.class, EntityDataSerializers.FLOAT);

    private NihilBattle battle;
    private boolean playerOwned;
    private UUID owner;
    private UUID session;
    /**
     * Starts at the lowest long so the first advance always runs. Later calls with a tick at or
     * below it are ignored, so no tick is processed twice.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * These fields are package-private server state that is not synced, so code in this package
     * can read and write them directly.
     */
    Vec3 launchOrigin;
    Vec3 direction;
    boolean resolved;
    double scheduledLaunch;
    String sourceClip;
    int emitterEntityId=-1;
    String emitterClip;
    NihilCombatRules.Attack emitterAttack;
    long emitterStartTick;
    float emitterYaw;

    public NihilAuxiliaryEntity(EntityType<? extends NihilAuxiliaryEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // A value of -1 in SOURCE, LAUNCHED and CANCELLED means not set yet. The beam defaults are
        // a length of 36 with 0.52 visible and 0.55 lifetime seconds, which hold until beam is
        // called.
        b.define(KIND,0); b.define(SOURCE,-1); b.define(SWORD,0); b.define(INHERITED,false); b.define(START,0L); b.define(LAUNCHED,-1L); b.define(CANCELLED,-1L);
        b.define(YAW,0f); b.define(PITCH,0f); b.define(LENGTH,36f); b.define(VISIBLE,0.52f); b.define(LIFETIME,0.55f);
    }

    /**
     * The kind is synced as an enum ordinal, and the default 0 reads as AFTERIMAGE_RAY. Reordering
     * Kind would change what every stored value means.
     */
    public Kind kind() { return Kind.values()[entityData.get(KIND)]; }
    public int sourceActorId() { return entityData.get(SOURCE); }
    public int swordIndex() { return entityData.get(SWORD); }
    public boolean inherited() { return entityData.get(INHERITED); }
    public long actionStartTick() { return entityData.get(START); }
    public long launchedAtTick() { return entityData.get(LAUNCHED); }
    public long cancelledAtTick() { return entityData.get(CANCELLED); }
    public float lockedYaw() { return entityData.get(YAW); }
    public float lockedPitch() { return entityData.get(PITCH); }
    public double beamLength() { return entityData.get(LENGTH); }
    public double beamVisibleSeconds() { return entityData.get(VISIBLE); }
    public double beamLifetimeSeconds() { return entityData.get(LIFETIME); }
    /**
     * At 20 ticks per second, each tick counts 0.05 s. For example, a start of 100 and a render
     * tick of 130 give 1.5 s. Render ticks before the start are clamped to 0.
     */
    public double actionSeconds(double renderTick) { return Math.max(0,(renderTick-actionStartTick())*0.05); }
    public UUID ownerId() { return owner; }
    public UUID sessionId() { return session; }

    public void bind(NihilBattle battle, Kind kind, int source, int sword, boolean inherited, long start) {
        // The battle must be non-null because its player and token are read at once. The battle's
        // player becomes the owner.
        this.battle=battle; owner=battle.player().getUUID(); session=battle.token();
        entityData.set(KIND,kind.ordinal()); entityData.set(SOURCE,source); entityData.set(SWORD,sword); entityData.set(INHERITED,inherited); entityData.set(START,start);
    }

    public void bindPlayer(ServerPlayer player, UUID token, Kind kind, int sword, long start) {
        // Players can only project swords or beams. The source is the player's own entity id, and
        // INHERITED is always true on this path.
        if (kind != Kind.SWORD && kind != Kind.BEAM) throw new IllegalArgumentException("Unsupported player projection");
        playerOwned=true; owner=player.getUUID(); session=token;
        entityData.set(KIND,kind.ordinal()); entityData.set(SOURCE,player.getId());
        entityData.set(SWORD,sword); entityData.set(INHERITED,true); entityData.set(START,start);
    }

    public void lockDirection(Vec3 dir) {
        direction = dir.normalize();
        // Yaw comes from atan2(-x, z) and pitch is the negated elevation angle, so both are
        // unaffected by dir's length. For example, (0,0,1) gives yaw 0, (1,0,0) gives yaw -90, and
        // (0,1,0) gives pitch -90.
        float yaw = (float)Math.toDegrees(Math.atan2(-dir.x,dir.z)); float pitch=(float)-Math.toDegrees(Math.atan2(dir.y,dir.horizontalDistance()));
        entityData.set(YAW,yaw); entityData.set(PITCH,pitch); setYRot(yaw); setXRot(pitch);
    }
    public void launch(Vec3 origin, Vec3 dir, long tick) {
        launchOrigin=origin; lockDirection(dir); setPos(origin); entityData.set(LAUNCHED,tick);
    }

    /**
     * Unlike launch, this moves neither the entity nor the synced yaw and pitch. Only the
     * server-side origin, direction and launch tick change.
     */
    void emitRay(Vec3 origin, Vec3 direction, long tick) {
        this.launchOrigin=origin;
        this.direction=direction.normalize();
        entityData.set(LAUNCHED,tick);
    }
    public void beam(double length, double visible, double lifetime) { entityData.set(LENGTH,(float)length); entityData.set(VISIBLE,(float)visible); entityData.set(LIFETIME,(float)lifetime); }
    /**
     * Only the first cancellation is recorded, and later calls leave its tick unchanged.
     */
    public void cancel(long tick) { if (cancelledAtTick()<0) entityData.set(CANCELLED,tick); }

    public void advance(long tick) {
        if (tick<=lastTick || isRemoved()) return; lastTick=tick;
        // Player projections stop here and never reach the battle logic. They live as long as
        // MagicalGirlsTransformation.ownsAuxiliary accepts them.
        if (playerOwned) { if (!MagicalGirlsTransformation.ownsAuxiliary(this)) discard(); return; }
        if (battle==null || !battle.owns(this)) { discard(); return; }
        // Cancelled projections linger a few ticks before being removed
        if (cancelledAtTick()>=0) { if (tick-cancelledAtTick()>=4) discard(); return; }
        battle.advanceAuxiliary(this, tick);
    }
    /**
     * Only the server advances. A bound battle supplies its own clock, and otherwise the level's
     * game time is used.
     */
    @Override public void tick() { super.tick(); if (!level().isClientSide()) advance(battle==null?level().getGameTime():battle.now()); }
    /**
     * The entity is never written to disk, which is why both save-data hooks are empty, and it
     * ignores all damage.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }
    @Override protected void readAdditionalSaveData(ValueInput input) { }
}
