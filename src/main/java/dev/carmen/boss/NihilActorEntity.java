/*
 * Server-side boss actor for a scripted fight. Each instance is one of five kinds and is driven by
 * a bound NihilBattle rather than by AI goals. Each server AI step passes a time value to
 * advanceCombat, which forwards it to the battle at most once per new value. Damage must pass the
 * battle's permission check, and the battle hears of every real health drop. Animation state lives
 * in synched entity data so clients can time their animations. bind must run before the actor can
 * act, attack or take damage, and pauseForExit freezes it and hides its bar.
 */
package dev.carmen.boss;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.core.boss.RedWolfCombatRules;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class NihilActorEntity extends PathfinderMob {
	public enum Kind { GREED, HATRED, DESPAIR, WRATH, JESTER }
	public enum Motion { IDLE, ATTACK, RETURNING, CHARGE, LANDING, STAGGER, ARRIVAL, BURST, FINAL_DESCENT, FINAL_KNEEL }

	/**
	 * MOTION holds a Motion ordinal, ATTACK holds an Attack ordinal or -1, and STAGE holds a Stage
	 * ordinal; START and RATE feed actionSeconds.
	 */
	private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Float> RATE = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> CARDS = SynchedEntityData.defineId(
			NihilActorEntity.class, EntityDataSerializers.INT);

	private final Kind kind;
	private final ServerBossEvent bar;
	private NihilBattle battle;
	private UUID owner;
	private UUID session;
	private boolean paused;
	private boolean receivingDamage;
	/**
	 * Starting at the smallest long lets the first advanceCombat call pass the monotonic guard
	 * whatever time it carries.
	 */
	private long lastTick = Long.MIN_VALUE;

	public NihilActorEntity(EntityType<? extends NihilActorEntity> type, Level level, Kind kind) {
		super(type, level);
		this.kind = kind;
		setPersistenceRequired();
		xpReward = 0;
		moveControl = new FacingMoveControl();
		bar = new ServerBossEvent(UUID.randomUUID(), Component.translatable(nameKey(kind)),
				switch (kind) {
					case GREED -> BossEvent.BossBarColor.YELLOW;
					case HATRED -> BossEvent.BossBarColor.PINK;
					case DESPAIR -> BossEvent.BossBarColor.BLUE;
					case WRATH -> BossEvent.BossBarColor.GREEN;
					case JESTER -> BossEvent.BossBarColor.WHITE;
				}, BossEvent.BossBarOverlay.PROGRESS);
		// No battle is bound yet, so setHealth applies no phase floor here.
		setHealth(kind == Kind.JESTER ? NihilPhaseRules.MAX_HEALTH : NihilPhaseRules.GIRL_MAX_HEALTH);
	}

	public static String nameKey(Kind kind) {
		return "entity.carmen." + switch (kind) {
			case GREED -> "king_of_greed";
			case HATRED -> "queen_of_hatred";
			case DESPAIR -> "knight_of_despair";
			case WRATH -> "servant_of_wrath";
			case JESTER -> "jester_of_nihil";
		};
	}

	public static AttributeSupplier.Builder createAttributes(Kind kind) {
		// GREED and WRATH get 0.1 * 1.2 = 0.12 movement speed, while HATRED and DESPAIR get 0.1 *
		// 0.8 = 0.08.
		double speedScale = kind == Kind.JESTER ? NihilCombatRules.JESTER_WALK_MULTIPLIER : kind == Kind.GREED || kind == Kind.WRATH ? 1.2 : 0.8;
		double knockbackImmunity = kind == Kind.JESTER ? NihilCombatRules.JESTER_KNOCKBACK_RESISTANCE : NihilCombatRules.GIRL_KNOCKBACK_RESISTANCE;
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, kind == Kind.JESTER ? NihilPhaseRules.MAX_HEALTH : NihilPhaseRules.GIRL_MAX_HEALTH)
				.add(Attributes.ARMOR, NihilCombatRules.ARMOR)
				.add(Attributes.ARMOR_TOUGHNESS, 0.0)
				.add(Attributes.MOVEMENT_SPEED, 0.1 * speedScale)
				.add(Attributes.FOLLOW_RANGE, 160.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, knockbackImmunity)
				.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, knockbackImmunity);
	}

	@Override
	public double getAttributeValue(Holder<Attribute> attribute) {
		// Max health always comes from the rule constant, so attribute modifiers on MAX_HEALTH
		// cannot change it.
		if (attribute.equals(Attributes.MAX_HEALTH)) {
			return kind == Kind.JESTER ? NihilPhaseRules.MAX_HEALTH : NihilPhaseRules.GIRL_MAX_HEALTH;
		}
		return super.getAttributeValue(attribute);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(MOTION, 0);
		// -1 means no attack, which matches what setMotion stores for a null attack.
		builder.define(ATTACK, -1);
		builder.define(STAGE, 0);
		builder.define(START, 0L);
		builder.define(RATE, 0.0F);
		builder.define(CARDS, 0);
	}

	public Kind kind() { return kind; }
	/**
	 * The stored value is an ordinal from setMotion or the default 0, which is IDLE.
	 */
	public Motion motion() { return Motion.values()[entityData.get(MOTION)]; }
	public int attackId() { return entityData.get(ATTACK); }
	public int stage() { return entityData.get(STAGE); }
	public long actionStartTick() { return entityData.get(START); }
	public float actionRate() { return entityData.get(RATE); }
	public int brokenCardsMask() { return entityData.get(CARDS); }

	public void setBrokenCardsMask(int mask) {
		// Only the low four bits are kept, so 0b10110 is stored as 0b0110.
		entityData.set(CARDS, mask & 0b1111);
	}

	/**
	 * Despite its name, the argument is a tick count. Elapsed ticks times 0.05 seconds, scaled by
	 * the rate: started at 100, asked at 140 with rate 1, it gives 2.0 s. IDLE has rate 0 and
	 * yields 0, and times before the start clamp to 0.
	 */
	public double actionSeconds(double partialTick) {
		return Math.max(0.0, (partialTick - actionStartTick()) * 0.05 * actionRate());
	}

	public UUID ownerId() { return owner; }
	public UUID sessionId() { return session; }
	public NihilBattle battle() { return battle; }
	/**
	 * The actor can act only while it is not paused, is alive, is bound, and the battle allows it.
	 */
	public boolean active() { return !paused && isAlive() && battle != null && battle.actorCanAct(this); }
	/**
	 * Owner and session are copied from the battle. The battle's player becomes the target and is
	 * the one viewer added to the bar.
	 */
	public void bind(NihilBattle newBattle) {
		battle = newBattle;
		owner = newBattle.player().getUUID();
		session = newBattle.token();
		setTarget(newBattle.player());
		bar.addPlayer(newBattle.player());
	}

	/**
	 * IDLE gets rate 0, so actionSeconds stays at 0, and every other motion runs at rate 1.
	 * Navigation stops so each new action starts from standstill.
	 */
	public void setMotion(Motion motion, NihilCombatRules.Attack attack, long startedAt) {
		entityData.set(MOTION, motion.ordinal());
		entityData.set(ATTACK, attack == null ? -1 : attack.ordinal());
		entityData.set(START, startedAt);
		entityData.set(RATE, motion == Motion.IDLE ? 0.0F : 1.0F);
		stopNavigation();
	}

	public void setStage(NihilPhaseRules.Stage stage) {
		entityData.set(STAGE, stage.ordinal());
	}

	public void face(float yaw, float pitch) {
		setYRot(yaw); setXRot(pitch); setYHeadRot(yaw); yBodyRot = yaw;
	}

	public void faceTarget() {
		if (battle == null) return;
		// Aims from the eyes at the player's box center. Yaw atan2(-x, z) follows the convention
		// that yaw 0 faces +Z, and pitch is negated so looking up is negative.
		Vec3 direction = battle.player().getBoundingBox().getCenter().subtract(getEyePosition());
		face((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
				(float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
	}

	public void stopNavigation() {
		getNavigation().stop();
		getMoveControl().setWait();
		setSpeed(0.0F);
		setXxa(0.0F);
		setZza(0.0F);
	}

	public void navigate(Vec3 destination) {
		getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0);
	}

	/**
	 * A BURST keeps its rate so its animation plays on. Any other motion freezes at the elapsed
	 * time it had reached.
	 */
	public void pauseForExit() {
		paused = true;
		stopNavigation();
		setDeltaMovement(Vec3.ZERO);
		if (motion() != Motion.BURST) entityData.set(RATE, 0.0F);
		bar.removeAllPlayers();
	}

	public float capHealthDamage(float amount) {
		// Only a bound JESTER has damage capped by the phase state. Every other kind gets the
		// amount back unchanged.
		if (kind != Kind.JESTER || battle == null) return amount;
		return battle.phaseState().ordinaryDamage(getHealth(), amount).allowedDamage();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Non-finite or non-positive amounts are rejected before any state changes, as is any hit
		// while paused, unbound or refused by the battle.
		if (paused || battle == null || !battle.mayDamageActor(this, source) || !Float.isFinite(amount) || amount <= 0.0F) return false;
		float beforeHealth = getHealth();
		// The flag is saved and restored in finally, so a nested hurt call cannot clear it early
		// and an exception cannot leave it set; setHealth reads it to apply the floor.
		boolean wasReceiving = receivingDamage;
		receivingDamage = true;
		boolean damaged;
		try {
			damaged = super.hurtServer(level, source, amount);
		} finally {
			receivingDamage = wasReceiving;
		}
		// The battle is told only of real drops. A hit fully absorbed, or one held at the floor,
		// sends nothing.
		if (damaged && getHealth() < beforeHealth) {
			battle.actorDamaged(this, beforeHealth, getHealth());
		}
		return damaged;
	}

	@Override
	public void setHealth(float health) {
		// The floor applies only during damage, so constructor and other health sets bypass it.
		// With a floor of 200, a hit that would leave 150 leaves 200.
		if (receivingDamage && kind == Kind.JESTER && battle != null) {
			health = Math.max(battle.phaseState().healthFloor(), health);
		}
		super.setHealth(health);
	}

	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		// JESTER accepts only debuffs that BossDebuffSupport supports. Other kinds defer to the
		// default rules.
		return (kind != Kind.JESTER || BossDebuffSupport.isSupported(effect)) && super.canBeAffected(effect);
	}
	@Override
	public boolean canAttack(LivingEntity target) {
		// active() has already checked that battle is non-null, so battle.player() here cannot hit
		// a null battle.
		return active() && target == battle.player();
	}

	/**
	 * There are no goals, so all behavior comes from the battle through advanceCombat.
	 */
	@Override protected void registerGoals() {}
	@Override public void checkDespawn() {}
	/**
	 * The actor is never written to disk, which is why the save hooks below only delegate.
	 */
	@Override public boolean shouldBeSaved() { return false; }
	@Override public boolean isPushable() { return false; }
	@Override public void push(Entity ignoredEntity) {}
	@Override public void knockback(double force, double x, double z) { if (kind != Kind.JESTER) super.knockback(force, x, z); }

	@Override
	public void move(MoverType type, Vec3 motion) {
		// On the server, horizontal motion is scaled by safeFraction using the offset from the
		// arena center and the arena radius minus half the bounding width. Vertical motion is
		// never scaled.
		if (battle != null && !level().isClientSide()) {
			var center = battle.center();
			double scale = RedWolfCombatRules.safeFraction(getX() - center.x, getZ() - center.z,
					motion.x, motion.z, NihilBattle.ARENA_RADIUS - getBbWidth() * 0.5);
			motion = new Vec3(motion.x * scale, motion.y, motion.z * scale);
		}
		super.move(type, motion);
	}

	@Override
	public void setSpeed(float speed) {
		super.setSpeed(speed);
		// Any positive speed becomes a fixed forward input of 0.98, and zero clears it, which is
		// what stopNavigation relies on.
		setZza(speed > 0.0F ? 0.98F : 0.0F);
	}

	@Override
	protected void tickHeadTurn(float ignoredDegrees) {
		// Body and head always follow the entity's own yaw.
		yBodyRot = getYRot();
		setYHeadRot(getYRot());
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		// The battle's clock is preferred, so actor and battle agree on time. Unbound actors fall
		// back to game time.
		long now = battle == null ? level.getGameTime() : battle.now();
		advanceCombat(now);
	}

	public void advanceCombat(long now) {
		// A repeated or earlier time is ignored, so extra calls within one tick never advance
		// combat twice.
		if (now <= lastTick || paused || !isAlive()) return;
		lastTick = now;
		if (battle != null) battle.advanceActor(this, now);
	}

	public void beginAttack(NihilCombatRules.Attack attack, long now) {
		if (battle != null) battle.beginActorAttack(this, attack, now);
	}

	public void onMeleeParried(ServerPlayer attacker) {
		if (battle != null) battle.onMeleeParried(this, attacker);
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) return;
		// JESTER cannot stay on fire.
		if (kind == Kind.JESTER) clearFire();
		// Progress is health over max health clamped to 0..1, so overhealing cannot overflow the
		// bar.
		bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
		if (!isAlive() || paused) bar.removeAllPlayers();
	}
	/**
	 * Only the owner sees the bar, and only while the actor is alive and not paused.
	 */
	@Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (player.getUUID().equals(owner) && isAlive() && !paused) bar.addPlayer(player); }
	@Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bar.removePlayer(player); }
	@Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); }
	@Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); }

	/**
	 * Turns toward the waypoint so the base move control computes its inputs, then restores the
	 * old yaw and rotates those inputs by the turn. The actor walks toward the waypoint while
	 * keeping the facing the battle set.
	 */
	private final class FacingMoveControl extends MoveControl {
		FacingMoveControl() { super(NihilActorEntity.this); }
		@Override public void tick() {
			float previousYaw = getYRot();
			setXxa(0.0F);
			if (operation == Operation.MOVE_TO || operation == Operation.JUMPING) {
				double dx = wantedX - getX(), dz = wantedZ - getZ();
				// Skips turning when the waypoint is almost reached, where atan2 of tiny offsets
				// would give an unstable yaw.
				if (dx * dx + dz * dz > 1.0E-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
			}
			super.tick();
			double delta = Math.toRadians(Mth.wrapDegrees(getYRot() - previousYaw));
			float horizontal = xxa, forward = zza;
			face(previousYaw, getXRot());
			// This rotates the input by the yaw change. With a 90° turn, forward 0.98 and
			// horizontal 0, it gives xxa = -0.98 and zza ≈ 0, so the step goes sideways relative
			// to the kept facing.
			setXxa((float) (horizontal * Math.cos(delta) - forward * Math.sin(delta)));
			setZza((float) (forward * Math.cos(delta) + horizontal * Math.sin(delta)));
		}
	}
}
