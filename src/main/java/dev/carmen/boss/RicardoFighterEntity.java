/*
 * Runs a boss fighter's combat on the server through its own loop instead of AI goals. Each server
 * AI step calls advanceCombat, which either advances the current timed action (lunging strikes,
 * slams, transform, kneel) or, while idle, applies phase changes, starts a punch or kick once the
 * cooldown has passed, or repaths around the challenger. Action state reaches clients through
 * synchronized data: the motion ordinal, the start tick, an animation clock that is rebased
 * whenever the Revenge speed changes, and a PATH string of position and yaw samples that
 * placements() decodes. The ricardo flag switches on the boss bar, phases, health floor, parry
 * kneel and push immunity. Combat only proceeds after bindChallenge supplies session, owner and
 * challenger, and pauseForExit halts it.
 */
package dev.carmen.boss;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.core.boss.RicardoAnimationMotion;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.core.combat.SweptAttackBox;
import dev.carmen.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RicardoFighterEntity extends PathfinderMob implements Enemy {
    /**
     * Holds a RicardoCombatRules.Motion ordinal; motion() maps it back through values(), so only
     * ordinals of that enum may be written here.
     */
    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.INT);
    /**
     * Tick at which the current action began, -1 until begin first runs.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.LONG);
    /**
     * CLOCK_TICK, CLOCK_SECONDS and CLOCK_SPEED form a piecewise clock: at tick CLOCK_TICK the
     * animation stood at CLOCK_SECONDS and runs at CLOCK_SPEED. Example: tick 100, seconds 0.5,
     * speed 2 gives 0.5 + 10 / 20 * 2 = 1.5 seconds at tick 110.
     */
    private static final EntityDataAccessor<Long> CLOCK_TICK = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> CLOCK_SECONDS = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CLOCK_SPEED = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Semicolon-separated "time,x,y,z,yaw" samples written by remember and parsed by placements.
     */
    private static final EntityDataAccessor<String> PATH = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.STRING);
    /**
     * Defaults to 1, is set to 2 for ricardo in the constructor, and applyPhase only ever raises
     * it.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.INT);
    /**
     * Tick at which TRANSFORM began, -1 when there is no aura; only pauseForExit clears it.
     */
    private static final EntityDataAccessor<Long> AURA_START =
            SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.LONG);
    /**
     * Height captured by beginArrivalSlam and used as the starting point of arrivalY.
     */
    private static final EntityDataAccessor<Float> ARRIVAL_Y =
            SynchedEntityData.defineId(RicardoFighterEntity.class, EntityDataSerializers.FLOAT);

    /** A synchronized position and yaw sample along the current action. */
    public record Placement(double time, Vec3 position, float yaw) {}

    /**
     * Shown only to the owner and only for ricardo; tick keeps its progress in line with health.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(),
            Component.translatable("entity.carmen.ricardo_boss"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private final boolean ricardo;
    private UUID owner;
    private UUID session;
    /**
     * The only entity canAttack accepts, so every strike and slam targets this player.
     */
    private ServerPlayer challenger;
    private boolean paused;
    private boolean ultimateFinished;
    /**
     * True only while hurtServer passes damage on to super, so setHealth applies the floor to
     * damage and not to direct health changes. The previous value is restored so that a nested
     * call keeps the outer state.
     */
    private boolean receivingDamage;

    /**
     * Last tick advanceCombat handled; it blocks a second run in the same tick, and clock() uses
     * it so that timing never moves backwards.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Earliest tick an idle fighter may attack; Long.MIN_VALUE means no cooldown is pending, which
     * refreshRevengeTiming leaves alone.
     */
    private long nextAttack = Long.MIN_VALUE;
    /**
     * Kept with baseCooldownTicks so a pending cooldown can be recomputed from its unscaled base
     * when the Revenge stacks change.
     */
    private long cooldownStarted;
    /**
     * Tick of the advanceCombat call in progress, Long.MIN_VALUE otherwise.
     */
    private long advancingAt = Long.MIN_VALUE;
    private int baseCooldownTicks;
    /**
     * Yaw held while a lunge, slam or transform is committed.
     */
    private float lockedYaw;

    /**
     * Lunge state, set at a strike's release; lungeProgress keeps the last progress fraction so
     * each step moves only by the increment.
     */
    private boolean lungeLocked;
    private double plannedDistance;
    private double lungeProgress;
    private Vec3 lungeDirection = Vec3.ZERO;
    private int strikeIndex;
    private int soundIndex;
    /**
     * Parries counted across punches and kicks until the kneel threshold is met.
     */
    private int parries;
    /**
     * Slam state: slamLocked fixes the target once SLAM_LOCK passes, and slamHit makes the impact
     * check run at most once.
     */
    private boolean slamLocked;
    private boolean slamHit;
    private Vec3 slamStart;
    private Vec3 slamTarget;
    /**
     * Positions from release to hit of the current strike, tested pairwise by sweptContact.
     */
    private final List<Vec3> strikePath = new ArrayList<>();

    /**
     * Samples for the current action in increasing time, mirrored into PATH.
     */
    private final List<Placement> placements = new ArrayList<>();
    /** Last decoded PATH value and its parsed placements. */
    private String parsedPath = "";
    private List<Placement> cachedPath = List.of();

    /**
     * The constructor sets health directly; receivingDamage is false here, so no floor applies.
     */
    public RicardoFighterEntity(EntityType<? extends RicardoFighterEntity> type, Level level, boolean ricardo) {
        super(type, level);
        this.ricardo = ricardo;
        setPersistenceRequired();
        xpReward = 0;
        if (ricardo) entityData.set(PHASE, 2);
        moveControl = new CombatMoveControl();
        setHealth(ricardo ? RicardoCombatRules.HEALTH : RicardoCombatRules.BROTHER_HEALTH);
    }

    /**
     * Ricardo gets armor and full knockback resistance; the other variant has neither and uses
     * BROTHER_HEALTH.
     */
    public static AttributeSupplier.Builder createAttributes(boolean ricardo) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, ricardo ? RicardoCombatRules.HEALTH : RicardoCombatRules.BROTHER_HEALTH)
                .add(Attributes.ARMOR, ricardo ? RicardoCombatRules.ARMOR : 0.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.18D)
                .add(Attributes.FOLLOW_RANGE, 240.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, ricardo ? 1.0D : 0.0D)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, ricardo ? 1.0D : 0.0D);
    }

    /**
     * For ricardo, MAX_HEALTH always reads as RicardoCombatRules.HEALTH, whatever modifiers the
     * attribute carries.
     */
    @Override public double getAttributeValue(Holder<Attribute> attribute) {
        return ricardo && attribute.equals(Attributes.MAX_HEALTH) ? RicardoCombatRules.HEALTH : super.getAttributeValue(attribute);
    }

    /**
     * Defaults: no action start (-1), empty path, phase 1, clock speed 1 and no aura.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MOTION, 0);
        builder.define(START, -1L);
        builder.define(PATH, "");
        builder.define(PHASE, 1);
        builder.define(CLOCK_TICK, 0L);
        builder.define(CLOCK_SECONDS, 0F);
        builder.define(CLOCK_SPEED, 1F);
        builder.define(AURA_START, -1L);
        builder.define(ARRIVAL_Y, 0F);
    }

    public boolean isRicardo() { return ricardo; }
    public UUID ownerId() { return owner; }
    public UUID sessionId() { return session; }
    public int phase() { return entityData.get(PHASE); }
    public int parryCount() { return parries; }
    public RicardoCombatRules.Motion motion() { return RicardoCombatRules.Motion.values()[entityData.get(MOTION)]; }
    public long actionStartedAt() { return entityData.get(START); }
    public long nextAttackAt() { return nextAttack; }
    public int revengeStacks() { return RicardoStatusEffects.stacks(this); }
    /** The animation clock advances at this synchronized speed. */
    public float animationSpeed() { return entityData.get(CLOCK_SPEED); }
    /** Tick at which the current action's animation reaches its end. */
    public long actionEndsAt() {
        // Converts the remaining animation seconds into ticks at the current speed and rounds up;
        // the small subtraction keeps a result just above a whole number from adding a tick.
        // Example: duration 2.0, clock seconds 0.5, speed 1.5 gives 1.5 * 20 / 1.5 = 20 ticks
        // after CLOCK_TICK.
        return entityData.get(CLOCK_TICK) + (long) Math.ceil(
                ((motion().duration(ricardo) - entityData.get(CLOCK_SECONDS)) * 20.0 / animationSpeed()) - 1.0E-5);
    }
    /**
     * Extrapolates from the last clock rebase and clamps to between 0 and the motion's duration;
     * it always returns 0 while idle.
     */
    public double animationSeconds(double gameTime) {
        if (motion() == RicardoCombatRules.Motion.IDLE) return 0;
        return Math.clamp(entityData.get(CLOCK_SECONDS) +
                (gameTime - entityData.get(CLOCK_TICK)) / 20.0 * animationSpeed(), 0, motion().duration(ricardo));
    }
    /**
     * Never earlier than the last tick advanceCombat handled.
     */
    private long clock() { return Math.max(level().getGameTime(), lastTick); }
    /** Animation speed for the current motion under the current Revenge stacks. */
    private float desiredAnimationSpeed() {
        return (float) RicardoCombatRules.revengeAttackSpeed(motion(), revengeStacks());
    }
    /** Rebases the animation clock when the speed changes and rescales a pending cooldown. */
    private void refreshRevengeTiming(long gameTime) {
        // The elapsed seconds are read under the old speed before the new speed is written; with
        // the order reversed, the time since CLOCK_TICK would be rescaled and the animation would
        // jump.
        float desired = desiredAnimationSpeed();
        if (desired != animationSpeed()) {
            double seconds = animationSeconds(gameTime);
            entityData.set(CLOCK_SECONDS, (float) seconds);
            entityData.set(CLOCK_TICK, gameTime);
            entityData.set(CLOCK_SPEED, desired);
        }
        // While idle, the pending cooldown is rebuilt from the unscaled base, so repeated
        // refreshes do not compound.
        if (motion() == RicardoCombatRules.Motion.IDLE && nextAttack != Long.MIN_VALUE) {
            nextAttack = cooldownStarted + RicardoCombatRules.revengePacingTicks(baseCooldownTicks, revengeStacks());
        }
    }
    public boolean ultimateFinished() { return ultimateFinished; }
    /**
     * While this holds, hurtServer rejects all damage: during TRANSFORM or SLAM, or once health is
     * at or below PHASE_THREE_HEALTH, until the ultimate slam has finished. It is never true for
     * the other variant.
     */
    public boolean transitionProtected() {
        return ricardo && !ultimateFinished && (motion() == RicardoCombatRules.Motion.TRANSFORM
                || motion() == RicardoCombatRules.Motion.SLAM || getHealth() <= RicardoCombatRules.PHASE_THREE_HEALTH);
    }
    /** Seconds since the transform aura began, or -1 when there is none. */
    public double auraSeconds(double gameTime) {
        // Also -1 for the other variant or a dead fighter.
        long started = entityData.get(AURA_START);
        return ricardo && isAlive() && started >= 0 ? Math.max(0, (gameTime - started) / 20.0) : -1;
    }
    public float healthFloor() { return ricardo ? RicardoCombatRules.healthFloor(ultimateFinished) : 0; }
    /** Caps damage so health never drops below the current floor. */
    public float capHealthDamage(float amount) {
        // Example: health 120, floor 100 and amount 50 give 20; with health already at or below
        // the floor, the result is 0.
        return Math.max(0, Math.min(amount, getHealth() - healthFloor()));
    }
    /** Slam destination locked at the tracking point, or null. */
    public Vec3 lockedSlamTarget() { return slamTarget; }
    /** Arrival Y for the given animation seconds, falling from the captured start height to the ground. */
    public double arrivalY(double seconds) {
        // A fixed ground height, the same value beginArrivalSlam uses for slamTarget and remember
        // uses for sampled arrival positions.
        double groundY = 65.0;
        return Mth.lerp(RicardoCombatRules.arrivalFallProgress(seconds), entityData.get(ARRIVAL_Y), groundY);
    }
    /**
     * The start height is captured before begin, and the slam is started at SLAM_LOCK seconds so
     * the tracking part is skipped. slamLocked and slamTarget are set after begin because begin
     * calls clearAttack, which resets them. Gravity stays off until ARRIVAL_SLAM ends or
     * pauseForExit runs.
     */
    void beginArrivalSlam() {
        entityData.set(ARRIVAL_Y, (float) getY());
        begin(RicardoCombatRules.Motion.ARRIVAL_SLAM, level().getGameTime(), RicardoCombatRules.SLAM_LOCK);
        slamLocked = true;
        slamTarget = new Vec3(getX(), 65.0, getZ());
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Scheduling from the current tick makes the first attack wait a full cooldown.
     */
    public void bindChallenge(UUID sessionId, ServerPlayer player) {
        session = sessionId;
        owner = player.getUUID();
        challenger = player;
        setTarget(player);
        scheduleCooldown(level().getGameTime());
    }

    @Override protected void registerGoals() {
        // No default goals; combat is driven by advanceCombat.
    }

    /**
     * Never saved and never despawned, so the fight exists only while the entity stays loaded.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public void checkDespawn() {}

    /**
     * Requires the bound challenger, alive and not spectating, no pause, and BossChallengeManager
     * reporting combat active for this owner and session.
     */
    @Override public boolean canAttack(LivingEntity target) {
        return target == challenger && challenger != null && challenger.isAlive() && !challenger.isSpectator()
                && !paused && BossChallengeManager.ricardoCombatActive(owner, session);
    }

    /**
     * Ricardo rejects harmful effects that BossDebuffSupport does not support; all other effects
     * go to the usual checks.
     */
    @Override public boolean canBeAffected(MobEffectInstance effect) {
        if (ricardo && !BossDebuffSupport.isSupported(effect)
                && effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return false;
        return super.canBeAffected(effect);
    }

    /**
     * Ricardo cannot be pushed or knocked back; the other variant behaves normally.
     */
    @Override public boolean isPushable() { return !ricardo && super.isPushable(); }
    @Override public void push(Entity entity) { if (!ricardo) super.push(entity); }
    @Override public void knockback(double strength, double x, double z) { if (!ricardo) super.knockback(strength, x, z); }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Non-finite or non-positive amounts are rejected before any state changes.
        if (paused || transitionProtected() || !Float.isFinite(amount) || amount <= 0) return false;
        boolean previous = receivingDamage;
        receivingDamage = true;
        try {
            float health = getHealth();
            float absorption = getAbsorptionAmount();
            // Incoming damage is scaled by the Revenge multiplier for the current stacks.
            boolean damaged = super.hurtServer(level, source,
                    (float) (amount * RicardoCombatRules.revengeIncomingDamage(revengeStacks())));
            // RicardoStatusEffects is notified only when health or absorption actually fell, and
            // timing is refreshed with clock() because damage can arrive outside advanceCombat.
            if (!paused && isAlive() && (getHealth() < health || getAbsorptionAmount() < absorption)) {
                RicardoStatusEffects.hurt(this);
                refreshRevengeTiming(clock());
            }
            return damaged;
        } finally {
            receivingDamage = previous;
        }
    }

    /** Ordinary attacks may reach, but never overlap, the exact phase boundary. */
    @Override public void setHealth(float health) {
        // Example: floor 100, health 110, and a hit that would leave 95 sets health to 100.
        if (receivingDamage) health = Math.max(healthFloor(), health);
        super.setHealth(health);
    }

    @Override public void setSpeed(float speed) {
        super.setSpeed(speed);
        // Forward input is 1 whenever speed is positive and 0 otherwise.
        setZza(speed > 0 ? 1 : 0);
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        advanceCombat(level.getGameTime());
    }

    /**
     * Boss bar progress is health divided by HEALTH, clamped to 0..1, and the bar is emptied while
     * the fighter is dead or paused.
     */
    @Override public void tick() {
        super.tick();
        if (ricardo && !level().isClientSide()) {
            bossBar.setProgress(Mth.clamp(getHealth() / RicardoCombatRules.HEALTH, 0, 1));
            if (!isAlive() || paused) bossBar.removeAllPlayers();
        }
    }

    @Override public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only the owner is added, and only while the fighter is alive and not paused.
        if (ricardo && player.getUUID().equals(owner) && isAlive() && !paused) bossBar.addPlayer(player);
    }

    @Override public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    public void pauseForExit() {
        // Gravity is restored before MOTION is overwritten, because the check reads the current
        // motion.
        if (motion() == RicardoCombatRules.Motion.ARRIVAL_SLAM) setNoGravity(false);
        paused = true;
        bossBar.removeAllPlayers();
        clearAttack();
        entityData.set(MOTION, RicardoCombatRules.Motion.IDLE.ordinal());
        stopMovement();
        entityData.set(AURA_START, -1L);
        // Drop Revenge and restore the normal timing.
        removeEffect(ModEffects.REVENGE);
        // With Revenge removed and the motion idle, this resets the clock speed and rescales any
        // pending cooldown to its base pacing.
        refreshRevengeTiming(clock());
    }

    public void advanceCombat(long gameTime) {
        // A repeated call in the same tick, or any call after death, does nothing.
        if (gameTime <= lastTick || !isAlive()) return;
        lastTick = gameTime;
        advancingAt = gameTime;
        try {
            // Without a valid challenger, the fighter stands still and no action or cooldown
            // progresses.
            if (challenger == null || challenger.level() != level() || !canAttack(challenger)) {
                stopMovement();
                return;
            }
            refreshRevengeTiming(gameTime);

            RicardoCombatRules.Motion action = motion();
            if (action != RicardoCombatRules.Motion.IDLE) {
                double seconds = animationSeconds(gameTime);
                stopMovement();
                if (action.slam()) advanceSlam(seconds);
                else if (action == RicardoCombatRules.Motion.TRANSFORM) {
                    advanceAttackSounds(seconds);
                    face(lockedYaw);
                }
                else if (action != RicardoCombatRules.Motion.KNEEL) advanceStrikes(seconds);
                // A handler may have started another action, such as a parry during a strike
                // beginning KNEEL; the old action must not then be finished.
                if (motion() != action) return;

                // The tolerance lets a clock that lands a hair short of the duration still finish
                // the action.
                if (seconds + 1.0E-7 < action.duration(ricardo)) return;
                // TRANSFORM leads straight into SLAM on the same tick.
                if (action == RicardoCombatRules.Motion.TRANSFORM) {
                    begin(RicardoCombatRules.Motion.SLAM, gameTime);
                    return;
                }
                // Finishing SLAM ends transitionProtected and changes the floor returned by
                // healthFloor.
                if (action == RicardoCombatRules.Motion.SLAM) ultimateFinished = true;
                if (action == RicardoCombatRules.Motion.ARRIVAL_SLAM) setNoGravity(false);
                if (action == RicardoCombatRules.Motion.KNEEL) parries = 0;
                // The recovery offset is in the fighter's own frame and is rotated by yaw into
                // world space. Example: yaw 90 and offset (0, 0, 1) give (-1, 0, 0), which matches
                // the forward vector (-sin, cos).
                RicardoAnimationMotion.Offset recovery = RicardoAnimationMotion.recovery(ricardo, action);
                double yaw = Math.toRadians(getYRot());
                move(MoverType.SELF, new Vec3(recovery.x() * Math.cos(yaw) - recovery.z() * Math.sin(yaw), 0,
                        recovery.x() * Math.sin(yaw) + recovery.z() * Math.cos(yaw)));
                clearAttack();
                entityData.set(MOTION, RicardoCombatRules.Motion.IDLE.ordinal());

                // Crossing the HP threshold never interrupts an attack, including Kneel recovery.
                applyPhase(gameTime);
                // applyPhase may have started TRANSFORM; only an idle fighter gets a new cooldown
                // from this tick.
                if (motion() != RicardoCombatRules.Motion.IDLE) return;
                scheduleCooldown(gameTime);
            }

            // The phase is also checked while idle, because damage between actions can cross a
            // threshold. If the phase changed without starting an action, the cooldown is
            // re-rolled with the new phase values but keeps its original start.
            boolean phaseBegan = applyPhase(gameTime);
            if (motion() != RicardoCombatRules.Motion.IDLE) return;
            if (phaseBegan) scheduleCooldown(cooldownStarted);

            // Distance between the two positions as given by distanceTo, which canStartAt judges.
            double horizontalDistance = position().distanceTo(challenger.position());
            faceTarget();
            // An attack needs the cooldown elapsed, an allowed distance and line of sight; punch
            // and kick are chosen evenly at random.
            if (gameTime >= nextAttack && RicardoCombatRules.canStartAt(horizontalDistance) && hasLineOfSight(challenger)) {
                begin(getRandom().nextBoolean() ? RicardoCombatRules.Motion.PUNCH : RicardoCombatRules.Motion.KICK, gameTime);
                return;
            }

            // Repath every five ticks or once the current path is done.
            if (gameTime % 5 == 0 || getNavigation().isDone()) {
                // A phase-3 ricardo chases the challenger directly. Otherwise the fighter heads
                // for a point the pacing distance out along its current bearing, shifted 1.2
                // sideways so it circles. Example: fighter at (10, y, 0), challenger at the
                // origin, pacing 3 gives offset (1, 0, 0), side (0, 0, 1.2) and target (3, y,
                // 1.2).
                if (ricardo && phase() == 3) {
                    getNavigation().moveTo(challenger, 1.0);
                } else {
                    double pacing = ricardo ? RicardoCombatRules.pacingDistance(phase()) : 3.0;
                    Vec3 offset = position().subtract(challenger.position()).multiply(1, 0, 1);
                    // Coincident positions fall back to +z, so normalize never sees a zero vector.
                    if (offset.lengthSqr() < 1.0E-8) offset = new Vec3(0, 0, 1);
                    offset = offset.normalize();
                    Vec3 side = new Vec3(-offset.z, 0, offset.x).scale(1.2);
                    Vec3 target = challenger.position().add(offset.scale(pacing)).add(side);
                    getNavigation().moveTo(target.x, target.y, target.z, 1.0);
                }
            }
            // Face the challenger again after repathing.
            faceTarget();
        } finally {
            // Cleared so that parries outside a step start KNEEL at the current game time.
            advancingAt = Long.MIN_VALUE;
        }
    }

    /**
     * The base is the minimum plus a random value from 0 to the spread inclusive, stored unscaled;
     * only nextAttack carries the Revenge pacing.
     */
    private void scheduleCooldown(long start) {
        cooldownStarted = start;
        baseCooldownTicks = RicardoCombatRules.minimumCooldown(phase(), ricardo) + getRandom()
                .nextInt(RicardoCombatRules.cooldownSpread(phase(), ricardo) + 1);
        nextAttack = start + RicardoCombatRules.revengePacingTicks(baseCooldownTicks, revengeStacks());
    }

    /**
     * Returns whether the phase rose. TRANSFORM starts only from idle, once phase 3 is reached and
     * before the ultimate has finished; the other variant never changes phase.
     */
    private boolean applyPhase(long gameTime) {
        if (!ricardo) return false;
        // The phase never decreases.
        int target = Math.max(phase(), RicardoCombatRules.phase(getHealth()));
        boolean changed = target != phase();
        if (changed) entityData.set(PHASE, target);
        if (target == 3 && !ultimateFinished && motion() == RicardoCombatRules.Motion.IDLE) {
            begin(RicardoCombatRules.Motion.TRANSFORM, gameTime);
        }
        return changed;
    }

    private void begin(RicardoCombatRules.Motion action, long start) { begin(action, start, 0); }
    /**
     * Resets attack state, stops, turns to the challenger and locks that yaw, then starts the
     * synchronized clock at the given seconds with the current Revenge speed.
     */
    private void begin(RicardoCombatRules.Motion action, long start, double seconds) {
        clearAttack();
        stopMovement();
        faceTarget();
        lockedYaw = getYRot();
        entityData.set(MOTION, action.ordinal());
        entityData.set(START, start);
        // The aura starts only with TRANSFORM and runs on through SLAM until pauseForExit clears
        // it.
        if (action == RicardoCombatRules.Motion.TRANSFORM) entityData.set(AURA_START, start);
        entityData.set(CLOCK_TICK, start);
        entityData.set(CLOCK_SECONDS, (float) seconds);
        entityData.set(CLOCK_SPEED, desiredAnimationSpeed());
        placements.clear();
        remember(seconds);
        // advanceSlam interpolates from this position.
        slamStart = position();

        List<RicardoAttackSounds.Cue> cues = RicardoAttackSounds.cues(action, ricardo);
        while (soundIndex < cues.size() && cues.get(soundIndex).seconds() < seconds) soundIndex++;
        advanceAttackSounds(seconds);
    }

    /**
     * Strikes are handled in order, and one step may finish a strike and reach the next release.
     * Before release, the fighter tracks the challenger. At release, yaw and direction are locked
     * and the lunge distance is planned from the current horizontal gap. Each later step moves by
     * the progress increment times the planned distance. Example: planned 4 with progress 0.25
     * then 0.75 moves 1 block, then 2.
     */
    private void advanceStrikes(double seconds) {
        RicardoCombatRules.Strike[] strikes = RicardoCombatRules.strikes(motion(), ricardo);
        while (strikeIndex < strikes.length) {
            RicardoCombatRules.Strike strike = strikes[strikeIndex];
            if (!lungeLocked && seconds >= strike.release()) {
                faceTarget();
                lockedYaw = getYRot();
                lungeDirection = new Vec3(-Math.sin(Math.toRadians(lockedYaw)), 0,
                        Math.cos(Math.toRadians(lockedYaw)));
                plannedDistance = strike.lunge().distance(position().subtract(challenger.position()).horizontalDistance());
                lungeProgress = 0;
                lungeLocked = true;
                strikePath.clear();
                strikePath.add(position());
                remember(strike.release());
            }
            if (!lungeLocked) {
                advanceAttackSounds(seconds);
                faceTarget();
                remember(seconds);
                return;
            }

            face(lockedYaw);
            double position = strike.lunge().progress(seconds);
            move(MoverType.SELF, lungeDirection.scale(plannedDistance * (position - lungeProgress)));
            lungeProgress = position;
            strikePath.add(position());
            // Samples and sounds are capped at the hit time, so nothing is recorded past the
            // strike.
            remember(Math.min(seconds, strike.hit()));
            advanceAttackSounds(Math.min(seconds, strike.hit()));
            if (seconds < strike.hit()) return;

            strikeIndex++;
            lungeLocked = false;
            RicardoCombatRules.Motion before = motion();
            // Damage is sourced at the release position, the first entry of strikePath.
            if (sweptContact(challenger)) hit(challenger, strike.damage(), strikePath.getFirst(), false);
            // The hit may have started KNEEL through a parry, paused the fight or killed the
            // fighter, so the loop must stop.
            if (motion() != before || paused || !isAlive()) return;
        }
        face(lockedYaw);
        remember(seconds);
    }

    /**
     * Sweeps the locked-yaw attack box along each consecutive pair of strike positions against the
     * target's box and also requires line of sight; fewer than two positions give no contact.
     */
    public boolean sweptContact(LivingEntity target) {
        AABB box = target.getBoundingBox();
        for (int i = 1; i < strikePath.size(); i++) {
            Vec3 a = strikePath.get(i - 1), b = strikePath.get(i);
            if (SweptAttackBox.hits(lockedYaw, RicardoCombatRules.REACH, RicardoCombatRules.WIDTH, RicardoCombatRules.HEIGHT, a.x, a.y, a.z, b.x, b.y, b.z,
                        box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) && hasLineOfSight(target)) return true;
        }
        return false;
    }

    /**
     * Tracks the challenger until SLAM_LOCK, then fixes the target at the challenger's X and Z at
     * the starting height. For ARRIVAL_SLAM the lock is already set, so this branch is skipped.
     * Example: lock 1.0 and hit 1.5 give progress 0.5 at 1.25 seconds.
     */
    private void advanceSlam(double seconds) {
        if (!slamLocked && seconds >= RicardoCombatRules.SLAM_LOCK) {
            slamLocked = true;
            faceTarget();
            lockedYaw = getYRot();
            slamTarget = new Vec3(challenger.getX(), slamStart.y, challenger.getZ());
            remember(RicardoCombatRules.SLAM_LOCK);
        }
        if (!slamLocked) {
            advanceAttackSounds(seconds);
            faceTarget();
            remember(seconds);
            return;
        }
        face(lockedYaw);
        double progress = Math.clamp((seconds - RicardoCombatRules.SLAM_LOCK) / (RicardoCombatRules.SLAM_HIT - RicardoCombatRules.SLAM_LOCK), 0, 1);
        Vec3 next = slamStart.lerp(slamTarget, progress);
        boolean arrival = motion() == RicardoCombatRules.Motion.ARRIVAL_SLAM;
        // Moves by the difference to the interpolated point; height changes only during
        // ARRIVAL_SLAM, which follows arrivalY.
        move(MoverType.SELF, new Vec3(next.x - getX(), arrival ? arrivalY(seconds) - getY() : 0, next.z - getZ()));
        if (arrival) {
            // Velocity and fall distance are cleared so the scripted descent carries no fall
            // momentum or fall damage.
            setDeltaMovement(Vec3.ZERO);
            resetFallDistance();
        }
        remember(seconds);
        advanceAttackSounds(seconds);

        if (!slamHit && seconds >= RicardoCombatRules.SLAM_HIT) {
            slamHit = true;
            AABB box = challenger.getBoundingBox();
            // Nearest point of the challenger's box to the fighter horizontally. Example: fighter
            // at x 0 and box minX 2 give x 2, a distance of 2, inside a radius of 3.
            double x = Mth.clamp(getX(), box.minX, box.maxX);
            double z = Mth.clamp(getZ(), box.minZ, box.maxZ);
            // Hit if the challenger overlaps the slam height and lies within the horizontal radius.
            if (box.maxY > getY() && box.minY < getY() + RicardoCombatRules.SLAM_HEIGHT
                    && (x-getX())*(x-getX())+(z-getZ())*(z-getZ()) <= RicardoCombatRules.SLAM_RADIUS * RicardoCombatRules.SLAM_RADIUS) {
                hit(challenger, RicardoCombatRules.SLAM_DAMAGE, position(), true);
            }
        }
    }

    /**
     * Builds a mob-attack damage source positioned at the given point that also reports the
     * explosion tag for slams. The damage is scaled by the Revenge attack multiplier and delivered
     * through RicardoCombat.hit.
     */
    private void hit(ServerPlayer player, float authoredDamage, Vec3 source, boolean explosion) {
        DamageSource base = damageSources().mobAttack(this);
        DamageSource damageSource = new DamageSource(base.typeHolder(), this) {
            @Override public Vec3 getSourcePosition() { return source; }
            @Override public boolean is(TagKey<DamageType> tag) {
                return explosion && tag.equals(DamageTypeTags.IS_EXPLOSION) || super.is(tag);
            }
        };
        RicardoCombat.hit(this, player, damageSource, (float) (authoredDamage * RicardoCombatRules.revengeAttackDamage(revengeStacks())));
    }

    public void onMeleeParried(ServerPlayer player) {
        if (!ricardo || paused || player != challenger
                || (motion() != RicardoCombatRules.Motion.PUNCH && motion() != RicardoCombatRules.Motion.KICK)) return;
        // The threshold is 3 parries, or 6 in phase 3. Example: the third parry in phase 2 resets
        // the count and begins KNEEL, at the tick of any advanceCombat step in progress.
        if (++parries < (phase() == 3 ? 6 : 3)) return;
        parries = 0;
        begin(RicardoCombatRules.Motion.KNEEL, advancingAt == Long.MIN_VALUE ? level().getGameTime() : advancingAt);
    }

    private void advanceAttackSounds(double seconds) {
        List<RicardoAttackSounds.Cue> cues = RicardoAttackSounds.cues(motion(), ricardo);
        // Plays every cue whose time has been reached, within a small tolerance; the index advance
        // makes each cue play once per action.
        while (soundIndex < cues.size() && seconds + 1.0E-7 >= cues.get(soundIndex).seconds()) {
            cues.get(soundIndex++).play(this);
        }
    }

    /**
     * lockedYaw and parries are kept; PATH is emptied so clients drop the old path.
     */
    private void clearAttack() {
        strikeIndex = 0;
        soundIndex = 0;
        lungeLocked = false;
        slamLocked = false;
        slamHit = false;
        strikePath.clear();
        slamTarget = null;
        placements.clear();
        entityData.set(PATH, "");
    }

    private void remember(double time) {
        // Arrival samples use the fixed ground height rather than the current Y.
        Vec3 sampledPosition = motion() == RicardoCombatRules.Motion.ARRIVAL_SLAM
                ? new Vec3(getX(), 65.0, getZ()) : position();
        Placement sample = new Placement(time, sampledPosition, getYRot());
        // Sample times stay strictly increasing: an equal time replaces the last sample and an
        // earlier time is ignored. The whole list is then re-encoded into PATH.
        if (!placements.isEmpty() && time <= placements.getLast().time()) {
            if (time != placements.getLast().time()) return;
            placements.set(placements.size() - 1, sample);
        } else {
            placements.add(sample);
        }
        StringBuilder encoded = new StringBuilder();
        for (Placement p : placements) {
            if (!encoded.isEmpty()) encoded.append(';');
            encoded.append(p.time()).append(',').append(p.position().x).append(',')
                    .append(p.position().y).append(',').append(p.position().z).append(',').append(p.yaw());
        }
        entityData.set(PATH, encoded.toString());
    }

    public List<Placement> placements() {
        String value = entityData.get(PATH);
        // Parses only when PATH changed since the last call; an empty value gives an empty list
        // because blank rows are skipped.
        if (value.equals(parsedPath)) return cachedPath;
        List<Placement> result = new ArrayList<>();
        for (String row : value.split(";")) {
            if (row.isEmpty()) continue;
            String[] p = row.split(",");
            result.add(new Placement(Double.parseDouble(p[0]), new Vec3(Double.parseDouble(p[1]),
                    Double.parseDouble(p[2]), Double.parseDouble(p[3])), Float.parseFloat(p[4])));
        }
        parsedPath = value;
        cachedPath = List.copyOf(result);
        return cachedPath;
    }

    private void faceTarget() {
        Vec3 offset = challenger.position().subtract(position());
        // atan2(-dx, dz) matches the forward vector (-sin, cos). Example: a challenger due +x
        // gives -90 degrees.
        face((float) Math.toDegrees(Math.atan2(-offset.x, offset.z)));
    }

    private void face(float yaw) {
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
    }

    /**
     * The head and body snap to the yaw instead of easing toward it.
     */
    @Override protected void tickHeadTurn(float bodyRotation) {
        yBodyRot = getYRot();
        setYHeadRot(getYRot());
    }

    /**
     * Turns toward the waypoint so the base MoveControl can compute its inputs, then restores the
     * original yaw and rotates those inputs by the turn angle, so the fighter moves toward the
     * waypoint while still facing its chosen yaw.
     */
    private final class CombatMoveControl extends MoveControl {
        CombatMoveControl() { super(RicardoFighterEntity.this); }

        @Override public void tick() {
            float original = getYRot();
            setXxa(0);
            if (operation == MoveControl.Operation.MOVE_TO || operation == MoveControl.Operation.JUMPING) {
                double dx = wantedX - getX();
                double dz = wantedZ - getZ();
                if (dx * dx + dz * dz > 1.0E-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            }
            super.tick();
            // The turn is wrapped to -180..180 degrees. Example: turning 90 degrees with forward 1
            // and sideways 0 gives sideways -1 and forward 0.
            double delta = Math.toRadians(Mth.wrapDegrees(getYRot() - original));
            float sideways = xxa;
            float forward = zza;
            face(original);
            setXxa((float) (sideways * Math.cos(delta) - forward * Math.sin(delta)));
            setZza((float) (forward * Math.cos(delta) + sideways * Math.sin(delta)));
        }
    }

    private void stopMovement() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSpeed(0);
        setXxa(0);
        // Vertical velocity is kept so falling continues.
        setDeltaMovement(new Vec3(0, getDeltaMovement().y, 0));
    }
}
