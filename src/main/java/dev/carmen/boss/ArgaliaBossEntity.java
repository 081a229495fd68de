/*
 * Runs a boss mob that fights only the one player bound as its owner, driven once per game tick
 * from customServerAiStep through advanceBattle into a motion state machine. Phase one chains
 * ArgaliaBossRules attacks, hooks and pacing. When health reaches the transition floor, the boss
 * kneels, transforms and moves to phase two: sweep combos, expanding wave rings and two fixed
 * eruptions that launch the target. State that clients need for animation is written to synched
 * entity data, some of it as comma-separated strings. Clients extrapolate animation time and wave
 * radius from an anchor tick and a speed. The owner's resonance stacks raise attack, pacing, wave
 * and movement speed, and health floors keep damage from skipping a phase step.
 */
package dev.carmen.boss;

import dev.carmen.combat.ArgaliaPhaseTwoRange;
import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.ArgaliaBossRules;
import dev.carmen.core.boss.ArgaliaSecondPhaseRules;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ArgaliaBossEntity extends PathfinderMob {
    /**
     * Also the denominator of the boss bar's progress fraction in tick.
     */
    public static final float MAX_HEALTH = 1_000.0F;
    /**
     * Footprint width and depth are combined with the yaw in makeBoundingBox, so the hitbox is not
     * square.
     */
    public static final double WIDTH = 0.90D;
    public static final double HEIGHT = 3.00D;
    public static final double DEPTH = 0.65D;
    /**
     * Fixed modifier id, so refreshResonanceMovement can look up and replace its own bonus rather
     * than stacking copies.
     */
    private static final Identifier RESONANCE_MOVEMENT = Identifier.parse("carmen:argalia_resonance_movement");

    /**
     * Owner UUID as text; the empty string means no owner and makes ownerId return null.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.STRING);
    /**
     * MOTION, ATTACK and SECOND_ATTACK hold enum ordinals that are read back through values(), so
     * reordering those enums changes what each stored number means.
     */
    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.INT);
    /**
     * START and UNTIL are game ticks at which the current motion began and is due to end.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> UNTIL = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    /**
     * Animation clock anchor: the animation was at CLOCK_SECONDS at game tick CLOCK_TICK and runs
     * at CLOCK_SPEED from there, which lets animationSeconds extrapolate it on either side.
     */
    private static final EntityDataAccessor<Long> CLOCK_TICK = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> CLOCK_SECONDS = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CLOCK_SPEED = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SECOND_PHASE = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AURA = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SECOND_ATTACK = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.INT);
    /**
     * Tick of the transformation burst, or -1 when none.
     */
    private static final EntityDataAccessor<Long> BURST_AT = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    /**
     * Eruption origin as "x,y,z"; the three ERUPTION_* ticks that follow use -1 for not yet set.
     */
    private static final EntityDataAccessor<String> ERUPTION = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> ERUPTION_START = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> ERUPTION_FIRE = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> ERUPTION_RECOVER = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> HOVER_OFFSET = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Hook target and destination are "x,y,z" strings, empty when unset; HOOK_PULL_AT is -1 until
     * a phase-two hook stun lands.
     */
    private static final EntityDataAccessor<String> HOOK_TARGET = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> HOOK_DESTINATION = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> HOOK_PULL_AT = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    /**
     * Wave groups encoded as "id,x,y,z,startTravel" rows joined by ';', plus the shared travel
     * value at WAVE_TICK and its speed, which clients extrapolate in waveSnapshots.
     */
    private static final EntityDataAccessor<String> WAVE_GROUPS = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> WAVE_TRAVEL = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> WAVE_TICK = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> WAVE_SPEED = SynchedEntityData.defineId(ArgaliaBossEntity.class, EntityDataSerializers.FLOAT);

    /**
     * CONDUCTING, ERUPTING and ERUPTION_RECOVERY are only entered in phase two; reaching them
     * through the phase-one switch throws.
     */
    public enum Motion {
        PURSUING,
        ATTACKING,
        PACING,
        STAGGERED,
        TRANSITION_KNEEL,
        TRANSFORMING,
        CONDUCTING,
        ERUPTING,
        ERUPTION_RECOVERY
    }

    /**
     * Ordinal order matters: advanceSecondAttack steps RIGHT_SWEEP to LEFT_SWEEP to OVERHEAD by
     * ordinal + 1, and HOOK restarts the combo at RIGHT_SWEEP. HOOK carries zero damage because it
     * stuns and pulls instead of striking.
     */
    public enum PhaseTwoAttack {
        RIGHT_SWEEP("conduct_sweep", ArgaliaSecondPhaseRules.SWEEP_DAMAGE),
        LEFT_SWEEP("conduct_reverse", ArgaliaSecondPhaseRules.SWEEP_DAMAGE),
        OVERHEAD("conduct_cleave", ArgaliaSecondPhaseRules.OVERHEAD_DAMAGE),
        HOOK("conduct_hook", 0.0F);

        private final String id;
        private final float damage;

        PhaseTwoAttack(String id, float damage) {
            this.id = id;
            this.damage = damage;
        }

        public String animationId() {
            return id;
        }

        public float damage() {
            return damage;
        }

        /**
         * Converted to ticks by ceil(seconds × 20) in beginSecondAttack; the hook's 1.50 s becomes
         * 30 ticks.
         */
        public double durationSeconds() {
            return this == HOOK ? 1.50D : ArgaliaSecondPhaseRules.STROKE_SECONDS;
        }

        /**
         * Animation time after which the boss stops turning to track the target.
         */
        public double lockSeconds() {
            return this == HOOK ? 0.35D : ArgaliaSecondPhaseRules.STROKE_LOCK_SECONDS;
        }

        /**
         * Animation time at which the strike, or the hook's stun, is resolved once.
         */
        public double hitSeconds() {
            return this == HOOK ? 0.88D : ArgaliaSecondPhaseRules.STROKE_HIT_SECONDS;
        }
    }

    /**
     * Client-side view of a wave group; travel is how far its first ring has spread from origin,
     * never below zero.
     */
    public record WaveSnapshot(long id, Vec3 origin, double travel) {}

    /**
     * startTravel is the shared waveTravel value when the group was cast, so a ring's radius is
     * the later travel minus it; hitMask keeps one bit per ring that has already hit.
     */
    private static final class WaveGroup {
        final long id;
        final Vec3 origin;
        final double startTravel;
        int hitMask;

        WaveGroup(long id, Vec3 origin, double startTravel) {
            this.id = id;
            this.origin = origin;
            this.startTravel = startTravel;
        }
    }

    public static final ResourceKey<DamageType> MELEE_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("carmen:argalia_melee"));
    public static final ResourceKey<DamageType> WAVE_DAMAGE = damageType("argalia_wave");
    public static final ResourceKey<DamageType> ERUPTION_DAMAGE = damageType("argalia_eruption");
    public static final ResourceKey<DamageType> BURST_DAMAGE = damageType("argalia_burst");

    /**
     * Resolves the name in the mod's namespace; the registry must hold a matching damage type, or
     * getOrThrow in contactSource fails.
     */
    private static ResourceKey<DamageType> damageType(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("carmen:" + name));
    }

    /**
     * Progress is refreshed each server tick; only the owner is added, in startSeenByPlayer.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            UUID.randomUUID(),
            Component.translatable("entity.carmen.argalia_boss"),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * While set, advanceBattleAt only faces and paces, and hurtServer rejects all damage; restored
     * from save data.
     */
    private boolean challengePaused;
    /**
     * Set when a resonance hit requests a hook and cleared when a hook attack begins or the battle
     * is cleared.
     */
    private boolean hookPending;
    /**
     * Phase-one attack chosen while pursuing; it starts once the target is within its start
     * distance, and every attack start clears it.
     */
    private ArgaliaBossRules.Attack planned;
    /**
     * Guards the hit moment so each attack resolves its strike or stun only once.
     */
    private boolean strikeResolved;
    private boolean facingLocked;
    /**
     * Parries counted toward a stagger: 3 are needed in phase one and 6 in phase two.
     */
    private int parries;
    /**
     * Unscaled pacing length, kept so refreshResonanceTiming can recompute the pacing end when
     * stacks change.
     */
    private int basePacingTicks;
    private Vec3 walkDirection = Vec3.ZERO;
    private Vec3 walkDirectionOld = Vec3.ZERO;
    private boolean hasWalkDirection;
    /**
     * Last tick handled by advanceBattle, so a second call for the same or an earlier tick does
     * nothing.
     */
    private long lastAdvancedAt = Long.MIN_VALUE;
    /**
     * Tick currently being advanced, read by clock(); Long.MIN_VALUE outside advanceBattle.
     */
    private long advancingAt = Long.MIN_VALUE;
    /**
     * Tick a hook stun landed; Long.MIN_VALUE means no pull is running, and attacks cannot end
     * while one is.
     */
    private long pullStartedAt = Long.MIN_VALUE;
    /**
     * True only inside hurtServer, which makes setHealth clamp to healthFloor.
     */
    private boolean receivingDamage;
    /**
     * The first eruption fires on entering phase two and the last once health reaches
     * LAST_ERUPTION_HEALTH; together they pick healthFloor.
     */
    private boolean firstEruptionFired;
    private boolean lastEruptionFired;
    private final List<WaveGroup> waves = new ArrayList<>();
    /**
     * Ids increase with each cast group; castingWaveId is -1 when no cast from the current
     * CONDUCTING is awaited.
     */
    private long nextWaveId;
    private long castingWaveId = -1L;
    /**
     * waveTravel accumulates from the first advanced tick onward, whether or not any group exists;
     * groups store offsets into it.
     */
    private long waveClock = Long.MIN_VALUE;
    private double waveTravel;
    private double castingWaveTravel;
    private Vec3 blowDirection = Vec3.ZERO;
    private double blowDistance;
    private Vec3 eruptionBase = Vec3.ZERO;
    private long lastBlowAt;
    /**
     * Gravity flag from before the eruption, restored when the boss lands.
     */
    private boolean eruptionWasNoGravity;
    private boolean eruptionHoverActive;
    /**
     * Client-side cache: the last WAVE_GROUPS string decoded and its groups, so waveSnapshots
     * re-parses only when the string changes.
     */
    private String parsedWaveData = "";
    private List<WaveGroup> parsedWaves = List.of();

    public ArgaliaBossEntity(EntityType<? extends ArgaliaBossEntity> type, Level level) {
        super(type, level);
        // Custom move control keeps the body facing the target while attacking or pacing.
        this.moveControl = new AttackMoveControl();
        this.lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                // Keeps the pitch set by face() during attacks; otherwise the default look control
                // resets it each tick.
                return ArgaliaBossEntity.this.motion() != Motion.ATTACKING && super.resetXRotOnTick();
            }
        };
        setPersistenceRequired();
        // receivingDamage is false here, so setHealth applies no floor.
        setHealth(MAX_HEALTH);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Attack damage is 0 because every hit passes its own amount to ArgaliaCombat.hit;
        // knockback resistance of 1 removes knockback.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, ArgaliaBossRules.MOVEMENT_SPEED)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 15.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, "");
        builder.define(MOTION, Motion.PURSUING.ordinal());
        builder.define(ATTACK, ArgaliaBossRules.Attack.STEP_SLASH.ordinal());
        builder.define(START, 0L);
        builder.define(UNTIL, 0L);
        builder.define(CLOCK_TICK, 0L);
        builder.define(CLOCK_SECONDS, 0.0F);
        builder.define(CLOCK_SPEED, 1.0F);
        builder.define(SECOND_PHASE, false);
        builder.define(AURA, false);
        builder.define(SECOND_ATTACK, 0);
        builder.define(BURST_AT, -1L);
        builder.define(ERUPTION, "");
        builder.define(ERUPTION_START, -1L);
        builder.define(ERUPTION_FIRE, -1L);
        builder.define(ERUPTION_RECOVER, -1L);
        builder.define(HOVER_OFFSET, 0.0F);
        builder.define(HOOK_TARGET, "");
        builder.define(HOOK_DESTINATION, "");
        builder.define(HOOK_PULL_AT, -1L);
        builder.define(WAVE_GROUPS, "");
        builder.define(WAVE_TRAVEL, 0.0F);
        builder.define(WAVE_TICK, 0L);
        builder.define(WAVE_SPEED, 1.0F);
    }

    public UUID ownerId() {
        String owner = entityData.get(OWNER);
        // readAdditionalSaveData blanks stored owners that do not parse as a UUID.
        return owner.isEmpty() ? null : UUID.fromString(owner);
    }

    public void bindOwner(UUID owner) {
        // A null owner throws rather than being stored.
        entityData.set(OWNER, Objects.requireNonNull(owner).toString());
    }

    public void pauseForChallengeExit() {
        // Parks the boss: battle state and the owner's resonance are cleared, and it paces with a
        // zero-length timer until the pause ends.
        challengePaused = true;
        clearBattle();
        changeMotion(Motion.PACING, 0);
        stopHorizontal();
    }

    public Motion motion() {
        // Indexes the enum by the synched ordinal.
        return Motion.values()[entityData.get(MOTION)];
    }

    public ArgaliaBossRules.Attack attack() {
        return ArgaliaBossRules.Attack.values()[entityData.get(ATTACK)];
    }

    public long actionStartedAt() {
        return entityData.get(START);
    }

    public long actionEndsAt() {
        return entityData.get(UNTIL);
    }

    public boolean phaseTwo() {
        return entityData.get(SECOND_PHASE);
    }

    public PhaseTwoAttack phaseTwoAttack() {
        return PhaseTwoAttack.values()[entityData.get(SECOND_ATTACK)];
    }

    public long transformationBurstAt() {
        return entityData.get(BURST_AT);
    }

    public boolean auraActive() {
        return entityData.get(AURA);
    }

    public double hoverOffset() {
        return entityData.get(HOVER_OFFSET);
    }

    public Vec3 eruptionOrigin() {
        // Falls back to the current position while no eruption origin is stored.
        return parsePosition(entityData.get(ERUPTION), position());
    }

    public long eruptionStartedAt() {
        return entityData.get(ERUPTION_START);
    }

    public long eruptionFiredAt() {
        return entityData.get(ERUPTION_FIRE);
    }

    public long eruptionRecoverAt() {
        return entityData.get(ERUPTION_RECOVER);
    }

    public Vec3 hookTarget() {
        return parsePosition(entityData.get(HOOK_TARGET), position());
    }

    public Vec3 hookDestination() {
        return parsePosition(entityData.get(HOOK_DESTINATION), position());
    }

    public long hookPullStartedAt() {
        return entityData.get(HOOK_PULL_AT);
    }

    /**
     * A point raised by ORBIT_CENTER_HEIGHT and pushed ORBIT_CENTER_FORWARD along the yaw;
     * strikeSecond checks the overhead attack against it.
     */
    public Vec3 phaseTwoOrbitCenter() {
        return position().add(0.0D, ArgaliaSecondPhaseRules.ORBIT_CENTER_HEIGHT, 0.0D)
                .add(MeleeRange.forward(getYRot()).scale(ArgaliaSecondPhaseRules.ORBIT_CENTER_FORWARD));
    }

    public String animationId() {
        // PURSUING and PACING return an empty id; CONDUCTING, ERUPTING and ERUPTION_RECOVERY get
        // theirs without any phase check.
        return switch (motion()) {
            case ATTACKING -> phaseTwo() ? phaseTwoAttack().animationId() : attack().animationId();
            case STAGGERED -> phaseTwo() ? "floating_stagger" : "stagger";
            case TRANSITION_KNEEL -> "transition_kneel";
            case TRANSFORMING -> "transform";
            case CONDUCTING -> "conduct_waves";
            case ERUPTING -> "conduct_eruption";
            case ERUPTION_RECOVERY -> "eruption_recovery";
            default -> "";
        };
    }

    /**
     * Extrapolates from the synched anchor: stored + (tick − CLOCK_TICK) / 20 × speed, clamped to
     * [0, duration]. Example: anchor 0.5 s at tick 100, speed 1.2, asked at tick 110 gives 0.5 +
     * 0.5 × 1.2 = 1.1 s. Motions without a fixed length clamp only at zero. tick is a double so
     * clients can pass partial ticks.
     */
    public double animationSeconds(double tick) {
        double duration = switch (motion()) {
            case ATTACKING -> attackDuration();
            case STAGGERED -> 3.0D;
            case TRANSITION_KNEEL -> 2.0D;
            case TRANSFORMING -> 1.0D;
            default -> Double.POSITIVE_INFINITY;
        };
        double stored = entityData.get(CLOCK_SECONDS);
        double lastTick = entityData.get(CLOCK_TICK);
        return Math.clamp(stored + (tick - lastTick) / 20.0D * animationSpeed(), 0.0D, duration);
    }

    private double attackDuration() {
        return phaseTwo() ? phaseTwoAttack().durationSeconds() : attack().durationSeconds();
    }

    public float animationSpeed() {
        return entityData.get(CLOCK_SPEED);
    }

    public float resonanceSpeed() {
        return entityData.get(WAVE_SPEED);
    }

    /**
     * When resonance changes the speed, the wave and animation clocks are re-anchored at the
     * current value, so extrapolation continues from where it is rather than jumping.
     */
    private void refreshResonanceTiming(long tick) {
        refreshResonanceMovement(resonanceStacks());

        float waveSpeed = (float) ArgaliaBossRules.attackSpeed(resonanceStacks());
        // The wave anchor is rewritten only when the speed really changes; advanceWaves keeps the
        // travel anchor current on other ticks.
        if (entityData.get(WAVE_SPEED) != waveSpeed) {
            entityData.set(WAVE_TRAVEL, (float) waveTravel);
            entityData.set(WAVE_TICK, tick);
            entityData.set(WAVE_SPEED, waveSpeed);
        }

        if (motion() == Motion.ATTACKING) {
            float speed = (float) ArgaliaBossRules.attackSpeed(resonanceStacks());
            if (speed == animationSpeed()) {
                return;
            }
            // Reads the animation time at the old speed before storing the new anchor and speed.
            double seconds = animationSeconds(tick);
            entityData.set(CLOCK_SECONDS, (float) seconds);
            entityData.set(CLOCK_TICK, tick);
            entityData.set(CLOCK_SPEED, speed);
            // Remaining seconds become ticks at the new speed. Example: duration 2.0 s, at 1.0 s,
            // speed 1.25 gives ceil(16 − 0.00001) = 16, so the attack ends 16 ticks later; the
            // small subtraction keeps rounding noise from adding a tick.
            entityData.set(UNTIL, tick + (long) Math.ceil(((attackDuration() - seconds) * 20.0D / speed) - 1.0E-5D));
        } else if (motion() == Motion.PACING) {
            // Pacing keeps its original start and is re-timed from the unscaled length for the
            // current stacks.
            entityData.set(UNTIL, actionStartedAt() + ArgaliaBossRules.pacingTicks(basePacingTicks, resonanceStacks()));
        }
    }

    private void refreshResonanceMovement(int stacks) {
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        // 10% per stack, capped at 4 stacks (40%), applied as ADD_MULTIPLIED_TOTAL. Example: 3
        // stacks gives 0.3.
        double bonus = 0.1D * Math.clamp(stacks, 0, 4);
        AttributeModifier previous = movement.getModifier(RESONANCE_MOVEMENT);
        // Skips the rewrite when the same bonus is already in place; at zero stacks the old
        // modifier is only removed.
        if (previous != null && previous.amount() == bonus) {
            return;
        }
        movement.removeModifier(RESONANCE_MOVEMENT);
        if (bonus > 0.0D) {
            // Transient, so the bonus is not part of saved attributes.
            movement.addTransientModifier(new AttributeModifier(
                    RESONANCE_MOVEMENT,
                    bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    public int resonanceStacks() {
        return ArgaliaStatusEffects.stacks(ownerPlayer());
    }

    public boolean hookPending() {
        return hookPending;
    }

    public int parryCount() {
        return parries;
    }

    public ServerPlayer ownerPlayer() {
        // Null on the client or without an owner.
        if (!(level() instanceof ServerLevel server) || ownerId() == null) {
            return null;
        }
        // Prefers the current target when it is the owner, to avoid a player-list lookup.
        ServerPlayer player = getTarget() instanceof ServerPlayer target
                && target.getUUID().equals(ownerId())
                ? target
                : server.getServer().getPlayerList().getPlayer(ownerId());
        // The owner only counts while in this level, alive and not a spectator; otherwise the
        // fight clears itself.
        return player == null || player.level() != level() || !player.isAlive() || player.isSpectator() ? null : player;
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void checkDespawn() {
    }
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only the owning ServerPlayer can be attacked.
        return target instanceof ServerPlayer && target.getUUID().equals(ownerId());
    }

    @Override
    public void setTarget(LivingEntity target) {
        // Non-owner targets are silently ignored; null is always accepted.
        if (target == null || canAttack(target)) {
            super.setTarget(target);
        }
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Harmful effects apply only when BossDebuffSupport allows them; beneficial and neutral
        // ones pass; both still go through the default checks.
        return (BossDebuffSupport.isSupported(effect)
                || effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL)
                && super.canBeAffected(effect);
    }

    @Override
    public boolean isPushable() {
        // Along with the empty push and knockback overrides, keeps entities and hits from moving
        // the boss.
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double power, double x, double z) {
    }

    // Axis-aligned bounds of the width-by-depth footprint rotated to the current yaw.
    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        // Example: at yaw 0, halfX = 0.45 and halfZ = 0.325; at yaw 90, halfX = 0.325 and halfZ =
        // 0.45; at yaw 45 both are about (0.90 + 0.65) × 0.707 / 2 ≈ 0.548.
        double yaw = Math.toRadians(getYRot());
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        double halfX = (WIDTH * c + DEPTH * s) / 2.0D;
        double halfZ = (WIDTH * s + DEPTH * c) / 2.0D;
        return new AABB(position.x - halfX, position.y, position.z - halfZ,
                position.x + halfX, position.y + HEIGHT, position.z + halfZ);
    }

    @Override
    public void setYRot(float yaw) {
        super.setYRot(yaw);
        // The box depends on yaw, so it is rebuilt whenever yaw changes.
        setBoundingBox(makeBoundingBox(position()));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage counts only from the owner, with a finite positive amount, while not paused,
        // kneeling or transforming, and only where BossChallengeManager allows the interaction.
        if (challengePaused || motion() == Motion.TRANSITION_KNEEL || motion() == Motion.TRANSFORMING
                || !Float.isFinite(amount) || amount <= 0.0F || ownerId() == null
                || !(source.getEntity() instanceof ServerPlayer player)
                || !player.getUUID().equals(ownerId()) || !BossChallengeManager.allowsInteraction(player, this)) {
            return false;
        }
        // The previous flag is restored in finally, so nested calls cannot leave clamping switched
        // on.
        boolean previous = receivingDamage;
        receivingDamage = true;
        try {
            return super.hurtServer(level, source, amount);
        } finally {
            receivingDamage = previous;
        }
    }

    public float healthFloor() {
        // Before the first eruption, the floor is TRANSITION_HEALTH; after it,
        // LAST_ERUPTION_HEALTH until the last eruption fires, then 0.
        if (phaseTwo() && firstEruptionFired) {
            return lastEruptionFired ? 0.0F : ArgaliaSecondPhaseRules.LAST_ERUPTION_HEALTH;
        }
        return ArgaliaSecondPhaseRules.TRANSITION_HEALTH;
    }

    public float capHealthDamage(float amount) {
        // Example: health 520, floor 500, amount 50 gives 20; health at or below the floor gives
        // 0.
        return Math.max(0.0F, Math.min(amount, getHealth() - healthFloor()));
    }

    @Override
    public void setHealth(float health) {
        if (receivingDamage) {
            // Only damage is clamped; direct setHealth calls elsewhere can go below the floor.
            health = Math.max(healthFloor(), health);
        }
        super.setHealth(health);
    }

    @Override
    public void tick() {
        super.tick();
        // Body and head are pinned to the yaw every tick, so face() alone sets where the model
        // points.
        yBodyRot = getYRot();
        setYHeadRot(getYRot());
        if (!level().isClientSide()) {
            bossBar.setProgress(Math.clamp(getHealth() / MAX_HEALTH, 0.0F, 1.0F));
        }
    }

    public Vec3 walkDirection(float partialTicks) {
        // Interpolates the smoothed movement direction for rendering between ticks.
        return walkDirectionOld.lerp(walkDirection, Math.clamp(partialTicks, 0.0F, 1.0F));
    }

    @Override
    protected void updateWalkAnimation(float distance) {
        // Kept from the previous tick for walkDirection's interpolation.
        walkDirectionOld = walkDirection;
        // No walk cycle while staggered, kneeling, transforming or in phase two.
        if (motion() == Motion.STAGGERED || phaseTwo()
                || motion() == Motion.TRANSITION_KNEEL || motion() == Motion.TRANSFORMING) {
            walkAnimation.stop();
            return;
        }
        Vec3 movement = new Vec3(getX() - xo, 0.0D, getZ() - zo);
        if (movement.lengthSqr() > 1.0E-10D) {
            Vec3 target = movement.normalize();
            // The first movement snaps the direction; later ones ease 40% of the way toward the
            // new heading each tick.
            if (!hasWalkDirection) {
                walkDirection = target;
                walkDirectionOld = target;
                hasWalkDirection = true;
            } else {
                walkDirection = walkDirection.lerp(target, 0.4D);
            }
        }
        super.updateWalkAnimation(distance);
    }

    @Override
    public void handleDamageEvent(DamageSource source) {
        // Restores the walk speed read before the default damage handling, so a hurt event does
        // not change the walk cycle.
        float speed = walkAnimation.speed();
        super.handleDamageEvent(source);
        walkAnimation.setSpeed(speed);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The only built-in caller of the battle loop, once per server AI step.
        advanceBattle(level.getGameTime());
    }

    public void advanceBattle(long tick) {
        // Returns early for ticks already handled, on the client and once dead, so repeated calls
        // in one tick are harmless.
        if (tick <= lastAdvancedAt || !(level() instanceof ServerLevel) || !isAlive()) {
            return;
        }
        lastAdvancedAt = tick;
        long previous = advancingAt;
        advancingAt = tick;
        // advancingAt is restored afterwards, so clock() matches the tick being advanced even if
        // this is re-entered.
        try {
            advanceBattleAt(tick);
        } finally {
            advancingAt = previous;
        }
    }

    private void advanceBattleAt(long tick) {
        ServerPlayer target = ownerPlayer();
        // Losing the owner (offline, other level, dead or spectating) wipes the fight state and
        // stops the boss.
        if (target == null) {
            clearBattle();
            stopHorizontal();
            return;
        }
        setTarget(target);
        // Paused: no waves, timing or attacks, only circling.
        if (challengePaused) {
            face(target);
            paceAround(target, tick);
            return;
        }

        // Timing is refreshed before waves move, so wave travel this tick uses the current
        // resonance speed.
        refreshResonanceTiming(tick);
        advanceWaves(target, tick);

        // Wave hits can pause the challenge or end the fight, so this is checked again before any
        // action.
        if (challengePaused || !isAlive() || !target.isAlive()) {
            return;
        }

        // The transition waits until a running attack ends; advanceAttack starts it then.
        if (!phaseTwo() && getHealth() <= ArgaliaSecondPhaseRules.TRANSITION_HEALTH && motion() != Motion.ATTACKING
                && motion() != Motion.TRANSITION_KNEEL && motion() != Motion.TRANSFORMING) {
            beginTransition();
            return;
        }
        if (phaseTwo()) {
            advanceSecondPhase(target, tick);
            return;
        }

        switch (motion()) {
            case PURSUING -> pursue(target);
            case ATTACKING -> advanceAttack(target, tick);
            case PACING -> {
                face(target);
                if (needsHook(target)) {
                    // A hook request or a far-off target preempts pacing.
                    beginAttack(ArgaliaBossRules.Attack.REACH_HOOK, target);
                } else if (tick >= actionEndsAt()) {
                    changeMotion(Motion.PURSUING, 0);
                    pursue(target);
                } else {
                    paceAround(target, tick);
                }
            }
            case STAGGERED -> {
                stopHorizontal();
                if (tick >= actionEndsAt()) {
                    changeMotion(Motion.PURSUING, 0);
                    pursue(target);
                }
            }
            case TRANSITION_KNEEL -> {
                stopHorizontal();
                if (tick >= actionEndsAt()) {
                    changeMotion(Motion.TRANSFORMING, ArgaliaSecondPhaseRules.TRANSFORM_TICKS);
                }
            }
            case TRANSFORMING -> {
                stopHorizontal();
                face(target);
                if (tick >= actionEndsAt()) {
                    finishTransformation(target, tick);
                }
            }
            // Phase-two motions are unreachable here while SECOND_PHASE is false.
            default -> throw new IllegalStateException("Second-phase action before transformation");
        }
    }

    private void pursue(ServerPlayer target) {
        face(target);
        if (needsHook(target)) {
            beginAttack(ArgaliaBossRules.Attack.REACH_HOOK, target);
            return;
        }
        // The plan is kept across ticks, so the boss walks in until that attack's start distance.
        if (planned == null) {
            planned = choose(null);
        }
        if (distanceTo(target) <= planned.startDistance() && hasLineOfSight(target)) {
            beginAttack(planned, target);
        } else {
            getNavigation().moveTo(target, ArgaliaBossRules.PURSUIT_MULTIPLIER);
        }
    }

    private boolean needsHook(ServerPlayer target) {
        // True when a hook is requested or the squared distance is past the hook threshold.
        return hookPending || ArgaliaBossRules.beyondHookDistance(distanceToSqr(target));
    }

    private ArgaliaBossRules.Attack choose(ArgaliaBossRules.Attack exclude) {
        // Uniform choice from the allowed attacks; passing the current attack as exclude keeps a
        // chain from repeating it.
        List<ArgaliaBossRules.Attack> choices = ArgaliaBossRules.choices(exclude);
        return choices.get(random.nextInt(choices.size()));
    }

    private void beginAttack(ArgaliaBossRules.Attack next, ServerPlayer target) {
        // Resets every per-attack flag, so a new attack never inherits the last one's lock, hit or
        // pull.
        planned = null;
        strikeResolved = false;
        facingLocked = false;
        pullStartedAt = Long.MIN_VALUE;
        if (next == ArgaliaBossRules.Attack.REACH_HOOK) {
            hookPending = false;
        }
        stopHorizontal();
        face(target);
        entityData.set(ATTACK, next.ordinal());
        changeMotion(Motion.ATTACKING, next.durationTicks());
        // changeMotion resets the clock speed to 1, so the current resonance speed is applied at
        // once.
        refreshResonanceTiming(clock());
    }

    private void advanceAttack(ServerPlayer target, long tick) {
        ArgaliaBossRules.Attack current = attack();
        // Attack time in seconds; the lock and hit thresholds below compare against it.
        double local = animationSeconds(tick);

        if (!facingLocked) {
            face(target);
            // The small epsilon absorbs float rounding so a threshold reached exactly is not
            // missed by a tick.
            if (local + 1.0E-6D >= current.lockSeconds()) {
                facingLocked = true;
                playAttackSound(current);
            }
        }

        // Closes in only while beyond the attack's start distance.
        if (distanceTo(target) > current.startDistance()) {
            getNavigation().moveTo(target, ArgaliaBossRules.PURSUIT_MULTIPLIER);
        } else {
            stopHorizontal();
        }

        if (!strikeResolved && local + 1.0E-6D >= current.hitSeconds()) {
            strikeResolved = true;
            if (current == ArgaliaBossRules.Attack.REACH_HOOK) {
                // The hook only stuns; the pull starts only if the stun actually applies.
                if (ZelkovaStatusEffects.stunFor(target, this, ArgaliaBossRules.STUN_TICKS)) {
                    pullStartedAt = tick;
                }
            } else {
                strike(target);
            }
            // A strike can pause the challenge, kill the boss or stagger it, so nothing more runs
            // for this attack then.
            if (motion() != Motion.ATTACKING || challengePaused || !isAlive()) {
                return;
            }
        }

        if (pullStartedAt != Long.MIN_VALUE) {
            pull(target, tick);
        }
        // A running pull holds the attack open past its end time.
        if (tick >= actionEndsAt() && pullStartedAt == Long.MIN_VALUE) {
            // End of attack order: transition first, then a random attack after a hook, then a
            // hook if needed, then a random chain, else pacing.
            if (getHealth() <= ArgaliaSecondPhaseRules.TRANSITION_HEALTH) {
                beginTransition();
            } else if (current == ArgaliaBossRules.Attack.REACH_HOOK) {
                beginAttack(choose(null), target);
            } else if (needsHook(target)) {
                beginAttack(ArgaliaBossRules.Attack.REACH_HOOK, target);
            } else if (ArgaliaBossRules.continues(random.nextDouble())) {
                beginAttack(choose(current), target);
            } else {
                planned = null;
                // Draws a fresh unscaled pacing length, then scales it by the current stacks.
                basePacingTicks = ArgaliaBossRules.pacingTicks(random.nextDouble());
                changeMotion(Motion.PACING, ArgaliaBossRules.pacingTicks(basePacingTicks, resonanceStacks()));
            }
        }
    }

    private void strike(ServerPlayer target) {
        MeleeRange.forward(getYRot());
        // Each attack uses its own reach shape, aimed from the boss's position and yaw, and tested
        // against the target's box.
        boolean contact = switch (attack()) {
            case STEP_SLASH -> new MeleeRange(4.0D, 0.5D, 2.5D, 0.0D, 120.0D)
                    .aimed(this)
                    .contains(target.getBoundingBox());
            case REVERSE_SLASH -> new MeleeRange(6.0D, 0.5D, 2.5D, 0.0D, 180.0D)
                    .aimed(this)
                    .contains(target.getBoundingBox());
            case PURSUIT_CLEAVE -> SwingRange.vertical(7.0D, 3.0D)
                    .aimed(this)
                    .contains(target.getBoundingBox());
            case REACH_HOOK -> false;
        };
        // Damage needs the shape to touch, the target to still be the valid owner, and line of
        // sight.
        if (!contact || target != ownerPlayer() || !hasLineOfSight(target)) {
            return;
        }
        DamageSource damage = new DamageSource(
                level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(MELEE_DAMAGE),
                this
        ) {
            @Override
            public boolean is(TagKey<DamageType> tag) {
                // Reports the cooldown-bypass tag on top of the melee type's own tags.
                return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
            }
        };
        ArgaliaCombat.hit(this, target, damage, attack().damage());
    }

    private void playAttackSound(ArgaliaBossRules.Attack current) {
        SoundEvent sound = switch (current) {
            case STEP_SLASH -> ModSounds.ARGALIA_STEP_SLASH.get();
            case REVERSE_SLASH -> ModSounds.ARGALIA_REVERSE_SLASH.get();
            case PURSUIT_CLEAVE -> ModSounds.ARGALIA_PURSUIT_CLEAVE.get();
            case REACH_HOOK -> ModSounds.ARGALIA_REACH_HOOK.get();
        };
        // Played from one block above the feet, to all nearby players.
        level().playSound(null, getX(), getY() + 1.0D, getZ(), sound, SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    private void playAttackSound(PhaseTwoAttack current) {
        // Phase-two attacks reuse the phase-one sounds.
        playAttackSound(switch (current) {
            case RIGHT_SWEEP -> ArgaliaBossRules.Attack.STEP_SLASH;
            case LEFT_SWEEP -> ArgaliaBossRules.Attack.REVERSE_SLASH;
            case OVERHEAD -> ArgaliaBossRules.Attack.PURSUIT_CLEAVE;
            case HOOK -> ArgaliaBossRules.Attack.REACH_HOOK;
        });
    }

    public void onUnblockedHit(ServerPlayer player) {
        // Counts only during a phase-one ordinary attack with no hook already pending, adding one
        // resonance.
        if (challengePaused || !isAlive() || player != ownerPlayer()
                || motion() != Motion.ATTACKING || !attack().ordinary() || hookPending) {
            return;
        }
        onUnblockedHit(player, 1);
    }

    public void onUnblockedHit(ServerPlayer player, int resonance) {
        if (resonance <= 0 || challengePaused || !isAlive() || player != ownerPlayer()) {
            return;
        }
        // hit returns whether this resonance asks for a hook.
        boolean request = ArgaliaStatusEffects.hit(player, resonance);
        // A request arriving during a hook is dropped rather than queuing a second hook.
        boolean hooking = motion() == Motion.ATTACKING && (phaseTwo()
                ? phaseTwoAttack() == PhaseTwoAttack.HOOK
                : attack() == ArgaliaBossRules.Attack.REACH_HOOK);
        if (!hooking) {
            hookPending |= request;
        }
        // Re-times attack, pacing and waves for the new stack count.
        refreshResonanceTiming(clock());
    }

    public void onMeleeParried(ServerPlayer player) {
        // Hooks and non-ordinary phase-one attacks cannot be parried into a stagger.
        if (challengePaused || !isAlive() || player != ownerPlayer()
                || motion() != Motion.ATTACKING
                || (phaseTwo() && phaseTwoAttack() == PhaseTwoAttack.HOOK)
                || (!phaseTwo() && !attack().ordinary())) {
            return;
        }
        // The pre-increment counts this parry: the third in phase one or the sixth in phase two
        // triggers the stagger.
        if (++parries < (phaseTwo() ? 6 : 3)) {
            return;
        }
        // Any pending pull is cancelled and the count starts over after a stagger.
        parries = 0;
        planned = null;
        pullStartedAt = Long.MIN_VALUE;
        stopHorizontal();
        changeMotion(Motion.STAGGERED, ArgaliaBossRules.STAGGER_TICKS);
    }

    private void beginTransition() {
        planned = null;
        parries = 0;
        pullStartedAt = Long.MIN_VALUE;
        stopHorizontal();
        // Kneeling is followed by TRANSFORMING in the phase-one loop, then finishTransformation.
        changeMotion(Motion.TRANSITION_KNEEL, ArgaliaSecondPhaseRules.KNEEL_TICKS);
    }

    private void finishTransformation(ServerPlayer target, long tick) {
        entityData.set(SECOND_PHASE, true);
        entityData.set(AURA, true);
        entityData.set(BURST_AT, tick);
        // Phase two opens with its first fixed eruption.
        beginEruption(target, tick);
    }

    private boolean fixedEruptionPending() {
        // The first eruption is due as soon as phase two begins; the last becomes due once health
        // is at or below LAST_ERUPTION_HEALTH.
        return phaseTwo() && (!firstEruptionFired
                || !lastEruptionFired && getHealth() <= ArgaliaSecondPhaseRules.LAST_ERUPTION_HEALTH);
    }

    private void advanceSecondPhase(ServerPlayer target, long tick) {
        // A due eruption interrupts only idle motions; attacks, conducting, eruptions and staggers
        // finish first and check again.
        if (motion() != Motion.ATTACKING && motion() != Motion.CONDUCTING
                && motion() != Motion.ERUPTING && motion() != Motion.ERUPTION_RECOVERY
                && motion() != Motion.STAGGERED && fixedEruptionPending()) {
            beginEruption(target, tick);
            return;
        }

        switch (motion()) {
            case PURSUING -> pursueSecond(target);
            case ATTACKING -> advanceSecondAttack(target, tick);
            case PACING -> {
                face(target);
                if (needsHook(target)) {
                    beginSecondAttack(PhaseTwoAttack.HOOK, target);
                } else if (tick >= actionEndsAt()) {
                    changeMotion(Motion.PURSUING, 0);
                    pursueSecond(target);
                } else {
                    paceAround(target, tick);
                }
            }
            case STAGGERED -> {
                stopHorizontal();
                if (tick >= actionEndsAt()) {
                    if (fixedEruptionPending()) {
                        beginEruption(target, tick);
                    } else {
                        changeMotion(Motion.PURSUING, 0);
                        pursueSecond(target);
                    }
                }
            }
            case CONDUCTING -> {
                stopHorizontal();
                face(target);
                // After the windup, a single group is cast at the boss's current position;
                // castingWaveId blocks more casts in the same CONDUCTING.
                if (castingWaveId < 0L && tick >= actionStartedAt() + ArgaliaSecondPhaseRules.WAVE_WINDUP_TICKS) {
                    WaveGroup group = new WaveGroup(++nextWaveId, position(), waveTravel);
                    waves.add(group);
                    castingWaveId = group.id;
                    castingWaveTravel = group.startTravel;
                    syncWaves(tick);
                    // Zero-width check at cast time, so a target already at the origin is tested
                    // before the ring grows.
                    contactWaves(target, waveTravel, waveTravel);
                }
                // The unit ends once the cast ring has spread 16 blocks; UNTIL does not end
                // CONDUCTING.
                if (castingWaveId >= 0L && waveTravel - castingWaveTravel + 1.0E-9D >= 16.0D) {
                    castingWaveId = -1L;
                    finishSecondUnit(target, tick);
                }
            }
            case ERUPTING -> advanceEruption(target, tick);
            case ERUPTION_RECOVERY -> {
                stopHorizontal();
                // The boss descends while the launched target rises.
                lowerAfterEruption(tick);
                if (tick >= actionEndsAt()) {
                    // Lands fully before the next action, even if the descent has not finished.
                    lowerToGround();
                    if (fixedEruptionPending()) {
                        beginEruption(target, tick);
                    } else if (needsHook(target)) {
                        beginSecondAttack(PhaseTwoAttack.HOOK, target);
                    } else {
                        finishSecondUnit(target, tick);
                    }
                }
            }
            default -> throw new IllegalStateException("Invalid second-phase motion " + motion());
        }
    }

    private void pursueSecond(ServerPlayer target) {
        face(target);
        if (needsHook(target)) {
            beginSecondAttack(PhaseTwoAttack.HOOK, target);
        } else if (distanceTo(target) <= 14.0D && hasLineOfSight(target)) {
            chooseSecondUnit(target);
        } else {
            getNavigation().moveTo(target, ArgaliaBossRules.PURSUIT_MULTIPLIER);
        }
    }

    private void chooseSecondUnit(ServerPlayer target) {
        // Either a sweep combo starting at RIGHT_SWEEP or a wave cast.
        if (ArgaliaSecondPhaseRules.choosesCombo(random.nextDouble())) {
            beginSecondAttack(PhaseTwoAttack.RIGHT_SWEEP, target);
        } else {
            stopHorizontal();
            face(target);
            castingWaveId = -1L;
            // The 20 ticks only set UNTIL; conducting ends by wave travel.
            changeMotion(Motion.CONDUCTING, 20);
        }
    }

    private void beginSecondAttack(PhaseTwoAttack next, ServerPlayer target) {
        planned = null;
        strikeResolved = false;
        facingLocked = false;
        pullStartedAt = Long.MIN_VALUE;
        // Clears the previous pull marker so clients do not show an old hook pull.
        entityData.set(HOOK_PULL_AT, -1L);
        if (next == PhaseTwoAttack.HOOK) {
            hookPending = false;
            // Records where the target stood for clients; replaced at lock and again when the stun
            // lands.
            entityData.set(HOOK_TARGET, positionString(target.position()));
            entityData.set(HOOK_DESTINATION, "");
        }
        stopHorizontal();
        face(target);
        entityData.set(SECOND_ATTACK, next.ordinal());
        changeMotion(Motion.ATTACKING, (int) Math.ceil(next.durationSeconds() * 20.0D));
        refreshResonanceTiming(clock());
    }

    private void advanceSecondAttack(ServerPlayer target, long tick) {
        PhaseTwoAttack current = phaseTwoAttack();
        double local = animationSeconds(tick);

        if (!facingLocked) {
            face(target);
            if (local + 1.0E-6D >= current.lockSeconds()) {
                facingLocked = true;
                if (current == PhaseTwoAttack.HOOK) {
                    entityData.set(HOOK_TARGET, positionString(target.position()));
                } else {
                    playAttackSound(current);
                }
            }
        }

        // The hook closes to 2 blocks; sweeps use ATTACK_STOP_DISTANCE.
        double stopDistance = current == PhaseTwoAttack.HOOK ? 2.0D : ArgaliaSecondPhaseRules.ATTACK_STOP_DISTANCE;
        if (distanceTo(target) > stopDistance) {
            getNavigation().moveTo(target, ArgaliaBossRules.PURSUIT_MULTIPLIER);
        } else {
            stopHorizontal();
        }

        if (!strikeResolved && local + 1.0E-6D >= current.hitSeconds()) {
            strikeResolved = true;
            if (current == PhaseTwoAttack.HOOK) {
                playAttackSound(current);
                // Sound plays at the hit moment for the hook, not at the lock.
                if (ZelkovaStatusEffects.stunFor(target, this, ArgaliaBossRules.STUN_TICKS)) {
                    pullStartedAt = tick;
                    entityData.set(HOOK_PULL_AT, tick);
                    entityData.set(HOOK_TARGET, positionString(target.position()));
                }
            } else {
                strikeSecond(target);
            }
            if (motion() != Motion.ATTACKING || challengePaused || !isAlive()) {
                return;
            }
        }

        if (pullStartedAt != Long.MIN_VALUE) {
            pull(target, tick);
        }
        // A hook whose stun landed also waits 13 ticks after the pull began before the next
        // action.
        boolean recoveryDone = tick >= actionEndsAt()
                && pullStartedAt == Long.MIN_VALUE
                && (current != PhaseTwoAttack.HOOK
                || hookPullStartedAt() < 0L
                || tick >= hookPullStartedAt() + 13L);
        if (recoveryDone) {
            // Order: due eruption, a sweep combo after a hook, a hook if needed, next sweep in
            // ordinal order, else the unit ends after OVERHEAD.
            if (fixedEruptionPending()) {
                beginEruption(target, tick);
            } else if (current == PhaseTwoAttack.HOOK) {
                beginSecondAttack(PhaseTwoAttack.RIGHT_SWEEP, target);
            } else if (needsHook(target)) {
                beginSecondAttack(PhaseTwoAttack.HOOK, target);
            } else if (current != PhaseTwoAttack.OVERHEAD) {
                beginSecondAttack(PhaseTwoAttack.values()[current.ordinal() + 1], target);
            } else {
                finishSecondUnit(target, tick);
            }
        }
    }

    private void strikeSecond(ServerPlayer target) {
        Vec3 forward = MeleeRange.forward(getYRot());
        // OVERHEAD is tested around the orbit center along the facing; the sweeps use a 180-degree
        // melee arc of SLASH_RADIUS.
        boolean contact = phaseTwoAttack() == PhaseTwoAttack.OVERHEAD
                ? ArgaliaPhaseTwoRange.overhead(target.getBoundingBox(), phaseTwoOrbitCenter(), forward)
                : new MeleeRange(ArgaliaSecondPhaseRules.SLASH_RADIUS, 0.5D, 2.5D, 0.0D, 180.0D)
                .aimed(this)
                .contains(target.getBoundingBox());
        if (contact && target == ownerPlayer() && hasLineOfSight(target)) {
            ArgaliaCombat.hit(this, target, contactSource(MELEE_DAMAGE), phaseTwoAttack().damage(), 1);
        }
    }

    /**
     * Every source from here bypasses the cooldown tag; non-melee types also report
     * BYPASSES_SHIELD, so waves and eruptions ignore shields.
     */
    private DamageSource contactSource(ResourceKey<DamageType> type) {
        return new DamageSource(
                level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type),
                this
        ) {
            @Override
            public boolean is(TagKey<DamageType> tag) {
                return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN)
                        || (!type.equals(MELEE_DAMAGE) && tag.equals(DamageTypeTags.BYPASSES_SHIELD))
                        || super.is(tag);
            }
        };
    }

    private void finishSecondUnit(ServerPlayer target, long tick) {
        // Unit end order: due eruption, needed hook, random chain into a new unit, else pacing.
        if (fixedEruptionPending()) {
            beginEruption(target, tick);
        } else if (needsHook(target)) {
            beginSecondAttack(PhaseTwoAttack.HOOK, target);
        } else if (ArgaliaBossRules.continues(random.nextDouble())) {
            chooseSecondUnit(target);
        } else {
            basePacingTicks = ArgaliaSecondPhaseRules.pacingTicks(random.nextDouble());
            changeMotion(Motion.PACING, ArgaliaBossRules.pacingTicks(basePacingTicks, resonanceStacks()));
        }
    }

    private void beginEruption(ServerPlayer target, long tick) {
        // Any earlier hover is dropped first, so the base is ground level.
        lowerToGround();
        eruptionBase = position();
        eruptionWasNoGravity = isNoGravity();
        eruptionHoverActive = true;
        setNoGravity(true);
        entityData.set(ERUPTION, positionString(eruptionBase));
        entityData.set(ERUPTION_START, tick);
        entityData.set(ERUPTION_FIRE, -1L);
        entityData.set(ERUPTION_RECOVER, -1L);
        // Horizontal push direction from the base to the target; with the target straight above,
        // the boss's facing is used.
        Vec3 away = target.position().subtract(eruptionBase).multiply(1.0D, 0.0D, 1.0D);
        blowDirection = away.lengthSqr() > 1.0E-8D ? away.normalize() : MeleeRange.forward(getYRot());
        blowDistance = ArgaliaSecondPhaseRules.blowDistance(random.nextDouble());
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ArgaliaSecondPhaseRules.BLOW_SLOW_TICKS, 0));
        // Starting the blow cursor at this tick makes pushing begin on the next tick.
        lastBlowAt = tick;
        stopHorizontal();
        face(target);
        setDeltaMovement(Vec3.ZERO);
        changeMotion(Motion.ERUPTING, ArgaliaSecondPhaseRules.ERUPTION_PREPARE_TICKS);
    }

    private void advanceEruption(ServerPlayer target, long tick) {
        stopHorizontal();
        setDeltaMovement(Vec3.ZERO);
        // Hover lift rises linearly over 10 ticks: at 5 elapsed ticks the boss is half of
        // HOVER_LIFT up.
        long elapsed = Math.max(0L, tick - actionStartedAt());
        // The target is pushed away over the first 10 ticks of the eruption.
        long blowUntil = Math.min(tick, actionStartedAt() + ArgaliaSecondPhaseRules.BLOW_TICKS);
        // Each tick pushes blowDistance / BLOW_TICKS per elapsed tick; skipped ticks are made up
        // in one step, and the total never exceeds blowDistance.
        if (blowUntil > lastBlowAt) {
            Vec3 displacement = blowDirection.scale(
                    blowDistance * (blowUntil - lastBlowAt) / ArgaliaSecondPhaseRules.BLOW_TICKS);
            lastBlowAt = blowUntil;
            blow(target, displacement);
        }
        double lift = ArgaliaSecondPhaseRules.HOVER_LIFT
                * Math.min(1.0D, elapsed / 10.0D);
        setHoverLift(lift);
        if (tick < actionEndsAt()) {
            return;
        }

        // NaN fails the > 0 test too, so any unusable gravity falls back to 0.08.
        double gravity = target.getAttributeValue(Attributes.GRAVITY);
        if (!(gravity > 0.0D) || !Double.isFinite(gravity)) {
            gravity = 0.08D;
        }
        // Gives the upward velocity that lifts the target LAUNCH_HEIGHT at that gravity, and the
        // ticks to its apex, which is how long recovery lasts.
        OldBoysLaunch.VerticalLaunch launch = OldBoysLaunch.verticalLaunch(ArgaliaSecondPhaseRules.LAUNCH_HEIGHT, gravity);
        // The first firing sets the first flag; any later firing sets the last, changing
        // healthFloor.
        if (!firstEruptionFired) {
            firstEruptionFired = true;
        } else {
            lastEruptionFired = true;
        }
        entityData.set(ERUPTION_FIRE, tick);
        entityData.set(ERUPTION_RECOVER, tick + launch.apexTicks());
        changeMotion(Motion.ERUPTION_RECOVERY, launch.apexTicks());

        // Damage and launch need the target inside the eruption range of the base and the
        // challenge to allow the interaction.
        if (ArgaliaPhaseTwoRange.eruption(target.getBoundingBox(), eruptionBase)
                && BossChallengeManager.allowsInteraction(target, this)) {
            ArgaliaCombat.hit(this, target, contactSource(ERUPTION_DAMAGE),
                    ArgaliaSecondPhaseRules.ERUPTION_DAMAGE, 1);
            if (target.isAlive() && !challengePaused) {
                // Pure vertical launch; hurtMarked makes the server send the new velocity to the
                // client.
                target.setDeltaMovement(0.0D, launch.velocity(), 0.0D);
                target.fallDistance = 0.0F;
                target.needsSync = true;
                target.hurtMarked = true;
            }
        }
        if (challengePaused || !isAlive()) {
            return;
        }
        // Starts the descent on the fire tick: (0 + 1) / 10 gives a tenth of the way down.
        lowerAfterEruption(tick);
    }

    private void blow(ServerPlayer player, Vec3 movement) {
        if (!BossChallengeManager.allowsInteraction(player, this)) {
            return;
        }
        // Stunned players go through the stun's forced movement instead.
        if (ZelkovaStatusEffects.isStunned(player)) {
            ZelkovaStatusEffects.forcedMove(player, movement);
            return;
        }
        // Moves with collision, then cancels horizontal velocity so the push does not carry on.
        player.move(MoverType.SELF, movement);
        Vec3 velocity = player.getDeltaMovement();
        player.setDeltaMovement(0.0D, velocity.y, 0.0D);
        player.needsSync = true;
        player.hurtMarked = true;
        // A teleport packet syncs the client position; it is skipped for FakePlayer.
        if (!(player instanceof FakePlayer)) {
            player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot());
        }
    }

    private void setHoverLift(double lift) {
        // Height is always set from eruptionBase, not the current position, so lift values never
        // accumulate.
        setPos(eruptionBase.x, eruptionBase.y + lift, eruptionBase.z);
        entityData.set(HOVER_OFFSET, (float) lift);
        setDeltaMovement(Vec3.ZERO);
    }

    private void lowerAfterEruption(long tick) {
        // Descends over 10 ticks from the fire tick. Example: 4 ticks after firing gives 0.5, half
        // the lift; from 9 ticks on the boss is down and gravity is restored.
        double fraction = Math.clamp(
                (tick - eruptionFiredAt() + 1L) / 10.0D,
                0.0D,
                1.0D
        );
        setHoverLift(ArgaliaSecondPhaseRules.HOVER_LIFT * (1.0D - fraction));
        if (fraction == 1.0D) {
            setNoGravity(eruptionWasNoGravity);
        }
    }

    private void lowerToGround() {
        // Runs only while hovering, so repeated calls are harmless; it restores the pre-eruption
        // gravity flag.
        if (eruptionHoverActive) {
            setHoverLift(0.0D);
            setNoGravity(eruptionWasNoGravity);
            eruptionHoverActive = false;
        }
    }

    private void advanceWaves(ServerPlayer target, long tick) {
        if (waveClock == Long.MIN_VALUE) {
            // The first call only anchors the clock, so no travel is added on that tick.
            waveClock = tick;
        }
        double previous = waveTravel;
        // Travel grows by WAVE_SPEED / 20 per tick, scaled by the resonance attack speed.
        waveTravel += Math.max(0L, tick - waveClock)
                * ArgaliaSecondPhaseRules.WAVE_SPEED / 20.0D
                * ArgaliaBossRules.attackSpeed(resonanceStacks());
        waveClock = tick;
        if (waves.isEmpty()) {
            return;
        }
        contactWaves(target, previous, waveTravel);
        if (challengePaused || !isAlive()) {
            return;
        }
        // Groups are removed after 64 blocks of travel; the whole list is resent only when one was
        // removed, otherwise just the travel anchor.
        boolean removed = waves.removeIf(group -> waveTravel - group.startTravel > 64.0D);
        if (removed) {
            syncWaves(tick);
        } else {
            entityData.set(WAVE_TRAVEL, (float) waveTravel);
            entityData.set(WAVE_TICK, tick);
        }
    }

    // Each group has three rings 8 blocks apart; each ring can hit the target once.
    private void contactWaves(ServerPlayer target, double previous, double current) {
        // Loops over a copy, so changes to waves made while a hit is handled do not disturb
        // iteration.
        for (WaveGroup group : List.copyOf(waves)) {
            for (int ring = 0; ring < 3; ring++) {
                // Example with 8-block spacing: startTravel 10 and current 25 give radii 15, 7 and
                // −1; the third ring has not started and is skipped.
                double radius = current - group.startTravel
                        - ring * ArgaliaSecondPhaseRules.WAVE_SPACING;
                if ((group.hitMask & 1 << ring) != 0 || radius < 0.0D) {
                    continue;
                }
                double oldRadius = previous - group.startTravel
                        - ring * ArgaliaSecondPhaseRules.WAVE_SPACING;
                // The ring is tested across the band it swept this tick, from the old radius to
                // the new, so a fast ring cannot skip over the target.
                if (ArgaliaPhaseTwoRange.wave(target.getBoundingBox(), group.origin, oldRadius, radius)) {
                    group.hitMask |= 1 << ring;
                    ArgaliaCombat.hit(this, target, contactSource(WAVE_DAMAGE),
                            ArgaliaSecondPhaseRules.WAVE_DAMAGE, 2);
                    if (challengePaused || !isAlive() || !target.isAlive()) {
                        return;
                    }
                }
            }
        }
    }

    private void syncWaves(long tick) {
        StringBuilder encoded = new StringBuilder();
        for (WaveGroup group : waves) {
            if (!encoded.isEmpty()) {
                encoded.append(';');
            }
            // positionString adds its own commas, so each row has five fields: id, x, y, z,
            // startTravel.
            encoded.append(group.id).append(',').append(positionString(group.origin))
                    .append(',').append(group.startTravel);
        }
        entityData.set(WAVE_GROUPS, encoded.toString());
        entityData.set(WAVE_TRAVEL, (float) waveTravel);
        entityData.set(WAVE_TICK, tick);
        // Sent with the list so clients extrapolate at the current speed.
        entityData.set(WAVE_SPEED, (float) ArgaliaBossRules.attackSpeed(resonanceStacks()));
    }

    public List<WaveSnapshot> waveSnapshots(double tick) {
        String encoded = entityData.get(WAVE_GROUPS);
        if (!encoded.equals(parsedWaveData)) {
            ArrayList<WaveGroup> decoded = new ArrayList<>();
            // An empty string gives one empty row, which is skipped, so no groups remain.
            for (String row : encoded.split(";")) {
                if (!row.isEmpty()) {
                    String[] fields = row.split(",");
                    decoded.add(new WaveGroup(
                            Long.parseLong(fields[0]),
                            new Vec3(
                                    Double.parseDouble(fields[1]),
                                    Double.parseDouble(fields[2]),
                                    Double.parseDouble(fields[3])
                            ),
                            Double.parseDouble(fields[4])
                    ));
                }
            }
            parsedWaveData = encoded;
            parsedWaves = List.copyOf(decoded);
        }
        // Same formula as advanceWaves, from the synched anchor, so clients see rings at the
        // server's radius between updates.
        double travel = entityData.get(WAVE_TRAVEL)
                + Math.max(0.0D, tick - entityData.get(WAVE_TICK).longValue())
                * ArgaliaSecondPhaseRules.WAVE_SPEED / 20.0D * entityData.get(WAVE_SPEED);
        return parsedWaves.stream()
                .map(group -> new WaveSnapshot(group.id, group.origin, Math.max(0.0D, travel - group.startTravel)))
                .toList();
    }

    private static String positionString(Vec3 point) {
        // Plain double text, which Double.parseDouble reads back.
        return point.x + "," + point.y + "," + point.z;
    }

    private static Vec3 parsePosition(String encoded, Vec3 fallback) {
        // Empty text means unset and yields the fallback.
        if (encoded.isEmpty()) {
            return fallback;
        }
        String[] fields = encoded.split(",");
        return new Vec3(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
    }

    private void pull(ServerPlayer player, long tick) {
        // Moves 1/remaining of the gap each tick, so the player reaches the spot on the last tick.
        // Example: 4 ticks left moves a quarter, then a third of the rest, and so on. Once time
        // runs out, remaining stays at 1.
        int remaining = (int) Math.max(1L, ArgaliaBossRules.PULL_TICKS
                - (tick - pullStartedAt));
        Vec3 destination = safeHookDestination(player);
        // With no usable spot, nothing moves this tick and the pull stays active.
        if (destination == null) {
            return;
        }
        // Only phase two syncs the destination for clients.
        if (phaseTwo()) {
            entityData.set(HOOK_DESTINATION, positionString(destination));
        }
        player.fallDistance = 0.0F;
        ZelkovaStatusEffects.forcedMove(player, destination.subtract(player.position()).scale(1.0D / remaining));
        if (remaining == 1) {
            // A snap via teleport (or setPos for FakePlayer) fixes any gap above 0.001 blocks left
            // by collision.
            if (player.position().distanceToSqr(destination) > 1.0E-6D) {
                if (player instanceof FakePlayer) {
                    player.setPos(destination);
                } else {
                    player.connection.teleport(destination.x, destination.y, destination.z,
                            player.getYRot(), player.getXRot());
                }
            }
            player.setDeltaMovement(Vec3.ZERO);
            // Ending the pull here lets the attack finish.
            pullStartedAt = Long.MIN_VALUE;
        }
    }

    // Finds a free, supported spot two blocks in front, widening the angle and stepping down as needed.
    private Vec3 safeHookDestination(ServerPlayer player) {
        // Angles are tried nearest to the current facing first, alternating sides, up to directly
        // behind.
        for (int offset : new int[] {0, 15, -15, 30, -30, 60, -60, 90, -90, 120, -120, 180}) {
            float yaw = getYRot() + offset;
            Vec3 horizontal = position().add(MeleeRange.forward(yaw).scale(2.0D));
            for (int down = 0; down <= 3; down++) {
                // Each angle tries the boss's block level and up to three blocks below.
                Vec3 candidate = new Vec3(horizontal.x, Math.floor(getY()) - down, horizontal.z);
                AABB box = player.getBoundingBox().move(candidate.subtract(player.position()));
                if (!BossChallengeManager.allowsForcedPosition(player, candidate)
                        || !level().noCollision(player, box)
                        || level().noCollision(player, box.move(0.0D, -0.08D, 0.0D))) {
                    continue;
                }
                // When a side angle is used, the boss turns toward it so the player still lands in
                // front.
                if (offset != 0) {
                    setYRot(yaw);
                    yBodyRot = yaw;
                    setYHeadRot(yaw);
                }
                return candidate;
            }
        }
        return null;
    }

    private void face(ServerPlayer target) {
        // Aims half a block below the target's eyes; yaw is left alone when the target is straight
        // above, while pitch is always set.
        Vec3 delta = target.getEyePosition().add(0.0D, -0.5D, 0.0D).subtract(getEyePosition());
        if (delta.horizontalDistanceSqr() > 1.0E-8D) {
            setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        }
        setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
        yBodyRot = getYRot();
        setYHeadRot(getYRot());
    }

    private void paceAround(ServerPlayer target, long tick) {
        // Picks a new spot every 10 ticks or once the last path is done.
        if (tick % 10L == 0L || getNavigation().isDone()) {
            double start = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
            double radius = phaseTwo() ? ArgaliaSecondPhaseRules.PACING_RADIUS : 3.0D;
            // Tries up to 10 points around the target, each 0.65 rad further around from the
            // boss's own bearing, at radius 3 in phase one; it stops if none is allowed.
            for (int step = 1; step <= 10; step++) {
                double angle = start + 0.65D * step;
                Vec3 destination = target.position().add(radius * Math.cos(angle), 0.0D, radius * Math.sin(angle));
                if (BossChallengeManager.allowsForcedPosition(target, destination)) {
                    getNavigation().moveTo(destination.x, destination.y, destination.z, ArgaliaBossRules.PURSUIT_MULTIPLIER * ArgaliaBossRules.PACING_MULTIPLIER);
                    return;
                }
            }
            stopHorizontal();
        }
    }

    private void stopHorizontal() {
        getNavigation().stop();
        getMoveControl().setWait();
        setXxa(0.0F);
        setZza(0.0F);
        // Vertical velocity is kept so falling and hovering are unaffected.
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
    }

    private void changeMotion(Motion next, int ticks) {
        // Every motion change restarts the animation clock at 0 s with speed 1; callers re-time it
        // afterwards where resonance applies.
        entityData.set(MOTION, next.ordinal());
        entityData.set(START, clock());
        entityData.set(UNTIL, clock() + ticks);
        entityData.set(CLOCK_TICK, clock());
        entityData.set(CLOCK_SECONDS, 0.0F);
        entityData.set(CLOCK_SPEED, 1.0F);
    }

    private void clearBattle() {
        // Clears fight progress but leaves the motion and phase flag untouched.
        planned = null;
        hookPending = false;
        parries = 0;
        pullStartedAt = Long.MIN_VALUE;
        waves.clear();
        castingWaveId = -1L;
        entityData.set(WAVE_GROUPS, "");
        entityData.set(AURA, false);
        entityData.set(HOOK_PULL_AT, -1L);
        entityData.set(BURST_AT, -1L);
        entityData.set(ERUPTION_START, -1L);
        entityData.set(ERUPTION_FIRE, -1L);
        entityData.set(ERUPTION_RECOVER, -1L);
        // Also lands the boss if an eruption hover was active.
        lowerToGround();
        refreshResonanceMovement(0);
        if (level() instanceof ServerLevel server && ownerId() != null) {
            // Uses a lookup without ownerPlayer's level, alive and spectator filters, so resonance
            // is cleared whenever the owner is online.
            ServerPlayer player = getTarget() instanceof ServerPlayer target
                    && target.getUUID().equals(ownerId())
                    ? target
                    : server.getServer().getPlayerList().getPlayer(ownerId());
            if (player != null) {
                ArgaliaStatusEffects.clear(player);
            }
        }
    }

    private long clock() {
        // Inside advanceBattle this is the tick being advanced; elsewhere it is the level's game
        // time.
        return advancingAt == Long.MIN_VALUE ? level().getGameTime() : advancingAt;
    }

    @Override
    protected void tickHeadTurn(float rotation) {
        // In these motions, head and body follow the yaw set by face() instead of turning toward
        // movement.
        if (motion() == Motion.ATTACKING || motion() == Motion.STAGGERED || motion() == Motion.PACING) {
            yBodyRot = getYRot();
            setYHeadRot(getYRot());
        } else {
            super.tickHeadTurn(rotation);
        }
    }

    // While attacking or pacing, moves toward the wanted position without turning the body.
    private final class AttackMoveControl extends MoveControl {
        AttackMoveControl() {
            super(ArgaliaBossEntity.this);
        }

        @Override
        public void tick() {
            // Yaw is briefly pointed at the wanted spot so the base control produces plain forward
            // input, then rotated back below.
            boolean preserveFacing = motion() == Motion.ATTACKING || motion() == Motion.PACING;
            float facing = getYRot();
            // Clears strafe input left from the previous tick's rotation.
            setXxa(0.0F);
            if (preserveFacing
                    && (operation == MoveControl.Operation.MOVE_TO
                    || operation == MoveControl.Operation.JUMPING)) {
                double dx = wantedX - getX();
                double dz = wantedZ - getZ();
                if (dx * dx + dz * dz > 1.0E-8D) {
                    setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                }
            }
            super.tick();
            if (!preserveFacing) {
                return;
            }
            // turn is how far the base control rotated the body. The input vector is rotated by it
            // so the boss moves the same way while facing the target. Example: facing 0 with the
            // wanted spot at yaw 90 gives turn 90°, forward speed becomes sideways −speed, and
            // forward becomes 0.
            double turn = Math.toRadians(Mth.wrapDegrees(getYRot() - facing));
            float sideways = xxa;
            float forward = zza;
            setYRot(facing);
            yBodyRot = facing;
            setYHeadRot(facing);
            setXxa((float) (sideways * Math.cos(turn) - forward * Math.sin(turn)));
            setZza((float) (forward * Math.cos(turn) + sideways * Math.sin(turn)));
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only the living owner sees the bar.
        if (player.getUUID().equals(ownerId()) && isAlive()) {
            bossBar.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removal is unconditional, which covers players added earlier.
        bossBar.removePlayer(player);
    }

    @Override
    public void die(DamageSource source) {
        // Clears the fight and the owner's resonance before death handling.
        clearBattle();
        stopHorizontal();
        bossBar.removeAllPlayers();
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        clearBattle();
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the owner and the pause flag persist; everything else restarts on load.
        super.addAdditionalSaveData(output);
        output.putString("ChallengeOwner", entityData.get(OWNER));
        output.putBoolean("ChallengePaused", challengePaused);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // An unparsable owner is stored as empty, so ownerId never throws on loaded data.
        String owner = input.getStringOr("ChallengeOwner", "");
        try {
            if (!owner.isEmpty()) {
                UUID.fromString(owner);
            }
        } catch (IllegalArgumentException invalid) {
            owner = "";
        }
        entityData.set(OWNER, owner);
        challengePaused = input.getBooleanOr("ChallengePaused", false);
        // Loaded bosses restart the fight: state cleared, pacing if paused, else pursuing, with AI
        // on and gravity on.
        clearBattle();
        changeMotion(challengePaused ? Motion.PACING : Motion.PURSUING, 0);
        setNoAi(false);
        setNoGravity(false);
    }
}
