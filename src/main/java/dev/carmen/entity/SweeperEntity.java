/*
 * A boss mob tied to one challenger and session, driven each game tick by advanceCombat with no
 * vanilla goals. On the server it heals a fixed amount on a fixed tick interval. An attack is a
 * committed swing: once started, the sweeper stands still for SWING_TICKS, facing the yaw stored
 * at the start. At HIT_TICK it plays the attack sound and deals damage only if the challenger lies
 * in the attack box, rotated to that stored yaw, with no blocks between their eyes. The box test
 * is delegated to SweeperHuntRules.hits, and pauseForExit or losing the challenger clears the
 * synced swing marker.
 */
package dev.carmen.entity;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.core.boss.SweeperHuntRules;
import dev.carmen.registry.ModSounds;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SweeperEntity extends PathfinderMob implements Enemy {
    private static final EntityDataAccessor<Long> SWING_START =
            SynchedEntityData.defineId(SweeperEntity.class, EntityDataSerializers.LONG);
    private UUID owner;
    private UUID session;
    private ServerPlayer challenger;
    private boolean paused;
    private boolean hitPending;
    private long lastTick = Long.MIN_VALUE;
    private long nextAttack = Long.MIN_VALUE;
    /**
     * Yaw stored when a swing starts, so the strike keeps its direction even if the challenger
     * moves around the sweeper.
     */
    private float attackYaw;

    public SweeperEntity(EntityType<? extends SweeperEntity> type, Level level) {
        super(type, level);
        this.xpReward = SweeperHuntRules.EXPERIENCE;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, SweeperHuntRules.HEALTH)
                .add(Attributes.ARMOR, SweeperHuntRules.ARMOR)
                .add(Attributes.ATTACK_DAMAGE, SweeperHuntRules.DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, SweeperHuntRules.KNOCKBACK_RESISTANCE)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, SweeperHuntRules.MOVEMENT_SPEED)
                .add(Attributes.FOLLOW_RANGE, 128.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SWING_START, -1L);
    }

    public void bindChallenge(UUID token, ServerPlayer player) {
        session = Objects.requireNonNull(token);
        owner = player.getUUID();
        challenger = player;
        setTarget(player);
    }

    public UUID ownerId() {
        return owner;
    }

    public UUID sessionId() {
        return session;
    }

    public long swingStartedAt() {
        return entityData.get(SWING_START);
    }

    public boolean paused() {
        return paused;
    }

    public void pauseForExit() {
        paused = true;
        hitPending = false;
        entityData.set(SWING_START, -1L);
        stopPursuit();
    }

    @Override
    protected void registerGoals() {
        // Targeting, movement and attacks are driven by advanceCombat.
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void checkDespawn() {
        // Never despawns naturally.
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server for a living sweeper, healing whenever tickCount is a multiple
        // of REGEN_INTERVAL_TICKS.
        if (!level().isClientSide() && isAlive() && tickCount % SweeperHuntRules.REGEN_INTERVAL_TICKS == 0) {
            heal(SweeperHuntRules.REGEN_HEALTH);
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only the bound challenger is a valid target, and only while it is alive, not a
        // spectator, the sweeper is not paused and the manager reports the fight active.
        return target == challenger && target != null && target.isAlive() && !challenger.isSpectator()
                && !paused && BossChallengeManager.sweepersCombatActive(owner, session);
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed > 0.0F ? 1.0F : 0.0F);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        advanceCombat(level.getGameTime());
    }

    public void advanceCombat(long tick) {
        // Runs at most once per game tick. lastTick starts at Long.MIN_VALUE so the first tick
        // passes.
        if (tick <= lastTick || !isAlive()) {
            return;
        }
        lastTick = tick;
        if (challenger == null || challenger.level() != level() || !canAttack(challenger)) {
            hitPending = false;
            // Unlike the pending-hit reset alone, this also resets the synced swing marker to -1,
            // so swingStartedAt reports no swing while the sweeper is idle.
            entityData.set(SWING_START, -1L);
            stopPursuit();
            return;
        }
        setTarget(challenger);
        long started = swingStartedAt();
        // Inside the swing window the method returns before any re-aiming or pathing. For example,
        // a swing started at tick 200 with SWING_TICKS 30 keeps the sweeper locked on ticks 201 to
        // 229.
        if (started >= 0L && tick < started + SweeperHuntRules.SWING_TICKS) {
            stopPursuit();
            face(attackYaw);
            // The hit resolves once, on the first tick at or after started + HIT_TICK. The sound
            // plays at the sweeper's mid-height whether or not the strike connects.
            if (hitPending && tick >= started + SweeperHuntRules.HIT_TICK) {
                hitPending = false;
                ((ServerLevel) level()).playSound(null, getX(), getY() + getBbHeight() * 0.5, getZ(),
                        ModSounds.SWEEPER_ATTACK.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                // Both checks use the swing's stored yaw and the positions at the hit tick, so
                // stepping out of the box during the windup avoids the damage.
                if (inAttackBox(challenger, attackYaw) && clearLineOfSight(challenger)) {
                    challenger.hurtServer((ServerLevel) level(), damageSources().mobAttack(this),
                            (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                }
            }
            return;
        }

        // Past the swing window, any hit that was not resolved inside it is discarded.
        hitPending = false;
        Vec3 direction = challenger.position().subtract(position());
        face((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        // Reach is tested with the yaw just set, so the sweeper attacks only when the challenger
        // is inside the box in front of it.
        boolean reachable = inAttackBox(challenger, getYRot()) && clearLineOfSight(challenger);
        if (reachable) {
            stopPursuit();
            // A swing starts only when the challenger is reachable and the cooldown has elapsed;
            // the current yaw is stored for the whole swing.
            if (tick >= nextAttack) {
                attackYaw = getYRot();
                entityData.set(SWING_START, tick);
                hitPending = true;
                nextAttack = tick + SweeperHuntRules.ATTACK_INTERVAL_TICKS;
            }
        } else if (tick % 5L == 0L || getNavigation().isDone()) {
            getNavigation().moveTo(challenger, 1.0);
        }
    }

    public boolean inAttackBox(LivingEntity target, float yaw) {
        // Moves the target's box into coordinates relative to the sweeper's position, so hits
        // receives an offset box plus a yaw.
        AABB bounds = target.getBoundingBox().move(-getX(), -getY(), -getZ());
        return SweeperHuntRules.hits(yaw, bounds.minX, bounds.minY, bounds.minZ,
                bounds.maxX, bounds.maxY, bounds.maxZ);
    }

    private boolean clearLineOfSight(LivingEntity target) {
        // Casts from eye to eye against block colliders, ignoring fluids and this entity; a MISS
        // means no block is in the way.
        return level().clip(new ClipContext(getEyePosition(), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    private void face(float yaw) {
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
    }

    private void stopPursuit() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSpeed(0.0F);
        setXxa(0.0F);
    }
}
