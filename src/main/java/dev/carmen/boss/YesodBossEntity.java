/*
 * Drives a boss through a server-side state machine over Motion, mirroring the current motion, its
 * start and end ticks, the empowerment tick and a repeat-slam flag into synced entity data so
 * clients can compute animation time from the same values. advanceCombat dispatches on the motion:
 * pursuing until close with line of sight, then one of two attack chains, SLAM into RISE
 * (optionally CHARGING and CHARGED_SLAM) or WHEELS_SWEEP into WHEELS_SLAM, which end in finish()
 * and a pacing pause. Strike times are compared against stroke-mapped clip seconds, and damage()
 * records the hit in contact so onAttackBlocked can flag it during the hurt call. Enough parries
 * force STAGGERED, and onLibrarianDefeated empowers speed, damage, pacing and slam repeats.
 */
package dev.carmen.boss;

import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.OldBoysWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.WeaponSounds;
import dev.carmen.combat.WheelsWeaponActions;
import dev.carmen.core.boss.YesodBossRules;
import dev.carmen.core.combat.ActionTimeMap;
import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RolandStrokeTiming;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.vfx.GroundImpacts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class YesodBossEntity extends FieryInvitationCombatant {
	/**
	 * The ordinal is what gets synced and motion() indexes values() with it, so reordering
	 * constants changes the meaning of every stored or transmitted value.
	 */
	public enum Motion { PURSUING, PACING, SLAM, STAGGERED, RISE, CHARGING, CHARGED_SLAM, WHEELS_SWEEP, WHEELS_SLAM }

	private static final OldBoysAttackDefinition OLD = OldBoysAttackDefinition.INSTANCE;
	private static final SwingRange RISE = SwingRange.vertical(5.0, OLD.riseRadius() * 2.0);
	private static final OldBoysSlamDefinition SPECIAL = OldBoysSlamDefinition.INSTANCE;
	private static final WheelsAttackDefinition WHEELS = WheelsAttackDefinition.INSTANCE;
	/**
	 * Per-stroke maps from playback seconds to clip source seconds, picked by stroke(); strike
	 * thresholds in advanceAttack are measured in the mapped time.
	 */
	private static final ActionTimeMap SLAM_STROKE = RolandStrokeTiming.timeMap("carmen:old_boys_attack", "slam");
	private static final ActionTimeMap RISE_STROKE = RolandStrokeTiming.timeMap("carmen:old_boys_attack", "rise");
	private static final ActionTimeMap CHARGED_STROKE = RolandStrokeTiming.timeMap("carmen:old_boys_slam_release", "slam");
	private static final ActionTimeMap WHEELS_SWEEP_STROKE = RolandStrokeTiming.timeMap("carmen:wheels_attack", "sweep");
	private static final ActionTimeMap WHEELS_SLAM_STROKE = RolandStrokeTiming.timeMap("carmen:wheels_attack", "slam");
	/**
	 * Ticks CHARGING may last before finish(); at 20 ticks a second that is five seconds.
	 */
	private static final int CHARGE_WAIT_LIMIT = 100;
	private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(YesodBossEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(YesodBossEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> END = SynchedEntityData.defineId(YesodBossEntity.class, EntityDataSerializers.LONG);
	/**
	 * Game tick of empowerment, or -1 while not empowered; empowered() tests for a non-negative
	 * value.
	 */
	private static final EntityDataAccessor<Long> EMPOWERED_AT = SynchedEntityData.defineId(YesodBossEntity.class, EntityDataSerializers.LONG);
	/**
	 * True only for wheels slams after the first in a chain, so clients pick the repeat clip.
	 */
	private static final EntityDataAccessor<Boolean> REPEATED_SLAM = SynchedEntityData.defineId(YesodBossEntity.class, EntityDataSerializers.BOOLEAN);
	private static final Identifier EMPOWERED_MOVEMENT = Identifier.parse("carmen:yesod_librarian_defeated");
	/**
	 * Playback multiplier applied to attack animations once empowered; landingWithinRelease uses
	 * it too so its prediction matches the faster charged slam.
	 */
	public static final double EMPOWERED_ATTACK_SPEED = 1.30;

	/**
	 * Completed wheels slams in the current chain; cleared whenever a chain starts, finishes,
	 * staggers or combat stops.
	 */
	private int wheelsSlams;
	/**
	 * Parries counted toward a stagger; cleared only when the stagger triggers, so the count
	 * carries across attacks.
	 */
	private int parries;
	/**
	 * Per-stage flags cleared by motion(): hit means the strike ran, locked means facing (or the
	 * lunge) is fixed, swung means the ground swing sound played.
	 */
	private boolean hit;
	private boolean locked;
	private boolean swung;
	/**
	 * launched is set when the rise launch applied; launchAirborne becomes true once the target is
	 * seen off the ground above launchY, and both together route RISE into CHARGING.
	 */
	private boolean launched;
	private boolean launchAirborne;
	private double launchY;
	/**
	 * Charge time clamped to the maximum, feeding the charged slam's radius and damage.
	 */
	private double chargedSeconds;
	/**
	 * Horizontal lunge displacement, the fraction of it already travelled, and the eye positions
	 * recorded around each lunge move for swept hit tests.
	 */
	private Vec3 lungeVector = Vec3.ZERO;
	private double lungeProgress;
	private final List<Vec3> lungePath = new ArrayList<>();
	/**
	 * The hit damage() is applying right now, so onAttackBlocked can mark it blocked; restored to
	 * the previous value when damage() returns.
	 */
	private Contact contact;

	private static final class Contact {
		final ServerPlayer target;
		final DamageSource source;
		boolean blocked;

		Contact(ServerPlayer target, DamageSource source) {
			this.target = target;
			this.source = source;
		}
	}

	/**
	 * Health starts at the 600 maximum, and the custom move control replaces the default so
	 * attacks can slide without turning.
	 */
	public YesodBossEntity(EntityType<? extends YesodBossEntity> type, Level level) {
		super(type, level, "entity.carmen.yesod_boss");
		setHealth(600.0F);
		this.moveControl = new AttackMoveControl();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return attributes(600.0)
				.add(Attributes.MOVEMENT_SPEED, 0.12);
	}

	@Override
	public void setSpeed(float speed) {
		super.setSpeed(speed);
		setZza(speed > 0.0F ? 1.0F : 0.0F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(MOTION, 0);
		b.define(START, 0L);
		b.define(END, 0L);
		b.define(EMPOWERED_AT, -1L);
		b.define(REPEATED_SLAM, false);
	}

	public Motion motion() {
		return Motion.values()[entityData.get(MOTION)];
	}

	public long actionStartedAt() {
		return entityData.get(START);
	}

	public long actionEndsAt() {
		return entityData.get(END);
	}

	public int meleeParryCount() {
		return parries;
	}

	public long empoweredAt() {
		return entityData.get(EMPOWERED_AT);
	}

	public boolean empowered() {
		return empoweredAt() >= 0L;
	}

	/**
	 * One-time empowerment: ignored when already empowered, dead or story-paused; adds 25%
	 * movement speed and, if pacing, halves the remaining wait rounding up, e.g. END at tick+9
	 * gives (9+1)/2 = 5, so END becomes tick+5; an already-passed END gives 0 and pacing ends at
	 * once.
	 */
	public void onLibrarianDefeated(long tick) {
		if (empowered() || !isAlive() || storyPaused()) return;
		entityData.set(EMPOWERED_AT, tick);
		getAttribute(Attributes.MOVEMENT_SPEED).addTransientModifier(new AttributeModifier(
				EMPOWERED_MOVEMENT, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		if (motion() == Motion.PACING) entityData.set(END, tick + (Math.max(0L, actionEndsAt() - tick) + 1L) / 2L);
	}

	public double slamSpeedMultiplier() { return OLD.speedMultiplier() * 1.2; }

	public double normalAnimationSpeedMultiplier() {
		return switch (motion()) {
			case PURSUING, PACING, STAGGERED, CHARGING -> 1.0;
			case SLAM, RISE -> slamSpeedMultiplier();
			case CHARGED_SLAM, WHEELS_SWEEP, WHEELS_SLAM -> 1.2;
		};
	}

	/**
	 * The empowered boost applies only while attacking and not while CHARGING, so the charge timer
	 * runs at normal speed.
	 */
	public double animationSpeedMultiplier() {
		return normalAnimationSpeedMultiplier()
				* (empowered() && attacking() && motion() != Motion.CHARGING ? EMPOWERED_ATTACK_SPEED : 1.0);
	}

	/**
	 * Ticks before empowerment play at normal speed and ticks after it at the boosted rate; e.g.
	 * start 100, empoweredAt 140, tick 160, normalSpeed 1.2: elapsed 60, boosted 20, (60 + 20 ×
	 * 0.3) × 1.2 / 20 = 3.96 seconds. A negative empoweredAt adds no boost and ticks before start
	 * count as zero.
	 */
	public static double attackElapsedSeconds(double tick, long start, long empoweredAt, double normalSpeed) {
		double elapsed = Math.max(0.0, tick - start);
		double boosted = empoweredAt < 0L ? 0.0 : Math.max(0.0, tick - Math.max(start, empoweredAt));
		return (elapsed + boosted * (EMPOWERED_ATTACK_SPEED - 1.0)) * normalSpeed / 20.0;
	}

	/**
	 * Converts elapsed ticks into clip source seconds through the current stroke's map; for
	 * CHARGING this is plain seconds at speed 1.0 because the map is identity and no boost is
	 * passed.
	 */
	public double animationSeconds(double tick) {
		long boost = attacking() && motion() != Motion.CHARGING ? empoweredAt() : -1L;
		double seconds = attackElapsedSeconds(tick, actionStartedAt(), boost, normalAnimationSpeedMultiplier());
		return animationTimeMap().sourceSeconds(seconds);
	}

	public ActionTimeMap animationTimeMap() {
		return stroke(motion());
	}

	private static ActionTimeMap stroke(Motion motion) {
		return switch (motion) {
			case SLAM -> SLAM_STROKE;
			case RISE -> RISE_STROKE;
			case CHARGED_SLAM -> CHARGED_STROKE;
			case WHEELS_SWEEP -> WHEELS_SWEEP_STROKE;
			case WHEELS_SLAM -> WHEELS_SLAM_STROKE;
			default -> ActionTimeMap.IDENTITY;
		};
	}

	public String animationClip() {
		return switch (motion()) {
			case SLAM -> "slam";
			case STAGGERED -> "stagger";
			case RISE -> "rise";
			case CHARGING -> "charge";
			case CHARGED_SLAM -> "charged_slam";
			case WHEELS_SWEEP -> "wheels_sweep";
			// Repeated wheels slams play a separate clip chosen by the synced flag.
			case WHEELS_SLAM -> entityData.get(REPEATED_SLAM) ? "wheels_slam_repeat" : "wheels_slam";
			default -> "";
		};
	}

	/**
	 * Rolls below 0.5 open with SLAM, rolls from 0.5 with WHEELS_SWEEP; NaN, infinities and values
	 * outside [0, 1) are rejected.
	 */
	public static Motion openingMotion(double roll) {
		if (!Double.isFinite(roll) || roll < 0.0 || roll >= 1.0) {
			throw new IllegalArgumentException("Attack roll must be in [0, 1)");
		}
		return roll < 0.5 ? Motion.SLAM : Motion.WHEELS_SWEEP;
	}

	private boolean attacking() {
		// PURSUING, PACING and STAGGERED are the only non-attacking motions.
		return switch (motion()) {
			case SLAM, RISE, CHARGING, CHARGED_SLAM, WHEELS_SWEEP, WHEELS_SLAM -> true;
			default -> false;
		};
	}

	/**
	 * Enters a stage: writes the synced state, sets END to tick plus ticks (equal to START when
	 * ticks is 0) and clears the per-stage flags so the new stage strikes and swings once.
	 * firstAttackLunge reads the motion just written.
	 */
	private void motion(Motion state, long tick, long ticks) {
		entityData.set(MOTION, state.ordinal());
		entityData.set(START, tick);
		entityData.set(END, tick + ticks);
		entityData.set(REPEATED_SLAM,
				state == Motion.WHEELS_SLAM && wheelsSlams > 0);
		swung = false;
		locked = false;
		hit = false;
		resetLunge();
		// Lunging stages move the body themselves, so drop any navigation.
		if (firstAttackLunge() != null) stopMoving();
	}

	/**
	 * Only SLAM and WHEELS_SWEEP lunge; null sends every other stage to the other movement
	 * branches in advanceAttack and AttackMoveControl.
	 */
	private AttackLunge firstAttackLunge() {
		return switch (motion()) {
			case SLAM -> YesodBossRules.SLAM_LUNGE;
			case WHEELS_SWEEP -> YesodBossRules.SWEEP_LUNGE;
			default -> null;
		};
	}

	private void resetLunge() {
		lungeVector = Vec3.ZERO;
		lungeProgress = 0.0;
		lungePath.clear();
	}

	@Override
	protected void onCombatStopped() {
		resetLunge();
		if (!level().isClientSide()) {
			launchAirborne = false;
			launched = false;
			wheelsSlams = 0;
			motion(Motion.PURSUING, level().getGameTime(), 0L);
		}
	}

	/**
	 * Lunge length comes from the horizontal distance to the target; a target within 1e-6
	 * horizontally gives no usable direction, so the facing is used. The arena clamp may pull the
	 * destination in, and the final cap keeps the vector no longer than the planned distance.
	 */
	private void planLunge(ServerPlayer target, AttackLunge lunge) {
		Vec3 offset = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
		double distance = lunge.distance(offset.horizontalDistance());
		Vec3 direction = offset.horizontalDistanceSqr() < 1.0e-12
				? MeleeRange.forward(getYRot()) : offset.normalize();
		Vec3 destination = FieryInvitationCombatBounds.destination(
				arenaAnchor(), position().add(direction.scale(distance)), getBbWidth() / 2.0F);
		lungeVector = destination.subtract(position()).multiply(1.0, 0.0, 1.0);
		if (lungeVector.length() > distance) {
			lungeVector = lungeVector.normalize().scale(distance);
		}
	}

	/**
	 * Moves by the growth in lunge progress since the last call, e.g. 0.3 then 0.5 moves 0.2 of
	 * lungeVector; progress that does not grow moves nothing. Eye positions are recorded in
	 * before/after pairs for sweptSwingContains.
	 */
	private void advanceLunge(AttackLunge lunge, double local) {
		double progress = lunge.progress(local);
		double portion = Math.max(0.0, progress - lungeProgress);
		lungeProgress = progress;
		if (portion == 0.0) return;
		lungePath.add(getEyePosition());
		move(MoverType.SELF, lungeVector.scale(portion));
		lungePath.add(getEyePosition());
	}

	/**
	 * Without a lunge path the static volume decides; otherwise each consecutive pair of recorded
	 * points re-centres the swing's orientation and shape at the earlier point and tests the
	 * target against the travel to the next one.
	 */
	private boolean sweptSwingContains(SweepVolume swing, AABB target) {
		if (lungePath.isEmpty()) return swing.contains(target);
		for (int i = 1; i < lungePath.size(); i++) {
			Vec3 from = lungePath.get(i - 1);
			Vec3 travel = lungePath.get(i).subtract(from);
			SweepVolume sample = new SweepVolume(from, swing.forward(), swing.right(), swing.normal(),
					swing.radius(), swing.degrees(), swing.halfThickness());
			if (sample.containsSwept(target, travel)) return true;
		}
		return false;
	}

	/**
	 * Ends an attack chain with a pacing pause of 40 to 80 ticks, halved rounding up when
	 * empowered, e.g. 41 becomes 21.
	 */
	private void finish(long tick) {
		launchAirborne = false;
		launched = false;
		wheelsSlams = 0;
		int interval = 40 + random.nextInt(41);
		motion(Motion.PACING, tick, empowered() ? (interval + 1) / 2 : interval);
	}

	@Override
	protected void advanceCombat(ServerPlayer target, long tick) {
		// Once launched, the target counts as airborne after leaving the ground and rising more
		// than 0.05 above its height at launch.
		if (launched && !target.onGround() && target.getY() > launchY + 0.05) launchAirborne = true;
		switch (motion()) {
			case PURSUING -> {
				face(target);
				// Both openings start at the slam lunge's starting distance, whichever one the
				// roll then picks.
				if (distanceTo(target) <= YesodBossRules.SLAM_LUNGE.startingDistance() && hasLineOfSight(target)) {
					launchAirborne = false;
					launched = false;
					wheelsSlams = 0;
					motion(openingMotion(random.nextDouble()), tick, 0L);
				} else navigateTo(target.position(), 1.0);
			}
			case PACING -> {
				face(target);
				pace(target, tick, 3.0);
				if (tick >= actionEndsAt()) motion(Motion.PURSUING, tick, 0L);
			}
			case STAGGERED -> {
				stopMoving();
				if (tick >= actionEndsAt()) motion(Motion.PURSUING, tick, 0L);
			}
			case CHARGING -> advanceCharge(target, tick);
			default -> advanceAttack(target, tick);
		}
	}

	/**
	 * Runs one tick of a strike stage: strikeAt is the hit time in clip source seconds, movement
	 * depends on whether the stage lunges, and the stage advances once its clip time passes its
	 * end.
	 */
	private void advanceAttack(ServerPlayer target, long tick) {
		Motion stage = motion();
		double local = animationSeconds(tick);
		double strikeAt = switch (stage) {
			case SLAM -> OLD.slamHitSeconds();
			case RISE -> OLD.riseHitSeconds();
			case CHARGED_SLAM -> SPECIAL.impactSeconds();
			case WHEELS_SWEEP -> WHEELS.retime(WHEELS.sweepHitSeconds());
			// The slam stage starts at the transfer point, so its hit time is
			// measured from there.
			case WHEELS_SLAM -> WHEELS.retime(WHEELS.slamHitSeconds())
					- WHEELS.retime(WHEELS.transferSeconds());
			default -> throw new IllegalStateException("Not a strike: " + stage);
		};
		AttackLunge lunge = firstAttackLunge();
		// Lunging stages face the target until the lunge starts, then lock and plan once; the
		// lunge stops advancing after the hit, so the body halts at the strike.
		if (lunge != null) {
			stopMoving();
			if (!locked) {
				face(target);
				if (local + 1.0e-9 >= lunge.startsAt()) {
					locked = true;
					planLunge(target, lunge);
				}
			}
			if (locked && !hit) advanceLunge(lunge, local);
		} else if (stage == Motion.CHARGED_SLAM) {
			stopMoving();
		} else {
			// Non-lunging strikes keep tracking the target until 0.10 seconds before impact and
			// close in while beyond rise range.
			if (!locked) {
				face(target);
				if (local >= strikeAt - 0.10) locked = true;
			}
			if (distanceTo(target) > OLD.riseRange()) navigateTo(target.position(), 1.0);
			else stopMoving();
		}
		boolean downward = stage == Motion.SLAM || stage == Motion.WHEELS_SLAM || stage == Motion.CHARGED_SLAM;
		// Downward strokes play the ground swing sound 0.30 seconds before impact (clamped to
		// zero), its speed scaled by the stroke's multiplier at that moment.
		if (downward && !swung && local + 1.0e-9 >= Math.max(0.0, strikeAt - 0.30)) {
			swung = true;
			WeaponSounds.groundSwing(this, animationSpeedMultiplier()
					* stroke(stage).multiplierAt(Math.max(0.0, strikeAt - 0.30)));
		}
		if (!hit && local + 1.0e-9 >= strikeAt) {
			hit = true;
			strike(target, stage);
			// If striking changed the motion or paused the story, the transitions below must not
			// run on the replaced stage.
			if (motion() != stage || storyPaused()) return;
		}
		switch (stage) {
			case SLAM -> { if (local >= OLD.transferSeconds()) motion(Motion.RISE, tick, 0L); }
			case RISE -> { if (local >= OLD.riseSeconds()) {
				// A launched target still airborne leads to CHARGING with a 100-tick limit;
				// otherwise the chain ends.
				if (launched && launchAirborne) {
					stopMoving();
					motion(Motion.CHARGING, tick, CHARGE_WAIT_LIMIT);
				} else finish(tick);
			} }
			case CHARGED_SLAM -> { if (local >= SPECIAL.releaseSeconds()) finish(tick); }
			case WHEELS_SWEEP -> { if (local >= WHEELS.retime(WHEELS.transferSeconds()))
				motion(Motion.WHEELS_SLAM, tick, 0L); }
			case WHEELS_SLAM -> { if (local >= WheelsAttackDefinition.SLAM.duration()) {
				// Empowered chains slam three times, normal chains once: with empowerment the
				// count goes 1, 2 (repeat each time), then 3 finishes.
				if (++wheelsSlams < (empowered() ? 3 : 1)) motion(Motion.WHEELS_SLAM, tick, 0L);
				else finish(tick);
			} }
			default -> throw new IllegalStateException("Not a strike: " + stage);
		}
	}

	/**
	 * After the minimum charge, and only when the target will land before the release hits,
	 * records the clamped charge time and runs the charged slam in the same tick; otherwise the
	 * chain ends at END.
	 */
	private void advanceCharge(ServerPlayer target, long tick) {
		stopMoving();
		face(target);
		double seconds = animationSeconds(tick);
		if (seconds >= SPECIAL.minimumChargeSeconds() && landingWithinRelease(target)) {
			chargedSeconds = Math.min(seconds, SPECIAL.maximumChargeSeconds());
			motion(Motion.CHARGED_SLAM, tick, 0L);
			advanceAttack(target, tick);
		} else if (tick >= actionEndsAt()) finish(tick);
	}

	/**
	 * Grounded targets qualify at once and rising or level ones never do; a falling target's
	 * motion is stepped tick by tick, drag on horizontal speed then gravity and vertical drag,
	 * looking for an upward-facing block.
	 */
	private boolean landingWithinRelease(ServerPlayer target) {
		if (target.onGround()) return true;
		Vec3 velocity = target.getKnownMovement();
		if (velocity.y >= 0.0) return false;
		double gravity = target.isNoGravity() ? 0.0 : target.getAttributeValue(Attributes.GRAVITY);
		if (target.hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
		Vec3 position = target.position().add(0.0, 0.05, 0.0);
		// Simulate the target's fall only until the charged slam would land.
		int ticks = (int) Math.ceil(CHARGED_STROKE.elapsedSeconds(SPECIAL.impactSeconds()) * 20.0
				/ (1.2 * (empowered() ? EMPOWERED_ATTACK_SPEED : 1.0)));
		for (int i = 0; i < ticks; i++) {
			Vec3 next = position.add(velocity);
			BlockHitResult floor = level().clip(new ClipContext(
					position, next.add(0.0, -0.10, 0.0), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, target));
			if (floor.getType() == HitResult.Type.BLOCK && floor.getDirection() == Direction.UP) return true;
			position = next;
			velocity = velocity.multiply(0.91F, 1.0, 0.91F).add(0.0, -gravity, 0.0).multiply(1.0, 0.98F, 1.0);
		}
		return false;
	}

	/**
	 * Applies one stage's hit; each branch also requires line of sight to the target.
	 */
	private void strike(ServerPlayer target, Motion stage) {
		switch (stage) {
			case SLAM -> slam(target, false);
			case RISE -> {
				WeaponSounds.heavySwing(this);
				// The launch applies only if the rise hit landed without a block, the stage is
				// unchanged, the target lives and the story is not paused; launchY records the
				// starting height for the airborne check.
				if (RISE.aimed(this).contains(target.getBoundingBox()) && hasLineOfSight(target)
						&& damage(target, RolandWeaponDamage.base("old_boys_workshop", 1), true)
						&& motion() == stage && target.isAlive() && !storyPaused()) {
					launchY = target.getY();
					launched = OldBoysLaunch.apply(this, target, OLD.launchHeight(), OLD.launchDistance());
				}
			}
			case CHARGED_SLAM -> {
				// Radius grows with chargedSeconds; the impact effects play even on a miss.
				MeleeRange range = new MeleeRange(SPECIAL.radius(chargedSeconds, false),
						OLD.heightBelow(), OLD.heightAbove(), SPECIAL.forwardOffset(), true);
				Vec3 forward = MeleeRange.forward(getYRot());
				Vec3 center = range.center(position(), forward);
				WeaponSounds.groundImpact(this, center);
				GroundImpacts.emit((ServerLevel) level(), OldBoysWeaponActions.SLAM_IMPACT,
						center, position().add(0.0, 0.75, 0.0), getYRot(), range.radius());
				if (range.contains(target.getBoundingBox(), center, forward) && hasLineOfSight(target)) {
					damage(target, SPECIAL.damage(chargedSeconds, false), false);
				}
			}
			case WHEELS_SWEEP -> {
				WeaponSounds.heavySwing(this);
				if (sweptSwingContains(WheelsWeaponActions.SWEEP.aimed(this), target.getBoundingBox())
						&& hasLineOfSight(target)) damage(target, RolandWeaponDamage.base("wheels_industry", 0), false);
			}
			case WHEELS_SLAM -> slam(target, true);
			default -> throw new IllegalStateException("Not a strike: " + stage);
		}
	}

	/**
	 * A slam hits when the lunge-swept swing contains the target or, with a ground contact found,
	 * the slam range centred there does; wheels impact effects need a contact, while the other
	 * slam's impact receives the contact even when null.
	 */
	private void slam(ServerPlayer target, boolean wheels) {
		SweepVolume swing = (wheels ? WheelsWeaponActions.SLAM_SWING : OldBoysWeaponActions.SLAM_SWING).aimed(this);
		Vec3 ground = SwingGroundContact.find(this, swing);
		MeleeRange range = wheels ? WheelsWeaponActions.SLAM : OldBoysWeaponActions.SLAM;
		if (wheels && ground != null) {
			WeaponSounds.groundImpact(this, ground);
			GroundImpacts.emitContact((ServerLevel) level(), Identifier.parse("carmen:wheels_slam"),
					ground, getYRot(), range.radius());
		}
		else if (!wheels) OldBoysWeaponActions.slamImpact(this, ground);
		if ((sweptSwingContains(swing, target.getBoundingBox()) || ground != null
				&& range.contains(target.getBoundingBox(), ground, swing.forward()))
				&& hasLineOfSight(target)) damage(target, RolandWeaponDamage.base(
						wheels ? "wheels_industry" : "old_boys_workshop", wheels ? 1 : 0), false);
	}

	public void onAttackBlocked(ServerPlayer defender, DamageSource source) {
		// Only a block for the exact defender and source of the in-flight hit counts; anything
		// else is ignored.
		if (contact != null && contact.target == defender && contact.source == source) contact.blocked = true;
	}

	/**
	 * Counts a hit as landed only when hurtServer accepts it, health plus absorption actually
	 * dropped and the story is not paused; landed hits add 100 ticks of weakness and slowness.
	 * With requireUnguarded, a block reported during the call makes the result false even though
	 * damage applied.
	 */
	private boolean damage(ServerPlayer target, float amount, boolean requireUnguarded) {
		float before = target.getHealth() + target.getAbsorptionAmount();
		DamageSource source = new DamageSource(level().registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(RedMistBossEntity.MELEE_DAMAGE), this) {
			@Override
			public boolean is(TagKey<DamageType> tag) {
				return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
			}
		};
		Contact previous = contact;
		Contact current = new Contact(target, source);
		contact = current;
		try {
			boolean landed = target.hurtServer((ServerLevel) level(), source,
					empowered() ? amount * 1.10F : amount)
					&& target.getHealth() + target.getAbsorptionAmount() < before && !storyPaused();
			if (landed) {
				target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100));
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100));
			}
			return landed && (!requireUnguarded || !current.blocked);
		} finally { contact = previous; }
	}

	/**
	 * Only parries by the owner during an attack count; the second (fourth when empowered) resets
	 * the chain and staggers for 60 ticks.
	 */
	public void onMeleeParried(ServerPlayer player) {
		if (storyPaused() || !attacking() || !player.getUUID().equals(ownerId())) return;
		if (++parries >= (empowered() ? 4 : 2)) {
			parries = 0;
			launchAirborne = false;
			launched = false;
			wheelsSlams = 0;
			stopMoving();
			motion(Motion.STAGGERED, level().getGameTime(), 60L);
		}
	}

	@Override
	protected void tickHeadTurn(float bodyRotation) {
		// While attacking or pacing, keep body and head on the entity's facing
		// instead of turning them toward the travel direction.
		if (attacking() || motion() == Motion.PACING) {
			yBodyRot = getYRot();
			setYHeadRot(getYRot());
			return;
		}
		super.tickHeadTurn(bodyRotation);
	}

	/**
	 * Lunge and charge stages stand still. While attacking or pacing, the yaw is pointed at the
	 * move target so the base control produces forward input, then the facing is restored and that
	 * input rotated by the turn angle into a slide, e.g. a 90° turn with forward 1 gives sideways
	 * -1, halved to -0.5 while attacking.
	 */
	private final class AttackMoveControl extends MoveControl {
		AttackMoveControl() { super(YesodBossEntity.this); }

		@Override
		public void tick() {
			if (firstAttackLunge() != null || motion() == Motion.CHARGING
					|| motion() == Motion.CHARGED_SLAM) {
				stopMoving();
				return;
			}
			boolean attack = attacking();
			float facing = getYRot();
			setXxa(0.0F);
			boolean preserveFacing = attack || motion() == Motion.PACING;
			if (preserveFacing && (operation == Operation.MOVE_TO || operation == Operation.JUMPING)) {
				double dx = wantedX - getX();
				double dz = wantedZ - getZ();
				// atan2(-dx, dz) gives the yaw facing the wanted point, with yaw 0 facing +Z.
				if (dx * dx + dz * dz > 1.0e-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
			}
			super.tick();
			if (!preserveFacing) return;
			double turn = Math.toRadians(Mth.wrapDegrees(getYRot() - facing));
			float sideways = xxa;
			float forward = zza;
			setYRot(facing);
			yBodyRot = facing;
			setYHeadRot(facing);
			// Keep the original facing and turn the movement into a slide,
			// at half speed while attacking.
			double speed = attack ? 0.5 : 1.0;
			setXxa((float) ((sideways * Math.cos(turn) - forward * Math.sin(turn)) * speed));
			setZza((float) ((sideways * Math.sin(turn) + forward * Math.cos(turn)) * speed));
		}
	}
}
