/*
 * A melee mob tied to one challenger and one challenge session. Its goal list is empty, so
 * advanceCombat, which customServerAiStep calls once per game tick, does all of its turning,
 * pathing and attacking. Until bindChallenge supplies a challenger, every combat step only halts
 * movement. Each attack is a delayed swing: the tick the swing starts goes into synced entity
 * data, which swingStartedAt reads, and damage lands HIT_TICK ticks later only if the challenger
 * is still reachable. pauseForExit stops the rat, and canAttack also asks BossChallengeManager
 * whether the session's rat fight is still active.
 */
package dev.carmen.entity;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.core.boss.RatHuntRules;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RatEntity extends PathfinderMob implements Enemy {
    /**
     * Synced tick at which the current swing began; -1 means no swing.
     */
    private static final EntityDataAccessor<Long> SWING_START =
            SynchedEntityData.defineId(RatEntity.class, EntityDataSerializers.LONG);
    private final RatHuntRules.Variant variant;
    private UUID owner;
    private UUID session;
    private ServerPlayer challenger;
    private boolean paused;
    private boolean hitPending;
    /**
     * Both ticks start at Long.MIN_VALUE, so the first combat tick passes the once-per-tick guard
     * and the first reachable tick can start a swing at once.
     */
    private long lastTick = Long.MIN_VALUE;
    private long nextAttack = Long.MIN_VALUE;

    public RatEntity(EntityType<? extends RatEntity> type, Level level, RatHuntRules.Variant variant) {
        super(type, level);
        this.variant = variant;
        this.xpReward = RatHuntRules.EXPERIENCE;
        // With persistence required and checkDespawn emptied, the rat stays loaded, while
        // shouldBeSaved returning false keeps it out of saved chunk data.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, RatHuntRules.HEALTH)
                .add(Attributes.ARMOR, RatHuntRules.ARMOR)
                .add(Attributes.ATTACK_DAMAGE, RatHuntRules.DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, RatHuntRules.MOVEMENT_SPEED)
                .add(Attributes.FOLLOW_RANGE, 128.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SWING_START, -1L);
    }

    /**
     * The token must be non-null; the owner's UUID and session feed the manager check in
     * canAttack, and the player reference is what the rat chases and hits.
     */
    public void bindChallenge(UUID token, ServerPlayer player) {
        this.session = Objects.requireNonNull(token);
        this.owner = player.getUUID();
        this.challenger = player;
        this.setTarget(player);
    }

    public UUID ownerId() {
        return owner;
    }

    public UUID sessionId() {
        return session;
    }

    public RatHuntRules.Variant variant() {
        return variant;
    }

    public long swingStartedAt() {
        return entityData.get(SWING_START);
    }

    public boolean paused() {
        return paused;
    }

    /**
     * Drops any pending hit and resets the synced swing marker, so no damage lands after the
     * pause. No code in this class sets paused back to false.
     */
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
    public boolean canAttack(LivingEntity target) {
        // Only the bound challenger is a valid target, and only while it is alive, not a
        // spectator, the rat is not paused and the manager reports the fight active.
        return target == challenger && target.isAlive() && !challenger.isSpectator() && !paused
                && BossChallengeManager.ratsCombatActive(owner, session);
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        // Forward input is set to 1 whenever speed is positive and 0 otherwise, so stopPursuit's
        // setSpeed(0) also clears forward motion.
        setZza(speed > 0.0F ? 1.0F : 0.0F);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        advanceCombat(level.getGameTime());
    }

    public void advanceCombat(long tick) {
        // Repeated or older ticks are ignored, which keeps cooldown and hit timing tied to game
        // time even if this is called more than once per tick.
        if (tick <= lastTick || !isAlive()) {
            return;
        }
        lastTick = tick;
        // When the challenger is missing, in another level or not attackable, the pending hit is
        // cancelled and the rat stands still; the synced swing marker is left unchanged.
        if (challenger == null || challenger.level() != level() || !canAttack(challenger)) {
            hitPending = false;
            stopPursuit();
            return;
        }
        setTarget(challenger);
        Vec3 direction = challenger.position().subtract(position());
        // Yaw comes from atan2(-dx, dz). A challenger straight along +Z gives 0 degrees, and one
        // along +X gives -90 degrees.
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setYHeadRot(getYRot());
        yBodyRot = getYRot();

        boolean reachable = isWithinMeleeAttackRange(challenger) && getSensing().hasLineOfSight(challenger);
        if (reachable) {
            stopPursuit();
        } else if (tick % 5L == 0L || getNavigation().isDone()) {
            getNavigation().moveTo(challenger, 1.0);
        }

        long started = swingStartedAt();
        // The swing start is read before a new swing can be recorded below, so a swing never
        // resolves on the tick it starts. If the challenger has left reach by the hit tick, the
        // swing misses.
        if (hitPending && tick >= started + RatHuntRules.HIT_TICK) {
            hitPending = false;
            if (reachable) {
                challenger.hurtServer((ServerLevel) level(), damageSources().mobAttack(this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
            }
        }
        // For example, a swing started at tick 100 with an interval of 20 sets nextAttack to 120.
        if (reachable && tick >= nextAttack) {
            entityData.set(SWING_START, tick);
            hitPending = true;
            nextAttack = tick + RatHuntRules.ATTACK_INTERVAL_TICKS;
        }
    }

    /**
     * Clears the path, puts the move control into its wait state and zeroes forward and strafe
     * input, so the mob stops on the same tick.
     */
    private void stopPursuit() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSpeed(0.0F);
        setXxa(0.0F);
    }
}
