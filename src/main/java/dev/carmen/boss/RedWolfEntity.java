/*
 * Runs one of two boss variants, chosen by the constructor's red flag, and drives all its combat
 * from advanceCombat on each server AI step instead of from goals. An attack is a timeline
 * measured in seconds: advanceAttack steps it from event to event (lunge release, each hit time,
 * the charge stop), moveAttack applies the locked lunge movement, and strike tests victims along
 * the recorded strikePath. Phase changes are only queued in pendingPhase and are applied once the
 * boss is idle, through beginTransition and advanceTransition. Clients rebuild the animation time
 * from the synced SECONDS, CLOCK and RATE values, and snap into place whenever WARP changes. bind
 * must be called first, because active() needs the battle, the owner and the session it sets.
 */
package dev.carmen.boss;

import dev.carmen.combat.BossDebuffSupport;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RedWolfAiming;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.combat.FiniteAttackChannel;
import dev.carmen.core.combat.MookWaveGeometry;
import dev.carmen.core.combat.SweptAttackBox;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class RedWolfEntity extends PathfinderMob {
	/**
	 * The hunting reward is dropped only by departWithPage; the other two tables replace the
	 * normal loot once the boss is enraged, picked by variant.
	 */
	private static final ResourceKey<LootTable> HUNTING_REWARD_LOOT = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("carmen:rewards/red_wolf_hunt"));
	private static final ResourceKey<LootTable> ENRAGED_RED_LOOT = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("carmen:entities/enraged_little_red_mercenary"));
	private static final ResourceKey<LootTable> BLACK_WOLF_LOOT = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("carmen:entities/black_wolf"));
	/**
	 * ACTION holds an Attack ordinal that attack() reads back through fromId. WARP is a counter
	 * bumped on each blink reappearance. BLINK_AT stays at -1 until a blink happens in the current
	 * attack.
	 */
	private static final EntityDataAccessor<Integer> PHASE = data(EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION = data(EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> TRANSITION = data(EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> WARP = data(EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AIM_TARGET = data(EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> RAGE = data(EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> HIDDEN = data(EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> SECONDS = data(EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> RATE = data(EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> BLINK_AT = data(EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Long> CLOCK = data(EntityDataSerializers.LONG);

	private static <T> EntityDataAccessor<T> data(EntityDataSerializer<T> serializer) {
		return SynchedEntityData.defineId(RedWolfEntity.class, serializer);
	}

	/**
	 * The variant flag sets health, armor, knockback resistance and loot. Only the non-red boss
	 * gets life steal, feral and black phases, healing and blinks.
	 */
	private final boolean red;
	private final ServerBossEvent bar;
	/**
	 * owner and session are set by bind; active() asks BossChallengeManager whether combat is
	 * still live for this pair.
	 */
	private UUID owner;
	private UUID session;
	private RedWolfBattle battle;
	private BossArenaLayout.Center center;
	private boolean paused;
	private boolean locked;
	private boolean blinkUsed;
	private boolean chargeSoundPlayed;
	/**
	 * -1 means no phase change is queued; requestPhase only ever raises it, and a transition or
	 * rage entry sets it back to -1.
	 */
	private int pendingPhase = -1;
	private int stageHit;
	private int lungeStage;
	/**
	 * Long.MIN_VALUE marks that no tick has run yet, so the first advanceCombat treats the step as
	 * one tick (0.05 s).
	 */
	private long lastTick = Long.MIN_VALUE;
	private long nextAttack;
	/**
	 * Position within the current attack or transition timeline, in seconds of animation time
	 * rather than real time.
	 */
	private double seconds;
	private double vanishRemaining;
	private double blinkTime;
	private double blinkDistance;
	private double blinkAngle;
	/**
	 * planned is the lunge length fixed at lockLunge; moved is how much of it has been applied, so
	 * moveAttack only moves by the difference each step.
	 */
	private double planned;
	private double moved;
	private float lockedYaw;
	private Vec3 direction = Vec3.ZERO;
	private Vec3 startPosition = Vec3.ZERO;
	private Vec3 moveOrigin = Vec3.ZERO;
	private Vec3 aimedPoint = Vec3.ZERO;
	/**
	 * Positions visited since the last reset; volumeHits sweeps the attack shape between
	 * consecutive points, so a fast lunge within one tick still meets targets it passed through.
	 */
	private final List<Vec3> strikePath = new ArrayList<>();
	/**
	 * Targets already damaged by the current charge, so that each is hit at most once even though
	 * the charge strikes on every step of its contact window.
	 */
	private final Set<UUID> chargeHits = new HashSet<>();

	/**
	 * The hit currently being applied by strike; absorbHealthDamage only heals when a damage
	 * report matches this exact target and source, and healthBefore caps the stolen amount.
	 */
	private record AttackContact(LivingEntity target, DamageSource source, float healthBefore) {}

	private AttackContact resolvingContact;
	private RedWolfCombatRules.Attack previous = RedWolfCombatRules.Attack.IDLE;
	private BlinkReturn lastBlinkReturn;

	public record BlinkReturn(Vec3 center, Vec3 destination, double radius) {}

	public RedWolfEntity(EntityType<? extends RedWolfEntity> type, Level level, boolean red) {
		super(type, level);
		this.red = red;
		setPersistenceRequired();
		xpReward = 0;
		bar = new ServerBossEvent(UUID.randomUUID(), Component.translatable(red
				? "entity.carmen.little_red_mercenary" : "entity.carmen.big_bad_wolf"),
				red ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
		moveControl = new FacingMoveControl();
		// Health is set straight to the fixed maximum for the variant, matching the value
		// getAttributeValue always reports.
		setHealth(red ? RedWolfCombatRules.RED_HEALTH : RedWolfCombatRules.WOLF_HEALTH);
	}

	public static AttributeSupplier.Builder createAttributes(boolean red) {
		return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, red ? RedWolfCombatRules.RED_HEALTH : RedWolfCombatRules.WOLF_HEALTH)
				.add(Attributes.ARMOR, red ? 15 : 0).add(Attributes.ARMOR_TOUGHNESS, 0).add(Attributes.MOVEMENT_SPEED, RedWolfCombatRules.SPEED)
				.add(Attributes.FOLLOW_RANGE, 96).add(Attributes.KNOCKBACK_RESISTANCE, red ? RedWolfCombatRules.RED_KNOCKBACK_RESISTANCE : 1)
				.add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, red ? 0.5 : 1);
	}

	/**
	 * Max health is pinned to the variant constant, so any modifiers on that attribute have no
	 * effect.
	 */
	@Override public double getAttributeValue(Holder<Attribute> attribute) {
		return attribute.equals(Attributes.MAX_HEALTH) ? red ? RedWolfCombatRules.RED_HEALTH : RedWolfCombatRules.WOLF_HEALTH : super.getAttributeValue(attribute);
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder b) {
		// AIM_TARGET -1 means no target and BLINK_AT -1 means no blink so far; both defaults are
		// checked against these sentinels.
		super.defineSynchedData(b); b.define(PHASE, 0); b.define(ACTION, 0); b.define(TRANSITION, 0); b.define(WARP, 0);
		b.define(AIM_TARGET, -1); b.define(RAGE, false); b.define(HIDDEN, false); b.define(SECONDS, 0f);
		b.define(RATE, 0f); b.define(BLINK_AT, -1f); b.define(CLOCK, 0L);
	}

	@Override protected void registerGoals() {}
	/**
	 * Not written to disk with the chunk, and checkDespawn is empty, so the boss lasts until it is
	 * discarded.
	 */
	@Override public boolean shouldBeSaved() { return false; }

	@Override protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled) {
		if (enraged()) {
			dropFromLootTable(level, source, playerKilled, red ? ENRAGED_RED_LOOT : BLACK_WOLF_LOOT);
			return;
		}
		super.dropFromLootTable(level, source, playerKilled);
	}

	void departWithPage() {
		// Only a living, not enraged red boss on the server can leave this way. Pausing first
		// clears the action and the boss bar before discard, then the reward table drops with a
		// generic source and no player kill.
		if (!red || enraged() || !isAlive() || isRemoved() || !(level() instanceof ServerLevel level)) return;
		pauseForExit();
		discard();
		if (shouldDropLoot(level)) dropFromLootTable(level, damageSources().generic(), false, HUNTING_REWARD_LOOT);
	}

	void faceDeparturePlayer(ServerPlayer player) {
		// Only acts while the red boss is paused. The yaw uses the same atan2 form as faceTarget:
		// with the player directly at +z, atan2(0, positive) gives 0 degrees, which faces +z.
		if (!red || !paused) return;
		setTarget(null);
		entityData.set(AIM_TARGET, -1);
		face((float) Math.toDegrees(Math.atan2(getX() - player.getX(), player.getZ() - getZ())));
	}

	@Override public void checkDespawn() {}
	public boolean red() { return red; }
	public int phase() { return entityData.get(PHASE); }
	public boolean enraged() { return entityData.get(RAGE); }
	public boolean vanished() { return entityData.get(HIDDEN); }
	public int warpSerial() { return entityData.get(WARP); }
	public float blinkSourceTime() { return entityData.get(BLINK_AT); }
	public boolean getRequiresPrecisePosition() { return true; }
	@Override public void onSyncedDataUpdated(EntityDataAccessor<?> field) {
		super.onSyncedDataUpdated(field);
		// Only the client reacts, and only to WARP, so ordinary movement still interpolates.
		if (!field.equals(WARP) || !level().isClientSide()) return;
		// A warp snaps the client straight to the new position instead of interpolating there.
		InterpolationHandler interpolation = getInterpolation();
		Vec3 p = interpolation.position(); float yaw = interpolation.yRot(); interpolation.cancel();
		snapTo(p, yaw, getXRot()); setOldPosAndRot();
		yHeadRotO = yaw; yHeadRot = yaw; yBodyRotO = yaw; yBodyRot = yaw;
	}
	public int targetId() { return entityData.get(AIM_TARGET); }
	public RedWolfCombatRules.Attack lastCompletedAttack() { return previous; }
	public BlinkReturn lastBlinkReturn() { return lastBlinkReturn; }
	public int transition() { return entityData.get(TRANSITION); }
	public RedWolfCombatRules.Attack attack() { return RedWolfCombatRules.Attack.fromId(entityData.get(ACTION)); }
	public UUID ownerId() { return owner; }
	public UUID sessionId() { return session; }
	/**
	 * While true, hurtServer refuses all damage and the non-red boss cannot heal.
	 */
	public boolean protectedPhase() { return pendingPhase >= 0 || transition() != 0 || vanished(); }
	public double animationSeconds(double tick) {
		// Extrapolates from the last synced snapshot: each tick since CLOCK adds 0.05 s scaled by
		// RATE. With SECONDS 1.0, CLOCK 100, RATE 1.5 and tick 104 this gives 1.0 + 4 × 0.05 × 1.5
		// = 1.3. It is clamped at 0 for ticks before CLOCK.
		return Math.max(0, entityData.get(SECONDS) + (tick - entityData.get(CLOCK)) * 0.05 * entityData.get(RATE));
	}

	public void bind(RedWolfBattle battle, UUID token, ServerPlayer player, BossArenaLayout.Center center) {
		this.battle = battle; session = token; owner = player.getUUID(); this.center = center;
		// nextAttack is set to now, so the first attack can start as soon as a target is found;
		// the binding player is added to the boss bar.
		nextAttack = level().getGameTime(); bar.addPlayer(player);
	}

	public boolean active() {
		return !paused && isAlive() && battle != null && BossChallengeManager.redWolfCombatActive(owner, session);
	}

	@Override public boolean canAttack(LivingEntity target) {
		return active() && battle.validVictim(this, target);
	}
	@Override public boolean canBeAffected(MobEffectInstance effect) {
		// Only effects accepted by BossDebuffSupport can apply, on top of the normal checks.
		return BossDebuffSupport.isSupported(effect) && super.canBeAffected(effect);
	}
	/**
	 * The red boss never heals through this method, and the other boss cannot heal while a phase
	 * change is pending, a transition is playing or it is vanished; life steal goes through here
	 * too.
	 */
	@Override public void heal(float amount) { if (!red && !protectedPhase()) super.heal(amount); }
	void recordIncomingDamage(DamageSource source, float damage) {
		if (!red && active()) battle.recordWolfDamage(source, damage);
	}
	void absorbHealthDamage(LivingEntity target, DamageSource source, float damage) {
		// Matching uses reference equality on target and source, so only damage from the strike in
		// progress counts. The phase picks the rate: phase 2 black, phase 1 feral, otherwise none.
		// Damage is capped at the target's prior health: a target at 4 health taking 10 at rate
		// 0.5 heals 2.
		AttackContact contact = resolvingContact;
		if (red || !isAlive() || contact == null || contact.target() != target
				|| contact.source() != source || !Float.isFinite(damage) || damage <= 0) return;
		float rate = switch (phase()) { case 2 -> RedWolfCombatRules.BLACK_LIFE_STEAL; case 1 -> RedWolfCombatRules.FERAL_LIFE_STEAL; default -> 0f; };
		if (rate > 0) heal(Math.min(contact.healthBefore(), damage) * rate);
	}
	@Override public boolean isPushable() { return false; }
	@Override public void push(Entity entity) {}

	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Non-finite or non-positive amounts are rejected before vanilla handling. After a landed
		// hit, the non-red boss in phase 0 that drops to the feral threshold queues phase 1.
		if (paused || protectedPhase() || !Float.isFinite(amount) || amount <= 0) return false;
		boolean hit = super.hurtServer(level, source, amount);
		if (hit && isAlive() && !red && phase() == 0 && getHealth() <= RedWolfCombatRules.FERAL_THRESHOLD) requestPhase(1);
		return hit;
	}

	/**
	 * Red rage is phase 3, which beginTransition applies with no transition animation; the other
	 * boss goes to phase 2.
	 */
	public void requestRage() { requestPhase(red ? 3 : 2); }

	private void requestPhase(int phase) {
		// Requests are ignored once dead or enraged. Taking the max means a later feral request
		// (1) cannot replace a queued rage (2).
		if (!isAlive() || enraged() || pendingPhase == phase) return;
		pendingPhase = Math.max(pendingPhase, phase);
	}

	@Override public void move(MoverType type, Vec3 movement) {
		// On the server, horizontal movement is scaled by safeFraction so the boss stays within
		// 31.95 blocks of the arena center; vertical movement is left alone.
		if (center != null && !level().isClientSide()) {
			double f = RedWolfCombatRules.safeFraction(getX() - center.x(), getZ() - center.z(), movement.x, movement.z, 31.95);
			movement = new Vec3(movement.x * f, movement.y, movement.z * f);
		}
		super.move(type, movement);
	}

	@Override public void setSpeed(float speed) {
		// Any positive speed becomes a fixed forward input of 0.98, which FacingMoveControl then
		// rotates into strafe and forward parts.
		super.setSpeed(speed); setZza(speed > 0 ? 0.98f : 0f);
	}
	/**
	 * Head and body always follow the entity yaw, so the aim set by face and faceGun is never
	 * smoothed away.
	 */
	@Override protected void tickHeadTurn(float rotation) { yBodyRot = getYRot(); setYHeadRot(getYRot()); }
	@Override protected void customServerAiStep(ServerLevel level) { super.customServerAiStep(level); advanceCombat(level.getGameTime()); }

	@Override public void tick() {
		super.tick();
		// Everything after this runs only on the server: fire is cleared every tick, and the bar
		// is emptied whenever the boss is dead or paused.
		if (level().isClientSide()) return;
		clearFire();
		bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0f, 1f));
		if (!isAlive() || paused) bar.removeAllPlayers();
	}

	@Override public void startSeenByPlayer(ServerPlayer p) {
		super.startSeenByPlayer(p);
		// Only the owning player sees the bar, and only while the fight is running.
		if (p.getUUID().equals(owner) && isAlive() && !paused) bar.addPlayer(p);
	}
	@Override public void stopSeenByPlayer(ServerPlayer p) { super.stopSeenByPlayer(p); bar.removePlayer(p); }
	public void pauseForExit() { paused = true; stopMovement(); clearAction(); bar.removeAllPlayers(); }

	private void sync(long tick) {
		entityData.set(CLOCK, tick); entityData.set(SECONDS, (float) seconds);
		// RATE is 0 when vanished, paused or idle, 1 during a transition, and otherwise the
		// attack's playback speed, so clients freeze or advance the animation to match.
		entityData.set(RATE, !vanished() && !paused ? transition() != 0 ? 1f : attack() == RedWolfCombatRules.Attack.IDLE ? 0f : (float) attack().playback(enraged()) : 0f);
	}

	public void advanceCombat(long tick) {
		// Repeated or earlier ticks are ignored. Real elapsed time is capped at one second, so a
		// long gap cannot jump a whole attack at once.
		if (tick <= lastTick) return;
		double wall = lastTick == Long.MIN_VALUE ? 0.05 : Math.min(1, (tick - lastTick) * 0.05);
		lastTick = tick;
		if (!active()) { stopMovement(); sync(tick); return; }
		if (transition() != 0) { advanceTransition(wall, tick); sync(tick); return; }
		if (attack() != RedWolfCombatRules.Attack.IDLE) {
			stopMovement(); if (!locked && lungeStage == 0) faceTarget();
			// wall is the real time still to spend. A vanish uses it without advancing the attack;
			// otherwise speed turns it into attack seconds. With playback 1.25, seconds 0.5 and
			// wall 0.05: end is 0.5625 and wall drops to 0. If blinkTime were 0.52, end stops
			// there, using 0.016 s, and the remaining 0.034 s goes to the vanish.
			while (wall > 1e-9 && attack() != RedWolfCombatRules.Attack.IDLE && active()) {
				if (vanishRemaining > 0) { double used = Math.min(wall, vanishRemaining); vanishRemaining -= used; wall -= used;
					if (vanishRemaining <= 1e-9) reappear(); else break; }
				double speed = attack().playback(enraged()); double end = Math.min(attack().duration, seconds + wall * speed);
				boolean blink = !red && phase() == 2 && !blinkUsed && end >= blinkTime; if (blink) end = blinkTime;
				double old = seconds; advanceAttack(end); wall -= Math.max(0, end - old) / speed;
				if (blink && isAlive() && attack() != RedWolfCombatRules.Attack.IDLE) { vanish(); continue; }
				if (seconds + 1e-8 >= attack().duration) { finishAttack(tick); break; }
				// Stops the loop when no progress was possible, which guards against spinning
				// forever.
				if (end <= old) break;
			}
		}
		if (attack() == RedWolfCombatRules.Attack.IDLE && active()) {
			// A queued phase change takes priority over any new attack.
			if (pendingPhase >= 0) { beginTransition(tick); sync(tick); return; }
			// The red boss keeps its target until it dies; the other boss reselects whenever an
			// attack is due.
			LivingEntity target = getTarget(); if (target == null || !target.isAlive() || (!red && tick >= nextAttack)) { chooseTarget(); target = getTarget(); }
			if (target != null && target.isAlive()) {
				faceTarget(); double d = horizontal(target); ArrayList<RedWolfCombatRules.Attack> choices = new ArrayList<>(RedWolfCombatRules.choices(red, phase(), previous, d));
				// Charge and triple are dropped when their movement would leave the arena. If
				// nothing is left or no attack is due yet, the boss paces instead, moving straight
				// at the target once an attack is due.
				if (choices.contains(RedWolfCombatRules.Attack.CHARGE) && !chargeRouteFits(target, d)) choices.remove(RedWolfCombatRules.Attack.CHARGE);
				if (choices.contains(RedWolfCombatRules.Attack.TRIPLE) && !backhopRouteFits()) choices.remove(RedWolfCombatRules.Attack.TRIPLE);
				if (tick >= nextAttack && !choices.isEmpty()) beginAttack(choices.get(getRandom().nextInt(choices.size())), tick);
				else pace(target, tick >= nextAttack, tick);
			}
		}
		sync(tick);
	}

	private void chooseTarget() {
		// AIM_TARGET mirrors the chosen entity id for clients, or -1 when there is none.
		LivingEntity t = battle == null ? null : battle.selectTarget(this); setTarget(t); entityData.set(AIM_TARGET, t == null ? -1 : t.getId());
	}

	public void beginAttack(RedWolfCombatRules.Attack action, long tick) {
		if (action == RedWolfCombatRules.Attack.IDLE || !active()) return;
		if (getTarget() == null) chooseTarget();
		stopMovement(); faceTarget(); entityData.set(ACTION, action.ordinal());
		if (!red) battle.beginWolfAttack();
		// Resets every per-attack field, so nothing carries over from an attack that was cut
		// short.
		seconds = 0; stageHit = 0; lungeStage = 0; locked = false; blinkUsed = false; vanishRemaining = 0;
		chargeSoundPlayed = false; entityData.set(BLINK_AT, -1f); planned = 0; moved = 0; startPosition = position();
		strikePath.clear(); strikePath.add(position()); chargeHits.clear();
		// The blink point falls between 10% and 70% of the duration: duration 2.0 with a random
		// 0.5 gives 2.0 × (0.1 + 0.3) = 0.8 s.
		blinkTime = action.duration * (0.1 + getRandom().nextDouble() * 0.6); sync(tick);
	}

	private void advanceAttack(double end) {
		RedWolfCombatRules.Attack a = attack();
		// Each pass advances to the nearest pending event (lunge release, next hit time, charge
		// stop) or to end, so hits and the lunge lock fire at their exact times even when a tick
		// spans several events.
		while (seconds < end - 1e-10 && active()) {
			// The double scythe's second lunge, after its first hit, releases at 0.88 s instead of
			// the attack's normal release.
			double next = end; double release = lungeStage == 1 && a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE ? 0.88 : a.release;
			if (!locked && release > seconds + 1e-9) next = Math.min(next, release);
			if (stageHit < a.hitCount() && a.hit(stageHit) > seconds + 1e-9) next = Math.min(next, a.hit(stageHit));
			if (a == RedWolfCombatRules.Attack.CHARGE && seconds < 1.6742857132857143) next = Math.min(next, RedWolfCombatRules.CHARGE_STOP);
			// The lock is checked both before and after moving, so movement only starts once the
			// release time is reached.
			if (!locked && seconds + 1e-9 >= release) lockLunge();
			moveAttack(next); seconds = next;
			if (!locked && seconds + 1e-9 >= release) lockLunge();
			// All hit times reached in this step are handled in order. Triple re-aims the gun and
			// freezes the new yaw before each shot.
			while (stageHit < a.hitCount() && seconds + 1e-9 >= a.hit(stageHit) && active()) {
				int index = stageHit++;
				if (a == RedWolfCombatRules.Attack.TRIPLE) { faceGun(index); lockedYaw = getYRot(); if (getTarget() != null) aimedPoint = getTarget().getBoundingBox().getCenter(); }
				if (a != RedWolfCombatRules.Attack.CHARGE) { RedWolfSounds.attack(this, a, index); strike(index); }
				// After the first scythe hit, the lunge unlocks and restarts its path so the
				// second lunge re-aims and sweeps separately.
				if (a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE && index == 0) { lungeStage = 1; locked = false; strikePath.clear(); strikePath.add(position()); }
			}
			// The charge deals damage continuously, but only inside this time window.
			if (a == RedWolfCombatRules.Attack.CHARGE && seconds >= RedWolfCombatRules.CHARGE_CONTACT && seconds <= 1.6742857242857143) strike(0);
		}
	}

	private void lockLunge() {
		// The direction is the horizontal unit vector for the frozen yaw in Minecraft's
		// convention: yaw 0 gives (0, 0, 1).
		locked = true; lockedYaw = getYRot(); direction = new Vec3(-Math.sin(Math.toRadians(lockedYaw)), 0, Math.cos(Math.toRadians(lockedYaw)));
		if (getTarget() != null) aimedPoint = getTarget().getBoundingBox().getCenter();
		planned = RedWolfCombatRules.distance(getTarget() == null ? 0 : horizontal(getTarget()), attack().stop, attack().lunge);
		// Triple hops backwards by a fixed distance instead of lunging toward the target.
		if (attack() == RedWolfCombatRules.Attack.TRIPLE) { direction = direction.scale(-1); planned = RedWolfCombatRules.RED_BACKHOP_DISTANCE; }
		// The planned length is shortened so the end point stays within 31.8 blocks of the arena
		// center.
		planned *= RedWolfCombatRules.safeFraction(getX() - center.x(), getZ() - center.z(), direction.x * planned, direction.z * planned, 31.8);
		moved = 0; moveOrigin = position(); strikePath.clear(); strikePath.add(position());
	}

	private void moveAttack(double time) {
		// Does nothing before the lock, and nothing for attacks without a lunge except the
		// triple's backhop.
		RedWolfCombatRules.Attack a = attack(); if (!locked || (a.lunge == 0 && a != RedWolfCombatRules.Attack.TRIPLE)) return;
		double travel;
		// travel is the total distance from moveOrigin at this time. A charge gives up to its last
		// 4 blocks to the slide curve: planned 10 runs 6 blocks, then slides 4.
		if (a == RedWolfCombatRules.Attack.CHARGE) { double slide = Math.min(4, planned); double run = Math.max(0, planned - slide); travel = run * RedWolfCombatRules.progress(time, 0, RedWolfCombatRules.CHARGE_SLIDE) + slide * RedWolfCombatRules.slideProgress(time); }
		else if (a == RedWolfCombatRules.Attack.TRIPLE) travel = planned * RedWolfCombatRules.backhopProgress(time);
		else travel = planned * RedWolfCombatRules.progress(time, a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE && lungeStage == 1 ? 0.88 : a.release,
				a == RedWolfCombatRules.Attack.DOUBLE_SCYTHE && lungeStage == 1 ? 1.04 : a.moveEnd);
		// After landing, the pounce retreats back along its lunge.
		if (a == RedWolfCombatRules.Attack.POUNCE && time > RedWolfCombatRules.POUNCE_RETURN) {
			// The pounce's travel falls back to 0 by the end of the attack, retracing the lunge.
			travel = planned * (1 - RedWolfCombatRules.progress(time, RedWolfCombatRules.POUNCE_RETURN, a.duration));
		}
		// Only the change since the last step is applied. The locked yaw is restored afterwards,
		// since movement must not turn the boss.
		Vec3 before = position(); move(MoverType.SELF, direction.scale(travel - moved)); moved = travel;
		// Before the charge's contact time, the path keeps only the current point, so movement
		// before then can never hit.
		if (a == RedWolfCombatRules.Attack.CHARGE && seconds < RedWolfCombatRules.CHARGE_CONTACT) { strikePath.clear(); strikePath.add(position()); }
		if (before.distanceToSqr(position()) > 1e-12) strikePath.add(position()); face(lockedYaw);
	}

	private boolean backhopRouteFits() {
		double yaw = Math.toRadians(getYRot()); double distance = RedWolfCombatRules.RED_BACKHOP_DISTANCE;
		// Checks that the full backhop, opposite to the current facing, stays inside the 31.8
		// radius with no shortening at all.
		return RedWolfCombatRules.safeFraction(getX() - center.x(), getZ() - center.z(), Math.sin(yaw) * distance, -Math.cos(yaw) * distance, 31.8) >= 0.99999999;
	}

	private void strike(int hit) {
		RedWolfCombatRules.Attack a = attack();
		for (LivingEntity target : battle.victims(this)) {
			// Victims come from the battle; targets already hit by this charge are skipped.
			if (!active() || !target.isAlive() || a == RedWolfCombatRules.Attack.CHARGE && chargeHits.contains(target.getUUID())) continue;
			boolean contact = a.shape == RedWolfCombatRules.Shape.RAY ? rayHits(target, hit) : volumeHits(target, a, hit);
			if (!contact) continue;
			if (a == RedWolfCombatRules.Attack.CHARGE) chargeHits.add(target.getUUID());
			// Target immunity is cleared so multi-hit attacks can land within the usual immunity
			// window, then restored to the larger of the old and new values.
			int immunity = target.invulnerableTime; target.invulnerableTime = 0;
			// The previous contact is saved and restored in finally, so a nested strike during
			// hurtServer cannot leave a stale contact behind.
			AttackContact previousContact = resolvingContact;
			DamageSource source = damageSources().mobAttack(this);
			resolvingContact = new AttackContact(target, source, target.getHealth());
			try {
				boolean damaged = target.hurtServer((ServerLevel) level(), source, a.damage(enraged()));
				if (damaged && a == RedWolfCombatRules.Attack.CHARGE && !chargeSoundPlayed) {
					chargeSoundPlayed = true; RedWolfSounds.play(this, ModSounds.RED_WOLF_CHARGE);
				}
			} finally {
				resolvingContact = previousContact;
				target.invulnerableTime = Math.max(immunity, target.invulnerableTime);
			}
		}
		// The charge restarts its path after each strike, so the next contact test only covers new
		// movement.
		if (a == RedWolfCombatRules.Attack.CHARGE) { strikePath.clear(); strikePath.add(position()); }
	}

	private boolean rayHits(LivingEntity target, int hit) {
		// Muzzle and aim axis come from the gun pose for this hit, turned by the current yaw and
		// pitch. The shot runs 24 blocks and ends early at the first block collider.
		var shot = RedWolfAiming.transform(RedWolfMotion.gun(attack(), hit), Math.toRadians(getYRot()), Math.toRadians(getXRot()));
		Vec3 muzzle = position().add(shot.muzzle().x, shot.muzzle().y, shot.muzzle().z);
		Vec3 aim = new Vec3(shot.axis().x, shot.axis().y, shot.axis().z); Vec3 end = muzzle.add(aim.scale(24));
		BlockHitResult block = level().clip(new ClipContext(muzzle, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
		var box = target.getBoundingBox();
		// The blocked segment is tested against the target's box, with 0.35 passed to
		// FiniteAttackChannel.hits.
		return FiniteAttackChannel.hits(muzzle.x, muzzle.y, muzzle.z, end.x, end.y, end.z, 0.35,
				box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
	}

	private boolean volumeHits(LivingEntity target, RedWolfCombatRules.Attack a, int hit) {
		AABB box = target.getBoundingBox();
		// Wide and the pounce's second hit are a full circle around the current position, with
		// vertical overlap limited to the attack height.
		boolean circle = a == RedWolfCombatRules.Attack.WIDE || a == RedWolfCombatRules.Attack.POUNCE && hit == 1;
		if (circle) return box.maxY > getY() && box.minY < getY() + a.height
				&& RedWolfCombatRules.sector(lockedYaw, a.reach, 360, box.minX - getX(), box.minZ - getZ(), box.maxX - getX(), box.maxZ - getZ());
		if (strikePath.isEmpty()) strikePath.add(position());
		// The last point is paired with itself, so a single-point path is still tested.
		for (int i = 0; i < strikePath.size(); i++) {
			Vec3 from = strikePath.get(i); Vec3 to = strikePath.get(Math.min(i + 1, strikePath.size() - 1));
			if (a.shape == RedWolfCombatRules.Shape.BOX || a.shape == RedWolfCombatRules.Shape.CHARGE) {
				if (SweptAttackBox.hits(lockedYaw, a.reach, a.width, a.height, from.x, from.y, from.z, to.x, to.y, to.z,
						box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)) return true;
			} else {
				// Other shapes are a sector of a.width degrees, centered on the locked yaw. The
				// four box corners are taken relative to both segment ends, and their hull is
				// tested within reach.
				double fx = -Math.sin(Math.toRadians(lockedYaw)); double fz = Math.cos(Math.toRadians(lockedYaw));
				var points = new ArrayList<MookWaveGeometry.Point>();
				for (Vec3 p : List.of(from, to)) for (double x : new double[] { box.minX, box.maxX })
					for (double z : new double[] { box.minZ, box.maxZ }) points.add(new MookWaveGeometry.Point(x - p.x, z - p.z));
				if (box.maxY > Math.min(from.y, to.y) && box.minY < Math.max(from.y, to.y) + a.height
						&& MookWaveGeometry.contact(RedWolfMotion.hull(points), fx, fz, 0, a.reach,
							-Math.toRadians(a.width / 2.0), Math.toRadians(a.width / 2.0)).isPresent()) return true;
			}
		}
		return false;
	}

	private void vanish() {
		// The boss stays hidden for 0.2 s of real time, during which hurtServer refuses damage.
		// BLINK_AT tells clients where in the attack the blink happened.
		blinkUsed = true; vanishRemaining = 0.2; entityData.set(HIDDEN, true); entityData.set(BLINK_AT, (float) seconds);
		blinkDistance = getTarget() == null ? 0 : horizontal(getTarget());
		// Records the distance and angle from the target to the boss, so reappear can put it back
		// at the same distance.
		blinkAngle = getTarget() == null ? 0 : Math.atan2(getZ() - getTarget().getZ(), getX() - getTarget().getX());
		strikePath.clear(); setDeltaMovement(Vec3.ZERO);
	}

	private void reappear() {
		entityData.set(HIDDEN, false); LivingEntity target = getTarget(); if (target == null || !target.isAlive()) return;
		Vec3 old = position(); double oldAngle = blinkAngle;
		// Candidate offsets are the current spot, the spot after the rest of the lunge, and for
		// the pounce the point it would return to. RedWolfCombatRules.warpAngle uses them to pick
		// a new angle around the target; if none fits, only the first offset is tried, and failing
		// that the boss stays put.
		ArrayList<double[]> offsets = new ArrayList<>(); offsets.add(new double[] { blinkDistance, 0 });
		Vec3 axis = direction.yRot((float) oldAngle);
		offsets.add(new double[] { blinkDistance + axis.x * Math.max(0, planned - moved), axis.z * Math.max(0, planned - moved) });
		if (attack() == RedWolfCombatRules.Attack.POUNCE) offsets.add(new double[] { blinkDistance - axis.x * moved, -axis.z * moved });
		double cx = target.getX() - center.x(); double cz = target.getZ() - center.z(); double sample = getRandom().nextDouble();
		OptionalDouble selected = RedWolfCombatRules.warpAngle(cx, cz, offsets, sample);
		if (selected.isEmpty()) selected = RedWolfCombatRules.warpAngle(cx, cz, List.of(offsets.getFirst()), sample);
		double angle = selected.orElse(oldAngle); Vec3 destination = selected.isPresent()
				? new Vec3(target.getX() + Math.cos(angle) * blinkDistance, getY(), target.getZ() + Math.sin(angle) * blinkDistance) : old;
		lastBlinkReturn = new BlinkReturn(target.position(), destination, blinkDistance); double delta = angle - oldAngle;
		float yawDelta = (float) Math.toDegrees(delta); float facingYaw = getYRot() + yawDelta;
		// Direction, locked yaw and start position are all turned by the same angle, so the lunge
		// continues from the new spot just as it would have from the old one.
		direction = direction.yRot((float) -delta); lockedYaw += yawDelta; setPos(destination); setOldPosAndRot();
		// Bumping WARP makes clients snap instead of interpolating the jump.
		entityData.set(WARP, warpSerial() + 1); face(facingYaw); startPosition = destination.add(startPosition.subtract(old).yRot((float) -delta));
		moveOrigin = destination; strikePath.clear(); strikePath.add(destination); setDeltaMovement(Vec3.ZERO);
	}

	private void finishAttack(long tick) {
		// The finished attack is kept as previous, which is passed to the next attack choice.
		previous = attack(); clearAction(); if (red || enraged()) chooseTarget();
		int minimum = red ? RedWolfCombatRules.RED_PACING_MIN_TICKS : RedWolfCombatRules.WOLF_PACING_MIN_TICKS; int maximum = red ? RedWolfCombatRules.RED_PACING_MAX_TICKS : RedWolfCombatRules.WOLF_PACING_MAX_TICKS;
		// The pacing delay is random over an inclusive range: with min 20 and max 40, nextInt(21)
		// yields 20 to 40 ticks. Enraged bosses attack again at once.
		nextAttack = tick + (enraged() ? 0 : minimum + getRandom().nextInt(maximum - minimum + 1));
	}

	private void clearAction() {
		// ACTION is reset to id 0 and any hidden state is cleared, so an interrupted blink cannot
		// leave the boss invisible.
		entityData.set(ACTION, 0); entityData.set(HIDDEN, false); setXRot(0); seconds = 0; vanishRemaining = 0;
		strikePath.clear(); chargeHits.clear();
	}

	private void beginTransition(long tick) {
		clearAction(); stopMovement();
		// Red rage (3) applies at once with no transition animation and lets the boss attack right
		// away.
		if (pendingPhase == 3) { enterRage(); pendingPhase = -1; chooseTarget(); nextAttack = tick; return; }
		// Rage is entered before the transition starts. Transition kind 1 plays from phase 0 and
		// kind 2 from any later phase.
		if (pendingPhase == 2) enterRage(); entityData.set(TRANSITION, phase() == 0 ? 1 : 2); seconds = 0;
		if (transition() == 1) RedWolfSounds.play(this, ModSounds.RED_WOLF_FOG);
	}

	private void advanceTransition(double wall, long tick) {
		stopMovement(); double before = seconds; seconds += wall;
		// The phase switches partway through, at 1.18 s for kind 1 or 1.2 s for kind 2; the howl
		// plays only when that point is crossed during a rage change.
		int kind = transition(); double change = kind == 1 ? 1.18 : 1.2;
		if (pendingPhase == 2 && before < change && seconds >= change) RedWolfSounds.play(this, ModSounds.RED_WOLF_HOWL);
		if (seconds >= change) {
			int nextPhase = pendingPhase == 2 ? 2 : 1;
			// Phase 1 gets the feral armor and phase 2 has none.
			if (phase() != nextPhase) { entityData.set(PHASE, nextPhase); getAttribute(Attributes.ARMOR).setBaseValue(nextPhase == 1 ? RedWolfCombatRules.FERAL_ARMOR : 0); }
		}
		// Kind 1 ends at 1.82 s and kind 2 at 2.88 s, after which an attack may begin that same
		// tick.
		if (seconds >= (kind == 1 ? 1.82 : 2.88)) {
			entityData.set(TRANSITION, 0); pendingPhase = -1; seconds = 0; nextAttack = tick; chooseTarget();
		}
	}

	private void enterRage() {
		// Only runs once. Health is recomputed by rageHealth, both knockback resistances go to
		// full, speed is set to 0.156, and the battle is notified.
		if (enraged()) return;
		entityData.set(RAGE, true); setHealth(RedWolfCombatRules.rageHealth(getHealth(), getMaxHealth()));
		getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
		getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).setBaseValue(1); stopMovement();
		if (red) RedWolfSounds.play(this, ModSounds.RED_WOLF_RED_RAGE);
		getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.156); battle.enteredRage(this);
	}

	private double horizontal(LivingEntity t) { return Math.hypot(t.getX() - getX(), t.getZ() - getZ()); }

	private boolean chargeRouteFits(LivingEntity target, double distance) {
		// A target at the same spot is rejected, which also avoids dividing by zero below.
		if (distance < 1e-8) return false; double travel = RedWolfCombatRules.distance(distance, RedWolfCombatRules.Attack.CHARGE.stop, RedWolfCombatRules.Attack.CHARGE.lunge);
		double x = getX() - center.x() + (target.getX() - getX()) / distance * travel;
		double z = getZ() - center.z() + (target.getZ() - getZ()) / distance * travel;
		// The end of a straight charge must lie within 31.8 blocks of the center, since 1011.24 is
		// 31.8 squared.
		return x * x + z * z <= 1011.24;
	}

	private void pace(LivingEntity target, boolean pursue, long tick) {
		Vec3 radial = position().subtract(target.position()).multiply(1, 0, 1).normalize();
		// When not pursuing, the goal is 8 blocks (red) or 4 blocks outward from the target, plus
		// 2 blocks sideways.
		Vec3 goal = pursue ? target.position() : target.position().add(radial.scale(red ? 8 : 4)).add(-radial.z * 2, 0, radial.x * 2);
		Vec3 local = goal.subtract(center.x(), getY(), center.z()); double r = Math.hypot(local.x, local.z);
		// The goal is pulled inside a 29-block radius around the center.
		if (r > 29) goal = new Vec3(center.x() + local.x * 29 / r, getY(), center.z() + local.z * 29 / r);
		// A new path is requested every fifth tick or when the old one is done, not every tick.
		if (tick % 5 == 0 || getNavigation().isDone()) getNavigation().moveTo(goal.x, goal.y, goal.z, 1);
		faceTarget();
	}

	private void faceTarget() {
		LivingEntity t = getTarget(); if (t == null) return;
		// The gun attacks aim at the current shot, or the last one once all hits are spent; other
		// attacks face the target flat.
		if (attack() == RedWolfCombatRules.Attack.SINGLE || attack() == RedWolfCombatRules.Attack.TRIPLE) faceGun(Math.min(stageHit, attack().hitCount() - 1));
		else { setXRot(0); face((float) Math.toDegrees(Math.atan2(getX() - t.getX(), t.getZ() - getZ()))); }
	}

	private void faceGun(int hit) {
		LivingEntity t = getTarget(); if (t == null) return; Vec3 target = t.getBoundingBox().getCenter().subtract(position());
		// RedWolfAiming solves yaw and elevation for the gun pose, so the shot itself, not the
		// body, points at the target's center.
		var aim = RedWolfAiming.solve(RedWolfMotion.gun(attack(), hit), new Vector3d(target.x, target.y, target.z));
		face((float) Math.toDegrees(aim.yaw())); setXRot((float) Math.toDegrees(aim.elevation()));
	}

	private void face(float yaw) { setYRot(yaw); setYHeadRot(yaw); yBodyRot = yaw; }

	private void stopMovement() {
		getNavigation().stop(); getMoveControl().setWait(); setSpeed(0); setXxa(0);
		// The red boss keeps its velocity while fighting and not enraged; otherwise the velocity
		// is zeroed too.
		if (!red || enraged() || !active()) setDeltaMovement(Vec3.ZERO);
	}

	// Walks toward the wanted position while keeping the current facing, converting the input to strafe/forward.
	private final class FacingMoveControl extends MoveControl {
		FacingMoveControl() { super(RedWolfEntity.this); }

		/**
		 * The yaw is turned toward the goal only so the vanilla control works out forward input,
		 * then the old facing is restored. The input is rotated by the turn angle: a goal 90
		 * degrees off with forward 0.98 becomes a sideways input of magnitude 0.98 and forward 0.
		 */
		@Override public void tick() {
			float facing = getYRot(); setXxa(0);
			if (operation == Operation.MOVE_TO || operation == Operation.JUMPING) {
				double dx = wantedX - getX(); double dz = wantedZ - getZ();
				if (dx * dx + dz * dz > 1e-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
			}
			super.tick(); double turn = Math.toRadians(Mth.wrapDegrees(getYRot() - facing));
			float sideways = xxa; float forward = zza; face(facing);
			setXxa((float) (sideways * Math.cos(turn) - forward * Math.sin(turn)));
			setZza((float) (forward * Math.cos(turn) + sideways * Math.sin(turn)));
		}
	}
}
