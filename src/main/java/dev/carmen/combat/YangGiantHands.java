/*
 * Runs the Yang sword giant-hands moveset on the server, keeping one Execution per player in
 * ACTIVE that player ticks and button inputs both step forward through advance and input. Each
 * state change is published to the player's YANG_HANDS attachment by sync. FIST charges and then
 * slams the ground, CLAW holds a guard that shrinks incoming damage, and PALM captures a target
 * that pull drags in front of the player every tick. CAPTURED maps each pulled entity back to its
 * execution so the death, knockback and damage listeners can find it. MODES remembers the last
 * chosen mode between executions. refresh runs before each read of ACTIVE so that stale executions
 * are dropped and a new one is created when the player becomes ready.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossCombatEvents;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.core.ability.YangHandsTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AttackSpeedScaling;
import dev.carmen.core.combat.YangHandMotion;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.vfx.GroundSurface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-authoritative Yang Sword Giant Hands actions and target capture pulling. */
public final class YangGiantHands {
	/**
	 * PUNCH is the thrust used by fist attacks and SWIPE the swing used by every other attack in
	 * strike.
	 */
	public static final ThrustRange PUNCH = new ThrustRange(7.0, 1.25);
	public static final SwingRange SWIPE = new SwingRange(5.5, 150.0, 3.0, 0.0);
	/**
	 * pull releases a target once it is farther than CAPTURE_RANGE plus its own width from the
	 * player.
	 */
	public static final double CAPTURE_RANGE = 20.0;
	public static final double CAPTURE_FOV = 10.0;
	/**
	 * Upper bound, in blocks, on how far pull moves a captured target in one tick.
	 */
	public static final double CAPTURE_STEP = 1.0;
	/**
	 * Horizontal distance ahead of the player's feet where slam looks for ground.
	 */
	public static final double SLAM_FORWARD = 1.91756705;
	/**
	 * At most one execution per player, and valid compares by identity, so a replaced execution
	 * stops acting at once.
	 */
	private static final Map<ServerPlayer, Execution> ACTIVE = new HashMap<>();
	/**
	 * Weak keys let a discarded player object drop out without an explicit remove.
	 */
	private static final Map<ServerPlayer, YangHandState.Mode> MODES = new WeakHashMap<>();
	private static final Map<LivingEntity, Execution> CAPTURED = new HashMap<>();
	private static final Identifier GUARD_SLOWDOWN = Identifier.parse("carmen:yang_claw_guard.movement");
	/**
	 * Incremented by every snapshot, so each published state carries a new revision even when all
	 * other fields match.
	 */
	private static long revision;

	/**
	 * Mutable per-player moveset state; tick fields are game ticks and may be fractional because
	 * inputs carry double ticks.
	 */
	private static final class Execution {
		final ServerPlayer player;
		final ItemStack stack;
		final Level level;
		YangHandState.Mode mode;
		YangHandState.Mode previous;
		YangHandState.Phase phase = YangHandState.Phase.IDLE;
		YangHandState.Attack attack = YangHandState.Attack.NONE;
		double phaseTick;
		double attackTick;
		double speed = 1.0;
		double chargeTicks;
		/**
		 * -1 means the charge has not been released yet; otherwise it is the tick at which CHARGE
		 * turns into SLAM.
		 */
		double releasedAt = -1.0;
		/**
		 * Last tick pull ran for, so pull runs once per tick even though advance is reached from
		 * both the tick listener and input.
		 */
		double advanced = -1.0;
		boolean leftNext = true;
		boolean held;
		boolean attackDown;
		/**
		 * A single buffered attack started as soon as the current one ends.
		 */
		boolean queued;
		boolean struck;
		boolean slamStruck;
		LivingEntity target;

		/**
		 * The held stack and level are captured so valid can detect an item swap or a dimension
		 * change; the mode comes from MODES, defaulting to FIST.
		 */
		Execution(ServerPlayer player, double tick) {
			this.player = player;
			stack = player.getMainHandItem();
			level = player.level();
			mode = MODES.getOrDefault(player, YangHandState.Mode.FIST);
			previous = mode;
			phaseTick = tick;
			attackTick = tick;
		}

		YangHandState snapshot() {
			// A target id of -1 stands for no captured target.
			return new YangHandState(true, mode, previous, phase, phaseTick, attack, attackTick, speed, chargeTicks,
					target == null ? -1 : target.getId(), ++revision);
		}
	}

	public static boolean equipped(Player player) {
		if (!player.isAlive() || player.isSpectator()
				|| !player.getMainHandItem().is(ModItems.YANG_SWORD.get())) return false;
		// The server asks the transformation directly, while other sides read the synced
		// attachment.
		if (player instanceof ServerPlayer server) return YangHandsTransformation.active(server);
		return player.getData(ModAttachments.YANG_HANDS).active();
	}

	public static boolean canOperate(Player player) {
		return player.isAlive() && !player.isSpectator()
				&& player.getMainHandItem().is(ModItems.YANG_SWORD.get())
				&& !ZelkovaStatusEffects.isStunned(player) && !BossExitMovement.frozen(player)
				&& DurandalWeaponActions.allowed(player);
	}

	private static boolean ready(ServerPlayer player) {
		return equipped(player) && canOperate(player);
	}

	private static boolean valid(Execution e) {
		// The stack is compared with ==, so a replaced stack object invalidates the execution even
		// if it is the same item.
		return ACTIVE.get(e.player) == e && ready(e.player)
				&& e.stack == e.player.getMainHandItem() && e.level == e.player.level();
	}

	public static void register(IEventBus bus) {
		bus.addListener((PlayerTickEvent.Post event) -> {
			if (event.getEntity() instanceof ServerPlayer player) advance(player, player.level().getGameTime());
		});
		// Both the old and new player objects are cleared, and the new one forgets its remembered
		// mode.
		bus.addListener((PlayerEvent.Clone event) -> {
			if (event.getOriginal() instanceof ServerPlayer original) clear(original);
			if (event.getEntity() instanceof ServerPlayer player) {
				clear(player);
				MODES.remove(player);
			}
		});
		bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) clear(player);
		});
		bus.addListener((LivingDeathEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) clear(player);
			// A dying captured entity frees its capturer's target slot and republishes the
			// capturer's state.
			Execution captured = CAPTURED.get(event.getEntity());
			if (captured != null) {
				releaseTarget(captured);
				sync(captured);
			}
		});
		bus.addListener((LivingKnockBackEvent event) -> {
			// Knockback on a captured target is cancelled so it cannot push the target away from
			// where pull holds it.
			if (captured(event.getEntity())) event.setCanceled(true);
		});
		bus.addListener((ServerStoppedEvent event) -> {
			// The keys are copied first because clear removes entries from ACTIVE while the loop
			// runs.
			for (ServerPlayer player : List.copyOf(ACTIVE.keySet())) clear(player);
			CAPTURED.clear();
			MODES.clear();
		});
	}

	public static void refresh(ServerPlayer player) {
		YangHandsTransformation.refresh(player);
		Execution e = ACTIVE.get(player);
		if (e != null && !valid(e)) clear(player);
		if (!ready(player)) return;
		if (!ACTIVE.containsKey(player)) {
			// Any other running weapon action is cancelled before the hands take over.
			ActionController.cancel(player);
			e = new Execution(player, player.level().getGameTime());
			ACTIVE.put(player, e);
			sync(e);
		}
	}

	public static void clear(ServerPlayer player) {
		guardMovement(player, false);
		Execution e = ACTIVE.remove(player);
		if (e != null) releaseTarget(e);
		if (player.hasData(ModAttachments.YANG_HANDS)
				&& player.getData(ModAttachments.YANG_HANDS).active()) {
			player.setData(ModAttachments.YANG_HANDS, YangHandState.INACTIVE);
		}
		// The chosen mode survives clear only for players holding that skill; otherwise the next
		// execution starts in FIST.
		if (!PlayerDataManager.get(player).hasSkill("carmen:rnfmabj")) MODES.remove(player);
	}

	private static void sync(Execution e) {
		// A superseded execution must not overwrite the attachment or the slowdown of the current
		// one.
		if (ACTIVE.get(e.player) != e) return;
		guardMovement(e.player, valid(e) && e.held && e.mode == YangHandState.Mode.CLAW);
		e.player.setData(ModAttachments.YANG_HANDS, e.snapshot());
	}

	/** Slows movement while the claw guard is held. */
	private static void guardMovement(ServerPlayer player, boolean guarding) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) return;
		if (!guarding) speed.removeModifier(GUARD_SLOWDOWN);
		else if (!speed.hasModifier(GUARD_SLOWDOWN)) {
			// ADD_MULTIPLIED_TOTAL with -0.8 leaves 20% of final movement speed; the hasModifier
			// check keeps the modifier from being added twice.
			speed.addTransientModifier(new AttributeModifier(GUARD_SLOWDOWN, -0.8,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	public static void select(ServerPlayer player, YangHandState.Mode mode) {
		refresh(player);
		Execution e = ACTIVE.get(player);
		// Reselecting the active mode is ignored, so it does not restart the SWITCH phase.
		if (e == null || !valid(e) || e.mode == mode) return;
		releaseTarget(e);
		e.held = false;
		e.attack = YangHandState.Attack.NONE;
		e.queued = false;
		e.releasedAt = -1.0;
		e.previous = e.mode;
		e.mode = mode;
		e.leftNext = true;
		// SWITCH blocks attack and hold inputs until its phase duration elapses in advance.
		e.phase = YangHandState.Phase.SWITCH;
		e.phaseTick = player.level().getGameTime();
		MODES.put(player, mode);
		sync(e);
	}

	public static void input(ServerPlayer player, ActionInput input, double tick) {
		refresh(player);
		Execution e = ACTIVE.get(player);
		if (e == null || !valid(e)) return;
		// A button release is handled before advance, so the release tick is recorded against the
		// phase as it stood.
		if (input.button() == ActionInput.Button.USE && !input.pressed()) {
			if (!e.held) return;
			e.held = false;
			if (e.phase == YangHandState.Phase.CHARGE) {
				// The charge is clamped to the allowed range, and the slam is scheduled no earlier
				// than the minimum charge time after the charge began, so a quick tap still waits
				// that long before slamming.
				e.chargeTicks = Math.clamp(tick - e.phaseTick, 0.0, YangHandState.MAX_CHARGE_TICKS);
				e.releasedAt = Math.max(tick, e.phaseTick + YangHandState.MIN_CHARGE_TICKS);
			} else {
				releaseTarget(e);
				e.phase = e.mode == YangHandState.Mode.CLAW ? YangHandState.Phase.GUARD_EXIT
						: YangHandState.Phase.CAPTURE_EXIT;
				e.phaseTick = tick;
			}
			sync(e);
			return;
		}
		// Timers are advanced to the input tick first, so a press lands on up-to-date phase and
		// attack state.
		advance(player, tick);
		if (!valid(e)) return;
		if (input.button() == ActionInput.Button.ATTACK) {
			if (!input.pressed()) {
				e.attackDown = false;
			} else if (!e.attackDown) {
				e.attackDown = true;
				if (e.phase == YangHandState.Phase.CHARGE || e.phase == YangHandState.Phase.SLAM
						|| e.phase == YangHandState.Phase.SWITCH) return;
				// A press during an attack only sets the single queue flag, so extra presses do
				// not stack.
				if (e.attack != YangHandState.Attack.NONE) e.queued = true;
				else startAttack(e, tick);
			}
		} else if (input.pressed() && !e.held) {
			if (e.phase == YangHandState.Phase.SLAM || e.phase == YangHandState.Phase.SWITCH) return;
			e.attack = YangHandState.Attack.NONE;
			e.queued = false;
			e.held = true;
			e.phaseTick = tick;
			e.releasedAt = -1.0;
			e.slamStruck = false;
			if (e.mode == YangHandState.Mode.FIST) {
				e.phase = YangHandState.Phase.CHARGE;
				e.chargeTicks = 0.0;
			} else if (e.mode == YangHandState.Mode.CLAW) {
				e.phase = YangHandState.Phase.GUARD_ENTER;
			} else {
				e.phase = YangHandState.Phase.CAPTURE_ENTER;
				// Picks a target within 20 blocks and 10 degrees of aim, skipping entities already
				// held by another execution.
				e.target = AssistedTargeting.select(player, 20.0, 10.0,
						candidate -> capturable(candidate) && !CAPTURED.containsKey(candidate));
				if (e.target != null) CAPTURED.put(e.target, e);
				WeaponSounds.yangHandsCapture(player);
			}
			sync(e);
		}
	}

	/**
	 * The speed multiplier scales attack timing; a non-positive value aborts without starting an
	 * attack.
	 */
	private static void startAttack(Execution e, double tick) {
		e.speed = AttackSpeedScaling.multiplier(e.player.getAttributeValue(Attributes.ATTACK_SPEED));
		if (e.speed <= 0.0) return;
		if (e.held && e.mode == YangHandState.Mode.CLAW) e.attack = YangHandState.Attack.GUARD_RIGHT;
		else if (e.held && e.mode == YangHandState.Mode.PALM) e.attack = YangHandState.Attack.CAPTURE_RIGHT;
		else e.attack = switch (e.mode) {
			case FIST -> e.leftNext ? YangHandState.Attack.FIST_LEFT : YangHandState.Attack.FIST_RIGHT;
			case CLAW -> e.leftNext ? YangHandState.Attack.CLAW_LEFT : YangHandState.Attack.CLAW_RIGHT;
			case PALM -> e.leftNext ? YangHandState.Attack.PALM_LEFT : YangHandState.Attack.PALM_RIGHT;
		};
		// Held guard and capture attacks do not flip sides, so the next normal attack keeps the
		// alternation.
		if (!e.attack.held()) e.leftNext = !e.leftNext;
		e.attackTick = tick;
		e.struck = false;
		e.queued = false;
		sync(e);
	}

	public static void advance(ServerPlayer player, double tick) {
		// Non-finite or negative ticks are ignored before any state changes.
		if (!Double.isFinite(tick) || tick < 0.0) return;
		refresh(player);
		Execution e = ACTIVE.get(player);
		if (e == null || !valid(e)) return;
		if (e.phase == YangHandState.Phase.CHARGE && e.releasedAt >= 0.0 && tick >= e.releasedAt) {
			e.phase = YangHandState.Phase.SLAM;
			e.phaseTick = e.releasedAt;
			sync(e);
		}
		if (e.phase == YangHandState.Phase.SLAM && !e.slamStruck
				&& tick >= e.phaseTick + YangHandMotion.INSTANCE.slamContactDelay() * 20.0 - 1.0e-7) {
			e.slamStruck = true;
			slam(e);
		}
		if (!valid(e)) return;
		double phaseEnd = e.phaseTick + YangHandState.phaseDuration(e.phase) * 20.0;
		if (tick >= phaseEnd) {
			// ENTER phases become HOLD only while the button is still held; any other finished
			// phase returns to IDLE.
			e.phase = e.phase == YangHandState.Phase.GUARD_ENTER && e.held ? YangHandState.Phase.GUARD_HOLD
					: e.phase == YangHandState.Phase.CAPTURE_ENTER && e.held ? YangHandState.Phase.CAPTURE_HOLD
					: YangHandState.Phase.IDLE;
			// The next phase is anchored at the computed end rather than the current tick, so late
			// ticks do not stretch timing.
			e.phaseTick = phaseEnd;
			sync(e);
		}
		if (e.attack != YangHandState.Attack.NONE) {
			// Elapsed time is scaled by speed: 10 ticks at speed 2 counts as one second of attack
			// time.
			double seconds = (tick - e.attackTick) * e.speed / 20.0;
			if (!e.struck && seconds >= e.attack.contact - 1.0e-7) {
				e.struck = true;
				strike(e);
			}
			// The strike can kill the player or change their item, so validity is checked again
			// before continuing.
			if (!valid(e)) return;
			if (seconds >= e.attack.duration) {
				// The exact end tick is used to start a queued attack, so chained attacks leave no
				// gap: a 0.5 s attack at speed 2 ends 5 ticks after attackTick.
				double end = e.attackTick + e.attack.duration * 20.0 / e.speed;
				e.attack = YangHandState.Attack.NONE;
				if (e.queued) startAttack(e, end);
				else sync(e);
			}
		}
		if (tick > e.advanced) {
			e.advanced = tick;
			pull(e);
		}
	}

	private static void strike(Execution e) {
		ServerPlayer player = e.player;
		// Fist attacks thrust along the PUNCH line for 20 damage, while others swing SWIPE for 17.
		List<Entity> targets = e.attack.fist() ? MeleeResolver.thrustTargets(player, PUNCH)
				: MeleeResolver.swingTargets(player, SWIPE.aimed(player));
		WeaponSounds.yangHandsStrike(player, e.attack.fist());
		// The supplier makes hit resolution stop once the execution is no longer valid.
		MeleeResolver.resolveTargets(player, targets, () -> valid(e), player.getAttackStrengthScale(0.5F), null,
				Corrosion.contact(player), e.attack.fist() ? 20.0F : 17.0F);
	}

	private static void slam(Execution e) {
		ServerPlayer player = e.player;
		Vec3 forward = MeleeRange.forward(player.getYRot());
		Vec3 wanted = player.position().add(forward.scale(SLAM_FORWARD));
		GroundSurface.Surface ground = GroundSurface.findCollision(player.level(), wanted.x, wanted.z,
				player.getY(), 1.0, 3.0);
		// No ground found, or no line of sight from the eyes to just above it, cancels the slam
		// with no damage and no sound.
		if (ground == null || !GunResolver.visible(GunResolver.loadedBlocks(player.level()), player,
				player.getEyePosition(), ground.position().add(0.0, 0.1, 0.0))) return;
		Vec3 center = ground.position();
		// Radius and damage both grow with the recorded charge time.
		MeleeRange circle = new MeleeRange(YangHandState.slamRadius(e.chargeTicks), 1.0, 3.0, 0.0, true);
		List<Entity> targets = MeleeResolver.targets(player, circle.bounds(center),
				target -> circle.contains(target.getBoundingBox(), center, forward) && player.hasLineOfSight(target));
		MeleeResolver.resolveTargets(player, targets, () -> valid(e), player.getAttackStrengthScale(0.5F), null,
				Corrosion.contact(player), YangHandState.slamDamage(e.chargeTicks));
		WeaponSounds.yangHandsSlam(player, center);
	}

	public static boolean capturable(LivingEntity target) {
		return target.isAlive() && !target.isRemoved() && !target.isSpectator() && !target.isPassenger()
				&& target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) < 1.0
				&& (!(target instanceof ServerPlayer player)
						|| !player.isCreative() && !BossExitMovement.frozen(player))
				&& !EnemyAirSuspension.controlImmune(target);
	}

	public static boolean captured(LivingEntity target) {
		Execution e = CAPTURED.get(target);
		// The execution must still point back at this target and be holding PALM, so a stale
		// CAPTURED entry counts as not captured.
		return e != null && e.target == target && e.held && e.mode == YangHandState.Mode.PALM && valid(e)
				&& target.level() == e.level && capturable(target);
	}

	public static Vec3 controlPoint(ServerPlayer player, LivingEntity target) {
		Vec3 forward = MeleeRange.forward(player.getYRot());
		// The forward vector rotated a quarter turn horizontally gives the player's left.
		Vec3 left = new Vec3(forward.z, 0.0, -forward.x);
		return player.position().add(forward.scale(2.64))
				.add(left.scale(0.22))
				.add(0.0, Math.max(0.15, 1.38 - target.getBbHeight() / 2.0F), 0.0);
	}

	private static void pull(Execution e) {
		LivingEntity target = e.target;
		if (target == null) return;
		// Leaving range, losing eligibility or losing line of sight releases the target at once.
		if (!captured(target) || target.distanceTo(e.player) > CAPTURE_RANGE + target.getBbWidth()
				|| !MeleeResolver.eligible(e.player, target) || !e.player.hasLineOfSight(target)) {
			releaseTarget(e);
			sync(e);
			return;
		}
		Vec3 delta = controlPoint(e.player, target).subtract(target.position());
		// Clamping makes a target 3 blocks from the control point move only 1 block this tick.
		if (delta.length() > CAPTURE_STEP) {
			delta = delta.normalize().scale(CAPTURE_STEP);
		}
		if (target instanceof Mob mob) {
			mob.getNavigation().stop();
			mob.setJumping(false);
		}
		// Velocity is zeroed before and after the move, so the target moves only by the
		// collision-checked delta, and fallDistance is reset so the pull does not build fall
		// damage.
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0;
		target.move(MoverType.PLAYER, delta);
		target.setDeltaMovement(Vec3.ZERO);
		target.needsSync = true;
		target.hurtMarked = true;
		// Real players' clients control their own position, so they are teleported to the new
		// spot; fake players have no client to update.
		if (target instanceof ServerPlayer victim && !(victim instanceof FakePlayer)) {
			victim.connection.teleport(target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
		}
	}

	private static void releaseTarget(Execution e) {
		if (e.target == null) return;
		// The two-argument remove only drops the entry if it still belongs to this execution.
		CAPTURED.remove(e.target, e);
		e.target = null;
	}

	public static void incomingDamage(LivingIncomingDamageEvent event) {
		if (event.isCanceled() || event.getAmount() <= 0.0F
				|| !(event.getEntity() instanceof ServerPlayer player)) return;
		Execution e = ACTIVE.get(player);
		// Only a valid execution holding the CLAW guard reduces damage.
		if (e == null || !valid(e) || !e.held || e.mode != YangHandState.Mode.CLAW) return;
		DamageSource source = event.getSource();
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		Vec3 origin = WheelsGuard.sourcePosition(source);
		if (origin == null) return;
		Vec3 delta = origin.subtract(player.position());
		// Damage from outside the guard direction, judged from the dot with facing and the
		// horizontal distance to the source, passes through.
		if (!YangHandState.guardDirection(delta.dot(MeleeRange.forward(player.getYRot())),
				Math.hypot(delta.x, delta.z))) return;
		// Only explosions, projectiles and melee hits are guarded; a guarded hit keeps 20% of its
		// damage.
		if (!source.is(DamageTypeTags.IS_EXPLOSION) && !source.is(DamageTypeTags.IS_PROJECTILE)
				&& !WheelsGuard.isMelee(source)) return;
		event.setAmount(event.getAmount() * 0.2F);
		BossCombatEvents.blocked(player, source);
		WeaponSounds.yangHandsGuard(player);
	}

	private YangGiantHands() {}
}
