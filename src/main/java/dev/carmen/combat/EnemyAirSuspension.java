/*
 * Keeps airborne non-player mobs suspended in the air on the server after hits. Timed windows and
 * owner-keyed holds are stored per entity. While either is active, the movement hook limits each
 * self-driven downward step to MAX_DESCENT. An injected top-priority goal halts navigation while
 * the target counts as controlled. tick, run from the entity post-tick listener, counts holds and
 * windows down, and allowed is rechecked on every query, so landing, water, riding, death or a
 * level change ends the suspension early. slamDown drops all state and forces a fast fall, and
 * server stop empties both maps.
 */
package dev.carmen.combat;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.FieryInvitationCombatant;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RicardoFighterEntity;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class EnemyAirSuspension {
	public static final int GUN_TICKS = 16;
	public static final int BACKSTAB_TICKS = 20;
	public static final int LIGHT_HIT_TICKS = 10;
	public static final double SLAM_DOWN_SPEED = 0.8;
	public static final double MAX_DESCENT = 0.035;
	/**
	 * Weak keys let an entry disappear once its entity is no longer referenced elsewhere; each
	 * window also records its level so one carried across levels is discarded.
	 */
	private static final Map<LivingEntity, Window> WINDOWS = new WeakHashMap<>();
	/**
	 * Inner maps compare owners by identity, so each owner has at most one hold per target and
	 * holding again replaces its countdown and condition.
	 */
	private static final Map<LivingEntity, Map<Object, Hold>> HOLDS = new WeakHashMap<>();

	private static final class Hold {
		final Level level;
		final BooleanSupplier valid;
		int remaining;

		Hold(LivingEntity target, int ticks, BooleanSupplier valid) {
			this.level = target.level();
			this.remaining = ticks;
			this.valid = valid;
		}
	}

	public static void hold(LivingEntity target, Object owner, int ticks, BooleanSupplier valid) {
		// Durations outside 1 to 200 ticks are treated as caller errors and throw instead of being
		// clamped.
		if (ticks <= 0 || ticks > 200) throw new IllegalArgumentException("Invalid air hold duration");
		if (!allowed(target) || !valid.getAsBoolean()) return;
		HOLDS.computeIfAbsent(target, ignored -> new IdentityHashMap<>())
				.put(owner, new Hold(target, ticks, valid));
		clampVelocity(target);
		// Unlike apply, a hold also cancels horizontal motion while keeping the vertical part.
		target.setDeltaMovement(0.0, target.getDeltaMovement().y, 0.0);
		// Both flags mark the entity so its changed motion is sent out on the next sync.
		target.needsSync = true;
		target.hurtMarked = true;
	}

	private static boolean held(LivingEntity target) {
		Map<Object, Hold> holds = HOLDS.get(target);
		if (holds == null) return false;
		// A hold ends when its count reaches zero, the target changes level, stops being allowed,
		// or its supplier returns false; once none remain the target's entry is removed.
		holds.values().removeIf(hold -> hold.remaining <= 0 || hold.level != target.level()
				|| !allowed(target) || !hold.valid.getAsBoolean());
		if (!holds.isEmpty()) return true;
		HOLDS.remove(target);
		return false;
	}

	private static final class Window {
		final Level level;
		int remaining;
		int controlRemaining;

		Window(LivingEntity target, int ticks) {
			this.level = target.level();
			this.remaining = ticks;
		}
	}

	public static void register(IEventBus bus) {
		bus.addListener(MeleeResolver::lightKnockback);
		bus.addListener((EntityJoinLevelEvent event) -> {
			if (!event.getLevel().isClientSide() && event.getEntity() instanceof PathfinderMob mob
					&& mob.goalSelector.getAvailableGoals().stream()
					.noneMatch(goal -> goal.getGoal() instanceof AirHitGoal)) {
				// Priority -1 sorts ahead of ordinary goals, and the noneMatch check keeps a mob
				// that rejoins a level from getting a second copy.
				mob.goalSelector.addGoal(-1, new AirHitGoal(mob));
			}
		});
		bus.addListener((EntityTickEvent.Post event) -> {
			if (event.getEntity() instanceof LivingEntity target && target.level() instanceof ServerLevel) tick(target);
		});
		bus.addListener((ServerStoppedEvent event) -> {
			WINDOWS.clear();
			HOLDS.clear();
		});
	}

	private static boolean allowed(LivingEntity target) {
		return target.level() instanceof ServerLevel && !(target instanceof Player)
				&& !controlImmune(target) && target.isAlive()
				&& !target.isRemoved() && !target.onGround() && !target.isNoGravity()
				&& !target.isPassenger() && !target.isInWater() && !target.isInLava()
				&& !target.onClimbable() && !target.isFallFlying();
	}

	public static boolean controlImmune(LivingEntity target) {
		// A Ricardo fighter is immune only when isRicardo is true; the other listed boss types are
		// always immune.
		return target instanceof RedMistBossEntity
				|| (target instanceof RicardoFighterEntity ricardo && ricardo.isRicardo())
				|| target instanceof ArgaliaBossEntity || target instanceof FieryInvitationCombatant;
	}

	public static void apply(LivingEntity target, int ticks) {
		if (ticks <= 0 || ticks > 200) throw new IllegalArgumentException("Invalid air suspension duration");
		if (!allowed(target)) return;
		Window old = WINDOWS.get(target);
		// Reapplying in the same level keeps the longer count: 6 remaining plus apply(16) gives
		// 16, while 16 remaining plus apply(10) stays 16; a window from another level starts
		// fresh.
		Window next = new Window(target, old != null && old.level == target.level() ? Math.max(ticks, old.remaining)
				: ticks);
		if (old != null && old.level == target.level()) next.controlRemaining = old.controlRemaining;
		WINDOWS.put(target, next);
		clampVelocity(target);
		target.needsSync = true;
		target.hurtMarked = true;
	}

	public static void applyLightHit(LivingEntity target) {
		if (!allowed(target)) return;
		apply(target, LIGHT_HIT_TICKS);
		// The window exists here because allowed passed just above; control ticks are reset to 10
		// rather than merged with any carried-over count.
		WINDOWS.get(target).controlRemaining = LIGHT_HIT_TICKS;
		net.minecraft.world.phys.Vec3 motion = target.getDeltaMovement();
		target.setDeltaMovement(0.0, motion.y, 0.0);
	}

	public static boolean controlled(LivingEntity target) {
		// Control comes from capture by YangGiantHands, any live hold, or an active window that
		// still has control ticks left.
		return YangGiantHands.captured(target) || held(target) || active(target) && WINDOWS.containsKey(target)
				&& WINDOWS.get(target).controlRemaining > 0;
	}

	public static boolean slamDown(LivingEntity target) {
		if (!allowed(target)) return false;
		WINDOWS.remove(target);
		HOLDS.remove(target);
		net.minecraft.world.phys.Vec3 motion = target.getDeltaMovement();
		// Math.min keeps a faster existing fall: a y velocity of -1.2 stays -1.2, while 0.3
		// becomes -0.8.
		target.setDeltaMovement(motion.x, Math.min(motion.y, -SLAM_DOWN_SPEED), motion.z);
		target.needsSync = true;
		target.hurtMarked = true;
		return true;
	}

	private static final class AirHitGoal extends Goal {
		private final PathfinderMob mob;

		AirHitGoal(PathfinderMob mob) {
			this.mob = mob;
			// Claiming move, jump, look and target flags makes the selector block other goals that
			// use them while this goal runs.
			setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK, Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			return controlled(mob);
		}

		@Override
		public void start() {
			mob.getNavigation().stop();
			mob.setJumping(false);
		}
	}

	public static boolean active(LivingEntity target) {
		boolean hold = held(target);
		Window window = WINDOWS.get(target);
		if (window == null) return hold;
		// held is called first so stale holds are pruned even when a window decides the answer.
		if (window.remaining > 0 && window.level == target.level() && allowed(target)) return true;
		WINDOWS.remove(target);
		return hold;
	}

	public static void tick(LivingEntity target) {
		// Pruning runs before the decrement, so a 16-tick hold counts 16 ticks and is removed on
		// the next query.
		if (held(target)) HOLDS.get(target).values().forEach(hold -> hold.remaining--);
		if (!active(target)) return;
		Window window = WINDOWS.get(target);
		if (window == null) return;
		if (window.controlRemaining > 0) window.controlRemaining--;
		// A 16-tick window reaches zero on its sixteenth tick and is removed at once.
		if (--window.remaining <= 0) WINDOWS.remove(target);
	}

	public static net.minecraft.world.phys.Vec3 movement(LivingEntity target, MoverType type,
			net.minecraft.world.phys.Vec3 delta) {
		// Captured targets lose all self-driven movement, horizontal included, and their stored
		// velocity is zeroed too.
		if (type == MoverType.SELF && YangGiantHands.captured(target)) {
			target.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
			return net.minecraft.world.phys.Vec3.ZERO;
		}
		if (type != MoverType.SELF || !active(target)) return delta;
		clampVelocity(target);
		// Only the vertical part is capped: a step of y -0.5 becomes -0.035, and rising steps pass
		// unchanged.
		return delta.y < -MAX_DESCENT ? new net.minecraft.world.phys.Vec3(delta.x, -MAX_DESCENT, delta.z) : delta;
	}

	private static void clampVelocity(LivingEntity target) {
		net.minecraft.world.phys.Vec3 velocity = target.getDeltaMovement();
		if (velocity.y < -MAX_DESCENT) target.setDeltaMovement(velocity.x, -MAX_DESCENT, velocity.z);
	}

	private EnemyAirSuspension() {
	}
}
