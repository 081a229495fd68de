/*
 * Runs a single-owner boss fight entirely on the server tick, with no AI goals: customServerAiStep
 * calls advanceBattle, which drives a state machine over Motion and syncs phase, motion, stroke,
 * timing and charge to clients through synched entity data. Incoming damage is accepted only from
 * the owner and is held at the current phase's health floor; reaching that floor calls beginPhase,
 * which leads to TRANSFORMING (phase two) or PREPARING with opening weapons (phase three). Attacks
 * run as combos of planned strokes: beginStroke stamps the timing, advanceAttack walks or lunges,
 * resolves the strike once at its marker time, and then chains, dashes or pauses. Every timestamp
 * comes from clock(), which returns the tick being advanced, so nested calls within one step
 * agree. Fiery invitation mode sets a 3000 maximum health, removes the health floors and clamps
 * movement to an arena around arenaAnchor.
 */
package dev.carmen.boss;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ThrustRange;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.debug.BossFilmStage;
import dev.carmen.network.FuriosoBuffNetwork;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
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
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registers no goals and cancels pushing, knockback, despawn checks and chunk saving, so its
 * position and actions come only from advanceBattle and AttackMoveControl.
 */
public class RedMistBossEntity extends PathfinderMob {
    /**
     * Keys for the two damage types this boss deals: the expanding transformation burst and the
     * melee stroke strike.
     */
    public static final ResourceKey<DamageType> BURST_DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE, Identifier.parse("carmen:red_mist_boss_burst"));
    public static final ResourceKey<DamageType> MELEE_DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE, Identifier.parse("carmen:red_mist_boss_melee"));

    /**
     * Owner UUID stored as a string so it can sync; the empty default means no owner, and ownerId
     * then returns null.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.STRING);
    /**
     * PHASE, MOTION and STROKE hold enum ordinals, so phase(), motion() and stroke() index
     * values() directly and depend on these staying in range.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STROKE = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.INT);
    /**
     * START and UNTIL are game ticks bounding the current motion; changeMotion sets both, and
     * beginStroke resets START for each stroke.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> UNTIL = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.LONG);
    /**
     * Tick of the latest transformation burst, or -1 when none; pauseForChallengeExit resets it to
     * -1.
     */
    private static final EntityDataAccessor<Long> BURST = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.LONG);
    /**
     * Animation rate for the current stroke, copied from movementMultiplier when the stroke
     * starts; timing methods divide tick offsets by it.
     */
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Planned hold time in seconds for the current stroke; any value above zero makes the stroke a
     * charged attack.
     */
    private static final EntityDataAccessor<Float> CHARGE = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.FLOAT);
    /**
     * DASH marks the gap-closing vertical, OPENING marks strokes from the phase three opening
     * combo, FIERY marks invitation mode and STORY_PAUSED freezes the fight.
     */
    private static final EntityDataAccessor<Boolean> DASH = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> OPENING = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FIERY = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> STORY_PAUSED = SynchedEntityData.defineId(
        RedMistBossEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Session id set by configureFieryInvitation and returned by sessionId.
     */
    private UUID fierySession;
    /**
     * Centre passed to FieryInvitationCombatBounds.destination to clamp every walk, dash and lunge
     * destination while in fiery mode.
     */
    private Vec3 arenaAnchor = Vec3.ZERO;
    /**
     * While fiery mode is active and this is false, onMeleeParried ignores parries.
     */
    private boolean fieryAwakened;
    /**
     * Strokes still planned for the current combo; comboIndex points at the one playing now, and
     * beginStroke reads it without checking bounds.
     */
    private List<RedMistBossRules.PlannedStroke> combo = List.of();
    private int comboIndex;
    /**
     * Parry count mirrored from the rules' defended state; reset whenever a phase begins.
     */
    private int parries;
    /**
     * Ensures strike runs exactly once per stroke; beginStroke clears it.
     */
    private boolean strikeResolved;
    /**
     * True only while super.hurtServer runs, so the setHealth override applies the phase floor
     * just to damage, not to healing or direct sets.
     */
    private boolean receivingDamage;
    /**
     * Set once the release tick passes; after that face() is no longer called for this stroke and
     * any lunge direction has been fixed.
     */
    private boolean attackFacingLocked;
    /**
     * Set by pauseForChallengeExit; while true the boss only circles its owner, ignores damage and
     * skips combat logic.
     */
    private boolean challengePaused;
    private RedMistBossRules.OpeningPreparation openingPreparation;
    /**
     * advancingAt is the tick being advanced, or MIN_VALUE outside advanceBattle; lastAdvancedAt
     * drops repeated or older ticks.
     */
    private long advancingAt = Long.MIN_VALUE;
    private long lastAdvancedAt = Long.MIN_VALUE;
    /**
     * Non-null only while a burst wave is live; the two ticks mark when it started and the last
     * tick its front was tested.
     */
    private Vec3 burstOrigin;
    private long burstStartedAt;
    private long burstAdvancedAt;
    /**
     * lungeVector is the full horizontal displacement of the current lunge, and lungeProgress is
     * the cumulative fraction of it already moved.
     */
    private Vec3 lungeVector = Vec3.ZERO;
    private double lungeProgress;
    /**
     * Eye positions taken before and after each lunge step, used for swept hit tests;
     * visualLungePath adds progress values and is sent to clients.
     */
    private final List<Vec3> lungePath = new ArrayList<>();
    private final List<MimicryStrikeNetwork.LungePoint> visualLungePath = new ArrayList<>();
    /**
     * Red progress bar shown only to the owner; advanceBattle refreshes its fill from health each
     * tick.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
        UUID.randomUUID(), Component.translatable("entity.carmen.red_mist_boss"),
        BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Keeps the opening weapon launch to one per stroke; beginStroke clears it.
     */
    private boolean openingLaunchResolved;

    /**
     * Installs the custom move control and a look control that keeps pitch during walking attacks,
     * equips Mimicry with no drop chance, and starts at 1200 health.
     */
    public RedMistBossEntity(EntityType<? extends RedMistBossEntity> type, Level level) {
        super(type, level);
        moveControl = new AttackMoveControl();
        lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                // Keeps the pitch set by face() while walking during an attack instead of letting
                // the look control level it.
                return !RedMistBossEntity.this.walkingAttack() && super.resetXRotOnTick();
            }
        };
        setPersistenceRequired();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.MIMICRY.get()));
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        setHealth(1200.0F);
    }

    /**
     * Base attributes: full knockback resistance and a 128 follow range. MAX_HEALTH is also
     * overridden at read time by getAttributeValue.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, RedMistBossRules.MAX_HEALTH)
            .add(Attributes.ARMOR, RedMistBossRules.ARMOR)
            .add(Attributes.ARMOR_TOUGHNESS, RedMistBossRules.ARMOR_TOUGHNESS)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3)
            .add(Attributes.ATTACK_DAMAGE, 0.0)
            .add(Attributes.ATTACK_SPEED, 4.0)
            .add(Attributes.FOLLOW_RANGE, 128.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * MOTION defaults to PURSUING, BURST to -1 (no burst yet) and SPEED to the phase one
     * multiplier of 1.3.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, "");
        builder.define(PHASE, 0);
        builder.define(MOTION, Motion.PURSUING.ordinal());
        builder.define(STROKE, 0);
        builder.define(START, 0L);
        builder.define(UNTIL, 0L);
        builder.define(BURST, -1L);
        builder.define(SPEED, 1.3F);
        builder.define(CHARGE, 0.0F);
        builder.define(DASH, false);
        builder.define(OPENING, false);
        builder.define(FIERY, false);
        builder.define(STORY_PAUSED, false);
    }

    /**
     * Answers MAX_HEALTH without the attribute instance: 3000 in fiery mode, otherwise the rules'
     * maximum. All other attributes pass through.
     */
    @Override
    public double getAttributeValue(Holder<Attribute> attribute) {
        return attribute.equals(Attributes.MAX_HEALTH)
            ? (fieryInvitation() ? 3000.0 : RedMistBossRules.MAX_HEALTH)
            : super.getAttributeValue(attribute);
    }

    public boolean fieryInvitation() {
        return entityData.get(FIERY);
    }

    public UUID sessionId() {
        return fierySession;
    }

    public Vec3 arenaAnchor() {
        return arenaAnchor;
    }

    /**
     * Stops navigation so a path planned against the previous anchor is not followed.
     */
    public void updateArenaAnchor(Vec3 anchor) {
        arenaAnchor = Objects.requireNonNull(anchor);
        getNavigation().stop();
    }

    /**
     * Jumps straight to phase TWO at full 3000 health and plays a 20-tick TRANSFORMING;
     * settleTransformationBoundary then moves fiery mode on to phase THREE.
     */
    public void configureFieryInvitation(UUID session, Vec3 anchor) {
        fierySession = Objects.requireNonNull(session);
        updateArenaAnchor(anchor);
        entityData.set(FIERY, true);
        entityData.set(PHASE, RedMistBossRules.Phase.TWO.ordinal());
        setHealth(getMaxHealth());
        parries = 0;
        fieryAwakened = false;
        cancelCombo();
        changeMotion(Motion.TRANSFORMING, 20);
    }

    /**
     * Resets the parry count whenever the awakened flag changes.
     */
    public void setFieryAwakened(boolean awakened) {
        fieryAwakened = awakened;
        parries = 0;
    }

    public boolean storyPaused() {
        return entityData.get(STORY_PAUSED);
    }

    /**
     * Pausing drops any live burst, the combo and horizontal movement. Unpausing resumes pursuit
     * only if the challenge is not also paused.
     */
    public void setStoryPaused(boolean paused) {
        entityData.set(STORY_PAUSED, paused);
        if (paused) {
            burstOrigin = null;
            cancelCombo();
            stopHorizontal();
            changeMotion(Motion.PURSUING, 0);
        } else if (!challengePaused) {
            pursue();
        }
    }

    public UUID ownerId() {
        // UUID.fromString throws on a malformed string, which is why readAdditionalSaveData
        // validates OWNER before storing it.
        return entityData.get(OWNER).isEmpty() ? null : UUID.fromString(entityData.get(OWNER));
    }

    public void bindOwner(UUID owner) {
        entityData.set(OWNER, Objects.requireNonNull(owner).toString());
    }

    public RedMistBossRules.Phase phase() {
        return RedMistBossRules.Phase.values()[entityData.get(PHASE)];
    }

    public Motion motion() {
        return Motion.values()[entityData.get(MOTION)];
    }

    public RedMistBossRules.Stroke stroke() {
        return RedMistBossRules.Stroke.values()[entityData.get(STROKE)];
    }

    public boolean chargedAttack() {
        return entityData.get(CHARGE) > 0.0F;
    }

    public boolean dashAttack() {
        return entityData.get(DASH);
    }

    public boolean openingAttack() {
        return entityData.get(OPENING);
    }

    public long actionStartedAt() {
        return entityData.get(START);
    }

    public long actionEndsAt() {
        return entityData.get(UNTIL);
    }

    public long transformationBurstAt() {
        return entityData.get(BURST);
    }

    public double plannedChargeSeconds() {
        return entityData.get(CHARGE);
    }

    public double actionSpeed() {
        return entityData.get(SPEED);
    }

    /**
     * The aura shows in phases two and three, except during the TRANSFORMING animation.
     */
    public boolean auraActive() {
        return phase() != RedMistBossRules.Phase.ONE && motion() != Motion.TRANSFORMING;
    }

    /**
     * Animation key from the stroke name, with "_transform" appended for charged strokes; for
     * example, a charged THRUST becomes "thrust_transform".
     */
    public String animationStage() {
        return stroke().name().toLowerCase(Locale.ROOT) + (chargedAttack() ? "_transform" : "");
    }

    /**
     * Tick when the charge hold begins: windup plus transform time in seconds, converted to ticks
     * and divided by speed. For example, a combined 1.0 s at speed 1.3 puts the start about 15.4
     * ticks after START.
     */
    public double chargeStartedAt() {
        return actionStartedAt() + (MimicryTransformDefinition.windup(stroke().ordinal())
            + MimicryTransformDefinition.TRANSFORM_SECONDS) * 20.0 / actionSpeed();
    }

    /**
     * Outside ATTACKING this returns plain elapsed seconds. While attacking, the part of the
     * charge hold already elapsed, clamped to 0..CHARGE*20 ticks, is subtracted so the animation
     * freezes during the hold, and the rest is scaled by speed. For example, with START 100, speed
     * 1.3, hold starting at 115.4 and lasting 20 ticks, at tick 140: (40 − 20) × 1.3 / 20 = 1.3 s.
     */
    public double animationSeconds(double gameTime) {
        double elapsed = Math.max(0.0, gameTime - actionStartedAt());
        if (motion() != Motion.ATTACKING) return elapsed / 20.0;
        if (chargedAttack()) {
            elapsed -= Math.clamp(gameTime - chargeStartedAt(), 0.0, plannedChargeSeconds() * 20.0);
        }
        return elapsed * actionSpeed() / 20.0;
    }

    public int meleeParryCount() {
        return parries;
    }

    /**
     * Invulnerable only until UNTIL; a finished TRANSFORMING that has not been settled yet no
     * longer blocks damage.
     */
    public boolean preparingInvulnerable() {
        return (motion() == Motion.TRANSFORMING || motion() == Motion.PREPARING)
            && clock() < actionEndsAt();
    }

    /**
     * Covers the two ranged reactions and the dash that follows them; while true, a second ranged
     * counter and any phase change wait.
     */
    public boolean reactingToRanged() {
        return motion() == Motion.DEFLECTING || motion() == Motion.BACKSTEPPING || dashAttack();
    }

    public RedMistBossRules.OpeningPreparation openingPreparation() {
        return openingPreparation;
    }

    /**
     * Prefers the current target when it is the owner, otherwise looks the owner up by UUID. The
     * player must be in this level, alive and not a spectator, otherwise the result is null. It is
     * always null off the server or without an owner.
     */
    public ServerPlayer ownerPlayer() {
        if (!(level() instanceof ServerLevel server) || ownerId() == null) return null;
        if (getTarget() instanceof ServerPlayer current && current.getUUID().equals(ownerId())
            && current.level() == level() && current.isAlive() && !current.isSpectator()) return current;
        var player = server.getServer().getPlayerList().getPlayer(ownerId());
        return player != null && player.level() == level() && player.isAlive()
            && !player.isSpectator() ? player : null;
    }

    /**
     * Only the owning server player can be treated as an enemy.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        return target instanceof ServerPlayer && target.getUUID().equals(ownerId())
            && target.canBeSeenAsEnemy();
    }

    /**
     * Harmful effects apply only when BossDebuffSupport accepts them; beneficial and neutral
     * effects fall through to the normal check.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return (BossDebuffSupport.isSupported(effect)
            || effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL)
            && super.canBeAffected(effect);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void knockback(double power, double x, double z) {
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void checkDespawn() {
    }

    /**
     * Limits damage so health cannot drop below the phase floor; the floor is zero in fiery mode.
     * For example, with health 850 and a floor of 800, 100 damage becomes 50, and a negative
     * result becomes 0.
     */
    public float capHealthDamage(float damage) {
        return Math.max(0.0F, Math.min(damage, getHealth()
            - (fieryInvitation() ? 0.0F : (float) phase().healthFloor())));
    }

    /**
     * In phase three, while active, heals by the given finite positive amount.
     */
    public void absorbHealthDamage(float damage) {
        if (!challengePaused && !storyPaused() && level() instanceof ServerLevel
            && isAlive() && phase() == RedMistBossRules.Phase.THREE
            && Float.isFinite(damage) && damage > 0.0F) heal(damage);
    }

    /**
     * Holds health at the phase floor while damage is being applied, so one large hit cannot skip
     * a phase.
     */
    @Override
    public void setHealth(float health) {
        if (receivingDamage && !fieryInvitation()) {
            health = Math.max((float) phase().healthFloor(), health);
        }
        super.setHealth(health);
    }

    /**
     * Settles a finished transformation first so stale invulnerability does not block the hit.
     * Damage with an attacking entity counts only from the owner; damage with no entity passes.
     * After the hit, a reached floor starts the next phase now unless a stroke or ranged reaction
     * is running; advanceBattleAt or advanceAttack picks it up later.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (challengePaused || storyPaused()) return false;
        settleTransformationBoundary(clock());
        if (challengePaused || preparingInvulnerable() || !Float.isFinite(damage) || damage <= 0.0F) {
            return false;
        }
        if (source.getEntity() != null && ownerId() != null
            && !source.getEntity().getUUID().equals(ownerId())) return false;
        // Saves and restores the previous value rather than forcing false, so a nested hurt call
        // inside super.hurtServer keeps the floor active.
        boolean previous = receivingDamage;
        receivingDamage = true;
        boolean result;
        try {
            result = super.hurtServer(level, source, damage);
        } finally {
            receivingDamage = previous;
        }
        if (challengePaused || !transitionPending() || motion() == Motion.ATTACKING
            || reactingToRanged()) return result;

        beginPhase();
        return result;
    }

    /**
     * Counts only the owner's parries against an active stroke. The rules return the new parry
     * total and, when the threshold is reached, a kneel duration.
     */
    public void onMeleeParried(ServerPlayer player) {
        if (challengePaused || storyPaused() || fieryInvitation() && !fieryAwakened
            || player == null || !player.getUUID().equals(ownerId())
            || motion() != Motion.ATTACKING) return;
        var defended = battleState().defended(RedMistBossRules.Defense.MELEE_PARRY);
        parries = defended.state().meleeParries();
        if (defended.kneelTicks() > 0) {
            kneel(defended.kneelTicks());
        }
    }

    /**
     * Accepts only the parry and break stagger durations. A pending phase transition takes
     * priority over kneeling.
     */
    public void kneel(int ticks) {
        if (challengePaused) return;
        if (ticks != RedMistBossRules.PARRY_KNEEL_TICKS && ticks != RedMistBossRules.BREAK_KNEEL_TICKS) {
            throw new IllegalArgumentException("Unknown Red Mist mechanic stagger duration");
        }
        cancelCombo();
        stopHorizontal();
        if (transitionPending()) {
            beginPhase();
        } else {
            changeMotion(Motion.KNEELING, ticks);
        }
    }

    /**
     * Returns true only when the boss actually reacts: it cancels the combo, faces the owner and
     * deflects in place or backsteps. When the reaction ends, advanceBattleAt starts a dash.
     */
    public boolean receiveRangedCounter(boolean backstep) {
        if (challengePaused || storyPaused()) return false;
        settleTransformationBoundary(clock());
        if (challengePaused || !isAlive() || preparingInvulnerable() || motion() == Motion.KNEELING
            || reactingToRanged()) return false;

        var target = ownerPlayer();
        if (target == null) return false;
        cancelCombo();

        face(target);
        var definition = DurandalParryDefinition.INSTANCE;
        changeMotion(backstep ? Motion.BACKSTEPPING : Motion.DEFLECTING,
            (int) Math.ceil(20.0 * (backstep ? definition.backstepSeconds() : definition.deflectSeconds())));
        // The backstep is an impulse opposite the facing, sized by the parry definition's
        // distance. DEFLECTING stops horizontal motion every tick, but BACKSTEPPING lets this
        // velocity play out.
        if (backstep) {
            var impulse = OldBoysLaunch.impulse(
                this, MeleeRange.forward(getYRot()).scale(-1.0),
                0.5, definition.backstepDistance());
            setDeltaMovement(impulse.movement());
            // Marks the velocity change so it is sent to clients this tick.
            needsSync = true;
            hurtMarked = true;
        }
        return true;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        advanceBattle(level.getGameTime());
    }

    /**
     * Sets advancingAt so every clock() call inside uses this tick. The finally block restores it
     * and refreshes the boss bar even if the step throws.
     */
    public void advanceBattle(long tick) {
        if (tick <= lastAdvancedAt) return;
        lastAdvancedAt = tick;
        var previous = advancingAt;
        advancingAt = tick;
        try {
            advanceBattleAt(tick);
        } finally {
            advancingAt = previous;
            bossBar.setProgress(getHealth() / getMaxHealth());
        }
    }

    /**
     * Each tick: a story pause or a missing owner halts movement, a challenge pause circles the
     * owner, and otherwise the burst wave is advanced before the motion state machine runs.
     */
    private void advanceBattleAt(long tick) {
        if (!(level() instanceof ServerLevel) || !isAlive()) return;
        if (storyPaused()) {
            stopHorizontal();
            return;
        }
        ServerPlayer target = ownerPlayer();
        if (target == null) {
            getNavigation().stop();
            return;
        }
        setTarget(target);
        if (challengePaused) {
            face(target);
            paceAround(target, tick);
            return;
        }

        advanceBurst(target, tick);
        // advanceBurst can damage the owner, so the owner is checked again before acting.
        if (challengePaused || !target.isAlive()) return;
        // Phase changes wait only for an active stroke or ranged reaction to finish.
        if (transitionPending() && motion() != Motion.ATTACKING && !reactingToRanged()) {
            beginPhase();
            return;
        }

        switch (motion()) {
            case PURSUING -> {
                face(target);
                // Beyond 25 blocks the boss dashes instead of walking.
                if (distanceToSqr(target) > 25.0 * 25.0) {
                    beginDash(tick);
                    return;
                }
                if (combo.isEmpty()) {
                    // Only in phase three, the rules may replace a fresh combo with a dash based
                    // on a random roll.
                    if (phase() == RedMistBossRules.Phase.THREE
                        && RedMistBossRules.replacesComboWithDash(phase(), random.nextDouble())) {
                        beginDash(tick);
                        return;
                    }
                    planRegularCombo();
                }
                // A stroke starts only within the starting distance of the next planned stroke and
                // with line of sight; otherwise the boss keeps walking, clamped to the arena in
                // fiery mode.
                if (distanceTo(target) <= nextStartingDistance() && hasLineOfSight(target)) {
                    beginStroke(tick, false);
                } else if (fieryInvitation()) {
                    navigateTo(target.position(), movementMultiplier());
                } else {
                    getNavigation().moveTo(target, movementMultiplier());
                }
            }
            // PACING lasts until UNTIL, circling the owner, and then starts a new pursuit with an
            // empty combo.
            case PACING -> {
                face(target);
                if (distanceToSqr(target) > 25.0 * 25.0) {
                    beginDash(tick);
                } else if (tick >= actionEndsAt()) {
                    pursue();
                } else {
                    paceAround(target, tick);
                }
            }
            case ATTACKING -> advanceAttack(target, tick);
            case TRANSFORMING -> {
                stopHorizontal();
                face(target);
                settleTransformationBoundary(tick);
            }
            // When preparation ends, records the burst tick and begins the rules' opening combo
            // flagged OPENING, so its strokes also launch the opening weapons.
            case PREPARING -> {
                stopHorizontal();
                face(target);
                if (tick >= actionEndsAt()) {
                    entityData.set(BURST, tick);
                    combo = RedMistBossRules.phaseThreeOpeningCombo();
                    comboIndex = 0;
                    entityData.set(OPENING, true);
                    beginStroke(tick, false);
                }
            }
            case KNEELING -> {
                stopHorizontal();
                if (tick >= actionEndsAt()) pursue();
            }
            // The navigation stop applies to both, but only DEFLECTING zeroes velocity so the
            // backstep impulse can carry the boss. Either reaction ends in a dash.
            case DEFLECTING, BACKSTEPPING -> {
                getNavigation().stop();
                if (motion() == Motion.DEFLECTING) stopHorizontal();
                if (tick >= actionEndsAt()) beginDash(tick);
            }
        }
    }

    /**
     * Every 10 ticks, or when the path finishes, picks a point 3 blocks from the owner at the
     * current bearing plus 0.65 rad. For example, a boss due east of the owner (angle 0) heads for
     * an offset of about (2.39, 1.81), at 0.55 of the movement multiplier.
     */
    private void paceAround(ServerPlayer target, long tick) {
        if (tick % 10L == 0L || getNavigation().isDone()) {
            double angle = Math.atan2(getZ() - target.getZ(), getX() - target.getX()) + 0.65;
            navigateTo(new Vec3(target.getX() + Math.cos(angle) * 3.0, target.getY(),
                target.getZ() + Math.sin(angle) * 3.0),
                0.55 * movementMultiplier());
        }
    }

    /**
     * In fiery mode the destination is clamped to the arena, allowing for half the hitbox width.
     */
    private void navigateTo(Vec3 desired, double speed) {
        Vec3 destination = fieryInvitation()
            ? FieryInvitationCombatBounds.destination(arenaAnchor, desired, getBbWidth() / 2.0F)
            : desired;
        getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
    }

    /**
     * 1.3 in phase one and 1.69 (1.3 squared) afterwards; it sets both walking speed and stroke
     * animation speed.
     */
    private double movementMultiplier() {
        return phase() == RedMistBossRules.Phase.ONE ? 1.3 : 1.69;
    }

    /**
     * Health is clamped into the current phase's band before it reaches the rules: floor to
     * maximum in phase one, floor to 800 in phase two, floor to 400 in phase three.
     */
    private RedMistBossRules.BattleState battleState() {
        double ceiling = phase() == RedMistBossRules.Phase.ONE ? RedMistBossRules.MAX_HEALTH
            : phase() == RedMistBossRules.Phase.TWO ? 800.0 : 400.0;
        return new RedMistBossRules.BattleState(phase(),
            Math.clamp(getHealth(), phase().healthFloor(), ceiling), parries);
    }

    /**
     * Fiery mode and phase three never transition; otherwise a transition is due once health is at
     * or below the floor.
     */
    private boolean transitionPending() {
        return !fieryInvitation() && phase() != RedMistBossRules.Phase.THREE
            && getHealth() <= phase().healthFloor();
    }

    /**
     * The rules choose the next phase. Phase two plays a transformation (14 ticks under the film
     * stage, otherwise 20); any other phase prepares the opening, stamps its start and spawns the
     * weapons.
     */
    private void beginPhase() {
        var next = battleState().beginPendingPhase();
        entityData.set(PHASE, next.phase().ordinal());
        parries = 0;
        cancelCombo();
        if (phase() == RedMistBossRules.Phase.TWO) {
            changeMotion(Motion.TRANSFORMING, BossFilmStage.owns(this) ? 14 : 20);
        } else {
            changeMotion(Motion.PREPARING, RedMistBossRules.PREPARATION_TICKS);
            openingPreparation = new RedMistBossRules.OpeningPreparation(actionStartedAt());
            onOpeningPreparationStarted();
        }
    }

    /**
     * If the opening weapons cannot be spawned, the boss removes itself.
     */
    protected void onOpeningPreparationStarted() {
        if (!RedMistOpeningWeapons.spawn(this)) {
            discard();
        }
    }

    protected void onOpeningWeaponLaunch(RedMistBossRules.Stroke stroke, ServerPlayer target) {
        RedMistOpeningWeapons.launch(this, stroke, target);
    }

    /**
     * Package-private hook that drops the opening combo and returns to pursuit.
     */
    void unlockOpeningBreak() {
        cancelCombo();
        changeMotion(Motion.PURSUING, 0);
    }

    /**
     * Under the film stage, phase two plays every stroke in enum order, each charged for 0.7 s;
     * otherwise the rules build the combo from random draws.
     */
    private void planRegularCombo() {
        if (phase() == RedMistBossRules.Phase.TWO && BossFilmStage.owns(this)) {
            combo = Arrays.stream(RedMistBossRules.Stroke.values())
                .map(stroke -> new RedMistBossRules.PlannedStroke(stroke, 0.7))
                .toList();
            comboIndex = 0;
            return;
        }
        combo = RedMistBossRules.regularCombo(phase(), random::nextDouble);
        comboIndex = 0;
    }

    private void pursue() {
        combo = List.of();
        comboIndex = 0;
        changeMotion(Motion.PURSUING, 0);
    }

    /**
     * A dash is a one-stroke combo: an uncharged VERTICAL with DASH set, so advanceAttack closes
     * the gap during its windup.
     */
    private void beginDash(long tick) {
        cancelCombo();
        combo = List.of(new RedMistBossRules.PlannedStroke(RedMistBossRules.Stroke.VERTICAL, 0.0));
        comboIndex = 0;
        beginStroke(tick, true);
    }

    /**
     * Requires a non-empty combo with comboIndex in range. It stamps the stroke, charge, speed and
     * START, and clears the per-stroke flags and lunge state. Lunge strokes also stop horizontal
     * movement at once.
     */
    private void beginStroke(long tick, boolean dash) {
        getNavigation().stop();
        getMoveControl().setWait();
        var planned = combo.get(comboIndex);
        entityData.set(STROKE, planned.stroke().ordinal());
        entityData.set(CHARGE, (float) planned.chargeSeconds());
        entityData.set(SPEED, (float) movementMultiplier());
        entityData.set(START, tick);
        entityData.set(MOTION, Motion.ATTACKING.ordinal());
        entityData.set(DASH, dash);
        strikeResolved = false;
        openingLaunchResolved = false;
        attackFacingLocked = false;
        resetLunge();
        if (lungeAttack()) stopHorizontal();
        var target = ownerPlayer();
        if (target != null) face(target);
    }

    /**
     * Computes the local animation time and the strike time (the first marker plus transform time
     * for charged strokes). It then moves the boss, resolves the strike once, and when the stroke
     * finishes picks a phase change, a dash, the next stroke or a pause.
     */
    private void advanceAttack(ServerPlayer target, long tick) {
        int index = stroke().ordinal();
        double local = animationSeconds(tick);
        var base = MimicryAttackDefinition.ACTION.stages().get(index);
        double extension = chargedAttack() ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0;
        double strike = base.markers().getFirst().seconds() + extension;
        // During the dash windup, moves 1/remaining of the gap each tick toward a point 1.5 blocks
        // short of the owner, so it arrives as the windup ends. For example, 8 blocks with 4 ticks
        // left means a 2-block step now. Velocity is zeroed so only this direct move applies.
        if (dashAttack() && local < MimicryTransformDefinition.windup(0)) {
            face(target);
            var offset = target.position().subtract(position());
            var destination = target.position().subtract(offset.normalize().scale(1.5));
            if (fieryInvitation()) {
                destination = FieryInvitationCombatBounds.destination(
                    arenaAnchor, destination, getBbWidth() / 2.0F);
            }
            double remaining = Math.max(1.0,
                (MimicryTransformDefinition.windup(0) - local) * 20.0 / actionSpeed());
            move(MoverType.SELF, destination.subtract(position()).scale(1.0 / remaining));
            setDeltaMovement(Vec3.ZERO);
        } else if (dashAttack()) {
            stopHorizontal();
        } else {
            if (!attackFacingLocked) {
                face(target);
                // Release tick: for charged strokes, the end of the hold; otherwise, the end of
                // the windup scaled by speed. Facing and the lunge direction lock there.
                double release = chargedAttack()
                    ? chargeStartedAt() + plannedChargeSeconds() * 20.0
                    : actionStartedAt()
                        + MimicryTransformDefinition.windup(index) * 20.0 / actionSpeed();
                if (tick >= release) {
                    attackFacingLocked = true;
                    if (lungeAttack()) planLunge(target);
                }
            }
            if (lungeAttack()) {
                stopHorizontal();
                if (attackFacingLocked && !strikeResolved) advanceLunge(local);
            } else if (distanceTo(target) > nextReach() - 2.0) {
                if (fieryInvitation()) {
                    navigateTo(target.position(), movementMultiplier());
                } else {
                    getNavigation().moveTo(target, movementMultiplier());
                }
            } else {
                stopHorizontal();
            }
        }

        // Strike time converted to game ticks, with the whole charge hold added, so the opening
        // weapons launch 12 ticks before the blow lands.
        double strikeTick = actionStartedAt() + strike * 20.0 / actionSpeed()
            + plannedChargeSeconds() * 20.0;
        if (openingAttack() && !openingLaunchResolved && tick >= strikeTick - 12.0) {
            openingLaunchResolved = true;
            onOpeningWeaponLaunch(stroke(), target);
        }
        if (!strikeResolved && local >= strike) {
            strikeResolved = true;
            strike(target);
            // Stops here if the strike changed the motion.
            if (motion() != Motion.ATTACKING) return;
        }

        boolean next = comboIndex + 1 < combo.size();
        double finish = base.duration() + extension;
        // When another stroke follows, the owner is within 25 blocks and no phase change is due,
        // strokes at index 0 and 1 end early at their transfer time so the next stroke chains.
        if (next && !transitionPending() && distanceToSqr(target) <= 625.0) {
            if (index == 0) {
                finish = MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() + extension;
            } else if (index == 1) {
                finish = MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds() + extension;
            }
        }
        if (local < finish) return;
        if (transitionPending()) {
            beginPhase();
        } else if (distanceToSqr(target) > 625.0) {
            beginDash(tick);
        } else if (next) {
            comboIndex++;
            beginStroke(tick, false);
        } else {
            cancelCombo();
            // After a full combo, pauses in PACING for a random number of seconds chosen by the
            // rules and rounded to whole ticks.
            changeMotion(Motion.PACING, (int) Math.round(
                20.0 * RedMistBossRules.comboPauseSeconds(phase(), random.nextDouble())));
        }
    }

    /**
     * A stroke lunges only while attacking, not during a dash, and when the rules define a lunge
     * for this stroke and charge state.
     */
    private boolean lungeAttack() {
        return motion() == Motion.ATTACKING && !dashAttack()
            && RedMistBossRules.attackLunge(stroke(), chargedAttack()) != null;
    }

    /**
     * Lunge strokes begin at the lunge's own starting distance; other strokes begin at reach minus
     * 2.
     */
    private double nextStartingDistance() {
        var planned = combo.get(comboIndex);
        var lunge = RedMistBossRules.attackLunge(planned.stroke(), planned.chargeSeconds() > 0.0);
        return lunge != null ? lunge.startingDistance() : nextReach() - 2.0;
    }

    private void resetLunge() {
        lungeVector = Vec3.ZERO;
        lungeProgress = 0.0;
        lungePath.clear();
        visualLungePath.clear();
    }

    /**
     * Aims horizontally at the owner, or along the facing when the owner is directly above or
     * below. Length comes from the lunge rule for this distance; the destination is clamped to the
     * arena in fiery mode, and the vector is capped at the rule's length.
     */
    private void planLunge(ServerPlayer target) {
        if (chargedAttack()) {
            visualLungePath.add(new MimicryStrikeNetwork.LungePoint(0.0, getEyePosition()));
        }
        var offset = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        double distance = RedMistBossRules.attackLunge(stroke(), chargedAttack())
            .distance(offset.horizontalDistance());
        var direction = offset.horizontalDistanceSqr() < 1.0E-12
            ? MeleeRange.forward(getYRot()) : offset.normalize();
        var destination = position().add(direction.scale(distance));
        if (fieryInvitation()) {
            destination = FieryInvitationCombatBounds.destination(
                arenaAnchor, destination, getBbWidth() / 2.0F);
        }
        lungeVector = destination.subtract(position()).multiply(1.0, 0.0, 1.0);
        if (lungeVector.length() > distance) lungeVector = lungeVector.normalize().scale(distance);
    }

    /**
     * progress is the cumulative fraction for this animation time; only the new part is moved, so
     * repeated calls at the same time do nothing. Eye positions are recorded before and after each
     * step for the swept hit test.
     */
    private void advanceLunge(double local) {
        double progress = RedMistBossRules
            .attackLunge(stroke(), chargedAttack()).progress(local);
        double portion = Math.max(0.0, progress - lungeProgress);
        lungeProgress = progress;
        if (portion == 0.0) return;
        lungePath.add(getEyePosition());
        move(MoverType.SELF, lungeVector.scale(portion));
        lungePath.add(getEyePosition());
        if (chargedAttack()) {
            visualLungePath.add(new MimicryStrikeNetwork.LungePoint(
                progress, getEyePosition()));
        }
    }

    /**
     * Without a lunge path, tests the swing where it stands. Otherwise it sweeps the swing along
     * each consecutive pair of recorded eye positions and hits on the first overlap.
     */
    private boolean verticalLungeHits(AABB target) {
        SwingRange range = chargedAttack()
            ? MimicryWeaponActions.TRANSFORM_VERTICAL_SWING
            : MimicryWeaponActions.VERTICAL;
        if (lungePath.isEmpty()) return range.aimed(this).contains(target);

        for (int i = 1; i < lungePath.size(); i++) {
            Vec3 from = lungePath.get(i - 1);
            Vec3 travel = lungePath.get(i).subtract(from);
            if (range.at(from, getYRot(), getXRot()).containsSwept(target, travel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortens the thrust to the first block collider along its line, minus a tiny margin so the
     * range stops short of the wall.
     */
    private double thrustAvailableLength(ThrustRange range, Vec3 origin, Vec3 direction) {
        var wall = level().clip(new ClipContext(
            origin, origin.add(direction.scale(range.length())),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
        return wall.getType() == HitResult.Type.MISS
            ? range.length()
            : Math.max(0.0, origin.distanceTo(wall.getLocation()) - 1.0E-6);
    }

    /**
     * Uses the shorter clear length at either end of each lunge segment, so the thrust never
     * reaches through a wall at any point of the sweep. A zero length counts as a miss.
     */
    private boolean thrustLungeHits(
        ThrustRange range, Vec3 direction, AABB target
    ) {
        if (lungePath.isEmpty()) {
            double length = thrustAvailableLength(range, getEyePosition(), direction);
            return length > 1.0E-6
                && range.at(getEyePosition(), direction, length).contains(target);
        }

        for (int i = 1; i < lungePath.size(); i++) {
            Vec3 from = lungePath.get(i - 1);
            Vec3 to = lungePath.get(i);
            double length = Math.min(
                thrustAvailableLength(range, from, direction),
                thrustAvailableLength(range, to, direction));
            if (length > 1.0E-6 && range.at(from, direction, length)
                .containsSwept(target, to.subtract(from))) return true;
        }
        return false;
    }

    /**
     * Uncharged reach is 5 for THRUST and 4 otherwise. Charged horizontal and thrust reach scale
     * with the charge multiplier; charged vertical uses the unscaled offset.
     */
    private double nextReach() {
        var planned = combo.get(comboIndex);
        if (planned.chargeSeconds() == 0.0) {
            return planned.stroke() == RedMistBossRules.Stroke.THRUST ? 5.0 : 4.0;
        }

        double multiplier = RedMistBossRules.chargedRangeMultiplier(planned.chargeSeconds());
        var config = MimicryTransformDefinition.INSTANCE;
        return switch (planned.stroke()) {
            case VERTICAL -> config.verticalOffset();
            case HORIZONTAL -> config.horizontalRadius() * multiplier;
            case THRUST -> config.thrustLength() * multiplier;
        };
    }

    /**
     * Damage comes from the dash formula (30 × multiplier, 50.7 after phase one) or from the rules
     * for charged or ordinary strokes. The hit shape depends on the stroke, and damage lands only
     * when the shape hits, line of sight holds and the owner is still the resolved target.
     */
    private void strike(ServerPlayer target) {
        float damage = (float) (dashAttack() ? 30.0 * movementMultiplier()
            : chargedAttack() ? RedMistBossRules.chargedDamage(phase(), stroke(), plannedChargeSeconds())
            : RedMistBossRules.ordinaryDamage(phase(), stroke()));
        double scale = chargedAttack()
            ? RedMistBossRules.chargedRangeMultiplier(plannedChargeSeconds()) : 1.0;
        var forward = MeleeRange.forward(getYRot());
        boolean hit;
        if (dashAttack()) {
            // The dash hits when the owner's box, grown by 2 blocks, overlaps the boss.
            hit = target.getBoundingBox().inflate(2.0).intersects(getBoundingBox());
        } else if (stroke() == RedMistBossRules.Stroke.THRUST) {
            var base = chargedAttack()
                ? MimicryWeaponActions.TRANSFORM_THRUST
                : MimicryWeaponActions.THRUST;
            var range = new ThrustRange(base.length() * scale, base.radius() * scale);
            var origin = getEyePosition();
            var direction = getLookAngle().normalize();
            double length = thrustAvailableLength(range, origin, direction);
            hit = thrustLungeHits(range, direction, target.getBoundingBox());
            if (chargedAttack()) {
                broadcastStrike(origin, direction, length, range.radius(), 0.0, 360.0);
            }
        } else if (!chargedAttack() && stroke() == RedMistBossRules.Stroke.VERTICAL) {
            hit = verticalLungeHits(target.getBoundingBox());
        } else if (stroke() == RedMistBossRules.Stroke.VERTICAL) {
            var swing = MimicryWeaponActions.TRANSFORM_VERTICAL_SWING.aimed(this);
            var ground = SwingGroundContact.find(this, swing);
            var base = MimicryWeaponActions.TRANSFORM_VERTICAL;
            var shock = new MeleeRange(base.radius() * scale, base.below(), base.above(),
                0.0, true);
            hit = verticalLungeHits(target.getBoundingBox())
                || ground != null && shock.contains(target.getBoundingBox(), ground, forward);
            // Clients within 96 blocks get the swing, shock and lunge path so they can draw the
            // charged vertical.
            PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                getX(), getY(), getZ(), 96.0,
                new MimicryStrikeNetwork.Strike(
                    level().dimension().identifier(), swing.origin(),
                    swing.forward(), getYRot(), 0, true, false, swing.radius(),
                    shock.radius(), 0.0, swing.degrees(), random.nextLong(),
                    level().getGameTime(), ground).withSource(
                    getId(), getUUID(), actionStartedAt()).withLungePath(visualLungePath));
        } else {
            var base = !chargedAttack()
                ? MimicryWeaponActions.HORIZONTAL
                : MimicryWeaponActions.TRANSFORM_HORIZONTAL;
            var range = new MeleeRange(base.radius() * scale, base.below(), base.above(),
                base.forwardOffset(), base.arcDegrees());
            hit = range.aimed(this).contains(target.getBoundingBox());
            if (chargedAttack()) {
                broadcastStrike(getEyePosition(), getLookAngle(), range.radius(),
                    range.radius(), range.forwardOffset(), range.arcDegrees());
            }
        }
        var sound = switch (stroke()) {
            case VERTICAL -> ModSounds.MIMICRY_VERTICAL.get();
            case HORIZONTAL -> ModSounds.MIMICRY_HORIZONTAL.get();
            case THRUST -> ModSounds.MIMICRY_THRUST.get();
        };
        level().playSound(null, getX(), getY() + 1.0, getZ(), sound,
            SoundSource.HOSTILE, 1.0F, 1.0F);

        // A charged thrust reports its damage position from where the lunge began; otherwise the
        // boss's current position is used.
        Vec3 damageOrigin = chargedAttack() && stroke() == RedMistBossRules.Stroke.THRUST
            && !lungePath.isEmpty() ? lungePath.getFirst() : position();
        if (hit && hasLineOfSight(target) && target == ownerPlayer()) {
            target.hurtServer((ServerLevel) level(), new DamageSource(
                level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(MELEE_DAMAGE), this) {
                @Override
                public boolean is(TagKey<DamageType> tag) {
                    // Marks the hit as bypassing the damage cooldown, so the strike is not dropped
                    // by invulnerability frames from an earlier hit.
                    return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                }

                @Override
                public Vec3 getSourcePosition() {
                    return damageOrigin;
                }

                @Override
                public Vec3 sourcePositionRaw() {
                    return damageOrigin;
                }
            }, damage);
        }
    }

    /**
     * Sends a charged strike to clients within 96 blocks; thrusts also carry the source id, start
     * tick and lunge path.
     */
    private void broadcastStrike(Vec3 origin, Vec3 direction, double length,
        double radius, double offset, double degrees) {
        var event = new MimicryStrikeNetwork.Strike(
            level().dimension().identifier(), origin, direction,
            getYRot(), stroke().ordinal(), true, false,
            length, radius, offset, degrees, random.nextLong(), level().getGameTime());
        if (stroke() == RedMistBossRules.Stroke.THRUST) {
            event = event.withSource(getId(), getUUID(), actionStartedAt())
                .withLungePath(visualLungePath);
        }
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
            getX(), getY(), getZ(), 96.0, event);
    }

    /**
     * Starts a burst 0.1 above the feet, tells nearby clients, and tests the owner in the same
     * tick.
     */
    private void emitBurst(ServerPlayer target, long tick) {
        var origin = position().add(0.0, 0.1, 0.0);
        burstOrigin = origin;
        burstAdvancedAt = tick;
        burstStartedAt = tick;
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
            getX(), getY(), getZ(), 96.0,
            new FuriosoBuffNetwork.Burst(
                level().dimension().identifier(), UUID.randomUUID(), origin, tick, true));
        advanceBurst(target, tick);
    }

    /**
     * The burst is a front expanding over EXPAND_TICKS. It hits when the front crosses the owner's
     * box between the previous and current radius. It hits at most once, not through walls, and
     * expires if the challenge pauses or the owner is no longer the resolved target.
     */
    private void advanceBurst(ServerPlayer target, long tick) {
        if (burstOrigin == null || tick < burstAdvancedAt) return;
        long age = tick - burstStartedAt;
        if (age > FuriosoBurst.EXPAND_TICKS || challengePaused || target == null || target != ownerPlayer()) {
            burstOrigin = null;
            return;
        }
        var origin = burstOrigin;
        double previousRadius = FuriosoBurst.radiusAt(burstAdvancedAt - burstStartedAt);
        burstAdvancedAt = tick;
        if (!FuriosoBurst.contactsFront(origin, target.getBoundingBox(),
            previousRadius, FuriosoBurst.radiusAt(age))) return;

        burstOrigin = null;
        if (level().clip(new ClipContext(
            origin, target.getEyePosition(), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this)).getType()
            != HitResult.Type.MISS) return;

        var source = new DamageSource(level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
            .getOrThrow(BURST_DAMAGE), null, this) {
            @Override
            public Vec3 getSourcePosition() {
                return origin;
            }

            @Override
            public Vec3 sourcePositionRaw() {
                return origin;
            }
        };
        target.hurtServer((ServerLevel) level(), source, FuriosoBurst.DAMAGE_AMOUNT);
    }

    /**
     * At the end of TRANSFORMING, records the burst tick, moves fiery mode to phase THREE, resumes
     * pursuit and emits the burst. Damage and ranged counters call this too, so the boundary
     * settles even before the next tick reaches it.
     */
    private void settleTransformationBoundary(long tick) {
        if (challengePaused || storyPaused() || !(level() instanceof ServerLevel)
            || motion() != Motion.TRANSFORMING || tick < actionEndsAt()) return;
        entityData.set(BURST, tick);
        if (fieryInvitation()) {
            entityData.set(PHASE, RedMistBossRules.Phase.THREE.ordinal());
            parries = 0;
        }
        // The owner is resolved before pursue() so emitBurst tests against it.
        var target = ownerPlayer();
        pursue();
        emitBurst(target, tick);
    }

    /**
     * Aims half a block below the owner's eyes. Yaw uses atan2(-dx, dz) to match the game's
     * convention that yaw 0 faces +Z, and negative pitch looks up. Head and body match so no turn
     * animation plays.
     */
    private void face(ServerPlayer target) {
        var direction = target.getEyePosition().add(0.0, -0.5, 0.0).subtract(getEyePosition());
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
        setYHeadRot(getYRot());
        yBodyRot = getYRot();
    }

    /**
     * Vertical velocity is kept so gravity and falling still apply.
     */
    private void stopHorizontal() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSpeed(0.0F);
        setXxa(0.0F);
        setZza(0.0F);
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
    }

    /**
     * Clears the burst, combo and movement and switches to PACING with an expired UNTIL. BURST
     * resets to -1.
     */
    public void pauseForChallengeExit() {
        challengePaused = true;
        burstOrigin = null;
        cancelCombo();
        stopHorizontal();
        changeMotion(Motion.PACING, 0);
        entityData.set(BURST, -1L);
    }

    /**
     * While walking during an attack or pacing, head and body stay on the set yaw instead of
     * turning toward the movement direction.
     */
    @Override
    protected void tickHeadTurn(float bodyRotation) {
        if (walkingAttack() || motion() == Motion.PACING) {
            yBodyRot = getYRot();
            setYHeadRot(getYRot());
        } else {
            super.tickHeadTurn(bodyRotation);
        }
    }

    private boolean walkingAttack() {
        return !challengePaused && motion() == Motion.ATTACKING && !dashAttack();
    }

    /**
     * While pacing or walking during an attack, keeps the boss facing the owner and turns the path
     * heading into strafe inputs. Lunge strokes suppress walking entirely.
     */
    private final class AttackMoveControl extends MoveControl {
        private AttackMoveControl() {
            super(RedMistBossEntity.this);
        }

        @Override
        public void tick() {
            if (lungeAttack()) {
                stopHorizontal();
                return;
            }

            boolean attack = walkingAttack();
            boolean preserveFacing = attack || motion() == Motion.PACING;
            float facing = getYRot();
            setXxa(0.0F);
            // Points yaw at the wanted position first so super.tick produces pure forward input
            // along the path, and the turn angle below equals heading minus facing.
            if (preserveFacing && (operation == Operation.MOVE_TO || operation == Operation.JUMPING)) {
                double dx = wantedX - getX();
                double dz = wantedZ - getZ();
                if (dx * dx + dz * dz > 1.0E-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            }
            super.tick();
            if (!preserveFacing) return;

            // Keep the original facing and turn the path heading into strafe inputs.
            double turn = Math.toRadians(Mth.wrapDegrees(getYRot() - facing));
            float sideways = xxa;
            float forward = zza;
            setYRot(facing);
            yBodyRot = facing;
            setYHeadRot(facing);
            // Strafing during an attack runs at half speed; pacing keeps full speed.
            double speed = attack ? 0.5 : 1.0;
            // Rotates the input vector by the turn angle. For example, a 90° turn with forward
            // input f gives xxa = −f and zza = 0, so the boss moves sideways while still facing
            // forward.
            setXxa((float) ((sideways * Math.cos(turn) - forward * Math.sin(turn)) * speed));
            setZza((float) ((forward * Math.cos(turn) + sideways * Math.sin(turn)) * speed));
        }
    }

    /**
     * Removes the opening weapons, clears lunge and combo state, and resets DASH, OPENING and
     * CHARGE, so a cancelled stroke leaves no charged or opening flags behind.
     */
    private void cancelCombo() {
        RedMistOpeningWeapons.cleanup(this);
        resetLunge();
        combo = List.of();
        comboIndex = 0;
        entityData.set(DASH, false);
        entityData.set(OPENING, false);
        entityData.set(CHARGE, 0.0F);
        getNavigation().stop();
        getMoveControl().setWait();
    }

    /**
     * The motion lasts `ticks` from clock(); 0 makes it expire at once. Navigation stops for every
     * motion except PURSUING and PACING.
     */
    private void changeMotion(Motion motion, int ticks) {
        entityData.set(MOTION, motion.ordinal());
        entityData.set(START, clock());
        entityData.set(UNTIL, clock() + ticks);
        if (motion != Motion.PURSUING && motion != Motion.PACING) getNavigation().stop();
    }

    /**
     * Uses the tick being advanced when inside advanceBattle, otherwise the level's game time.
     */
    private long clock() {
        return advancingAt == Long.MIN_VALUE ? level().getGameTime() : advancingAt;
    }

    /**
     * Only the owner is added to the boss bar, but any player who stops seeing the boss is
     * removed.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (player.getUUID().equals(ownerId())) bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void die(DamageSource source) {
        RedMistOpeningWeapons.cleanup(this);
        bossBar.removeAllPlayers();
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        RedMistOpeningWeapons.cleanup(this);
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * Saves the synced fields as ordinals, plus parries, strike flags and the combo as indexed
     * stroke/charge pairs with an explicit size.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("ChallengeOwner", entityData.get(OWNER));
        output.putInt("BossPhase", phase().ordinal());
        output.putInt("BossMotion", motion().ordinal());
        output.putInt("BossStroke", stroke().ordinal());
        output.putLong("BossActionStart", actionStartedAt());
        output.putLong("BossActionUntil", actionEndsAt());
        output.putLong("BossBurst", transformationBurstAt());
        output.putFloat("BossActionSpeed", (float) actionSpeed());
        output.putFloat("BossCharge", (float) plannedChargeSeconds());
        output.putBoolean("BossDash", dashAttack());
        output.putBoolean("BossOpening", openingAttack());
        output.putInt("BossParries", parries);
        output.putBoolean("BossStrikeResolved", strikeResolved);
        output.putBoolean("BossLaunchResolved", openingLaunchResolved);
        output.putInt("BossComboIndex", comboIndex);
        output.putInt("BossComboSize", combo.size());
        for (int i = 0; i < combo.size(); i++) {
            output.putInt("BossComboStroke" + i, combo.get(i).stroke().ordinal());
            output.putDouble("BossComboCharge" + i, combo.get(i).chargeSeconds());
        }
    }

    /**
     * Each loaded value is bounded: a bad owner UUID becomes empty, ordinals and the combo size
     * are clamped, speed is recomputed from the phase, and the strike flags default to resolved so
     * a reload without them does not replay a blow.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String owner = input.getStringOr("ChallengeOwner", "");
        try {
            if (!owner.isEmpty()) UUID.fromString(owner);
        } catch (IllegalArgumentException invalid) {
            owner = "";
        }
        entityData.set(OWNER, owner);
        entityData.set(PHASE, Math.clamp(input.getIntOr("BossPhase", 0), 0, 2));
        entityData.set(MOTION, Math.clamp(input.getIntOr("BossMotion", 0), 0, Motion.values().length - 1));
        entityData.set(STROKE, Math.clamp(input.getIntOr("BossStroke", 0), 0, 2));
        entityData.set(START, input.getLongOr("BossActionStart", level().getGameTime()));
        entityData.set(UNTIL, input.getLongOr("BossActionUntil", level().getGameTime()));
        entityData.set(BURST, input.getLongOr("BossBurst", -1L));
        entityData.set(SPEED, (float) movementMultiplier());
        float charge = input.getFloatOr("BossCharge", 0.0F);
        // Non-finite saved charge becomes 0; otherwise it is kept within 0 to 1.5 seconds.
        entityData.set(CHARGE, Float.isFinite(charge) ? Math.clamp(charge, 0.0F, 1.5F) : 0.0F);
        entityData.set(DASH, input.getBooleanOr("BossDash", false));
        entityData.set(OPENING, input.getBooleanOr("BossOpening", false));
        // Parries stay below this phase's kneel threshold, so a reload alone never triggers a
        // kneel.
        parries = Math.clamp(input.getIntOr("BossParries", 0), 0, phase().parriesToKneel() - 1);
        strikeResolved = input.getBooleanOr("BossStrikeResolved", true);
        openingLaunchResolved = input.getBooleanOr("BossLaunchResolved", true);
        var saved = new ArrayList<RedMistBossRules.PlannedStroke>();
        int count = Math.clamp(input.getIntOr("BossComboSize", 0), 0, 3);
        for (int i = 0; i < count; i++) {
            double seconds = input.getDoubleOr("BossComboCharge" + i, 0.0);
            saved.add(new RedMistBossRules.PlannedStroke(
                RedMistBossRules.Stroke.values()[
                    Math.clamp(input.getIntOr("BossComboStroke" + i, 0), 0, 2)],
                Double.isFinite(seconds) ? Math.clamp(seconds, 0.0, RedMistBossRules.MAX_CHARGE_SECONDS) : 0.0));
        }
        combo = List.copyOf(saved);
        comboIndex = Math.clamp(input.getIntOr("BossComboIndex", 0), 0, Math.max(0, combo.size() - 1));
        // An ATTACKING state without a saved combo would fail in advanceAttack's combo lookups, so
        // it falls back to pursuit.
        if (motion() == Motion.ATTACKING && combo.isEmpty()) pursue();
        // The opening preparation is not saved; it is rebuilt from the saved action start.
        if (motion() == Motion.PREPARING) {
            openingPreparation = new RedMistBossRules.OpeningPreparation(actionStartedAt());
        }
    }

    /**
     * Ordinals of this enum are synced and saved, so reordering it changes the meaning of stored
     * values.
     */
    public enum Motion { PURSUING, PACING, ATTACKING, TRANSFORMING, PREPARING, KNEELING, DEFLECTING, BACKSTEPPING }
}
