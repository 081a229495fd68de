/*
 * A statue entity tied to one Nihil battle. Its kind, breakability and move path are synced entity
 * data that clients read. The server binds it to a battle, may call moveToLight, and then on each
 * tick lerps its position along the path using the battle's clock. A statue that is unbound or no
 * longer owned by its battle is discarded on its next server tick. Damage is handed to the battle,
 * and the statue is never saved.
 */
package dev.carmen.boss;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Statue of a Nihil girl, bound to one battle and moved toward a light by the server. */
public final class NihilStatueEntity extends Entity {
    /**
     * KIND holds the ordinal of NihilActorEntity.Kind, and girlKind() indexes values() with it, so
     * the order of the constants must stay stable.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(NihilStatueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BREAKABLE = SynchedEntityData.defineId(NihilStatueEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * -1 means that no move has been scheduled.
     */
    private static final EntityDataAccessor<Long> MOVING_AT = SynchedEntityData.defineId(
            NihilStatueEntity.class, EntityDataSerializers.LONG);
    /**
     * FROM and TO are float offsets from this integer block rather than absolute coordinates.
     * Small offsets keep more float precision far from the world origin.
     */
    private static final EntityDataAccessor<BlockPos> BASE = SynchedEntityData.defineId(
            NihilStatueEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> FROM = SynchedEntityData.defineId(
            NihilStatueEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> TO = SynchedEntityData.defineId(
            NihilStatueEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * battle exists only on the server after bind(), and it is never saved. owner and session copy
     * the battle's player UUID and token.
     */
    private NihilBattle battle;
    private UUID owner;
    private UUID session;

    public NihilStatueEntity(EntityType<? extends NihilStatueEntity> type, Level level) {
        super(type, level);
        // With no gravity, the statue does not fall, and its position is set by advanceMovement.
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0); builder.define(BREAKABLE, false);
        builder.define(MOVING_AT, -1L);
        builder.define(BASE, BlockPos.ZERO);
        builder.define(FROM, new Vector3f()); builder.define(TO, new Vector3f());
    }
    public NihilActorEntity.Kind girlKind() { return NihilActorEntity.Kind.values()[entityData.get(KIND)]; }
    public boolean breakable() { return entityData.get(BREAKABLE); }
    public long movementStartTick() { return entityData.get(MOVING_AT); }
    public boolean moving() {
        // This is true for any scheduled start until the game time reaches start + 40, including
        // before the start. For example, with a start of 100, it is true while the game time is
        // below 140.
        return movementStartTick() >= 0L && level().getGameTime() < movementStartTick() + 40L;
    }
    public Vec3 movementOrigin() { return point(entityData.get(FROM)); }
    public Vec3 movementTarget() { return point(entityData.get(TO)); }
    public UUID ownerId() { return owner; }
    public UUID sessionId() { return session; }
    /**
     * bind must happen before the first server tick, because tick() discards a statue whose battle
     * is null.
     */
    public void bind(NihilBattle battle, NihilActorEntity.Kind kind) {
        this.battle = battle; owner = battle.player().getUUID(); session = battle.token();
        entityData.set(KIND, kind.ordinal());
    }
    public void setBreakable(boolean breakable) { entityData.set(BREAKABLE, breakable); }

    public void moveToLight(Vec3 target, long startTick) {
        // The base is the block containing the statue's current position, and both endpoints are
        // stored relative to it. A new call therefore restarts the move from wherever the statue
        // stands.
        BlockPos base = BlockPos.containing(position());
        entityData.set(BASE, base);
        entityData.set(FROM, relative(position(), base));
        entityData.set(TO, relative(target, base));
        entityData.set(MOVING_AT, startTick);
    }

    /** Interpolates the position across the 40-tick move. */
    public void advanceMovement(long currentTick) {
        if (movementStartTick() < 0L) return;
        // For example, with a start of 100 and a current tick of 110, progress is 0.25 along the
        // path. Before the start it holds at the origin, and from tick 140 onward it rests on the
        // target.
        double progress = Math.clamp((currentTick - movementStartTick()) / 40.0D, 0.0D, 1.0D);
        setPos(movementOrigin().lerp(movementTarget(), progress));
    }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // The battle's clock, not the level's game time, drives the position here.
            if (battle != null && battle.owns(this)) advanceMovement(battle.now());
            else discard();
        }
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Zero or negative damage is ignored. Whether the hit breaks the statue is decided by the
        // battle.
        return amount > 0.0F && battle != null && battle.breakStatue(this, source);
    }
    /**
     * Because it is not saved, a statue never outlives an unload and cannot come back without a
     * battle.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}

    /**
     * Rebuilds an absolute position by adding the stored offset to the synced base block.
     */
    private Vec3 point(Vector3fc relative) {
        BlockPos base = entityData.get(BASE);
        return new Vec3(base.getX() + relative.x(), base.getY() + relative.y(),
                base.getZ() + relative.z());
    }

    private static Vector3f relative(Vec3 point, BlockPos base) {
        return new Vector3f((float) (point.x - base.getX()), (float) (point.y - base.getY()),
                (float) (point.z - base.getZ()));
    }
}
