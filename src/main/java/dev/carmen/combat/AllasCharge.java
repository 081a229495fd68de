/*
 * Tracks per-player charges with the Allas Workshop held in the main hand. A charge speeds up
 * while the item is in use, brakes after release, and ends when the brake runs out, the player
 * stops being valid, or a wall blocks movement. The server and the local client drive it through
 * prepareMovement, which sets horizontal velocity, and tick, which checks displacement, deals
 * sweep damage on the server and probes for collisions. Release switches a charge to braking, and
 * the server sends that state to other clients, which replay it through receive. One map holds all
 * entries for client and server players, and most calls first resolve or discard the entry through
 * state.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.network.AllasChargeNetwork;
import dev.carmen.registry.ModItems;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AllasCharge {
	/**
	 * brakeStart stays NaN while the charge accelerates and holds the braking start tick
	 * afterwards; speed, isMoving and tick tell the two phases apart by this field alone.
	 */
	private static final class Charge {
		final ItemStack stack;
		final Level level;
		final double start;
		/**
		 * Offset into the acceleration curve, so a charge begun while already moving or sprinting
		 * starts partway up instead of from rest.
		 */
		final double initialSeconds;

		double lastTick;
		/**
		 * Last tick that prepareMovement applied velocity for; negative infinity lets the first
		 * call through.
		 */
		double prepared = Double.NEGATIVE_INFINITY;
		double steeringTick;
		double nextContactSound = Double.NEGATIVE_INFINITY;
		double brakeStart = Double.NaN;
		double brakeSpeed;
		float yaw;
		Vec3 position;

		Charge(Player player) {
			this(player, false);
		}

		Charge(Player player, boolean maximum) {
			stack = player.getMainHandItem();
			level = player.level();
			start = level.getGameTime();
			lastTick = start;
			steeringTick = start;
			double walk = walkSpeed(player);
			// The current horizontal speed divided by walk speed picks the starting point; a zero
			// walk speed gives ratio 0 rather than dividing by zero, and maximum jumps straight to
			// the top ratio.
			initialSeconds = AllasChargeDefinition.initialSeconds(maximum ? AllasChargeDefinition.MAX_SPEED_RATIO
				: walk > 0.0 ? incomingSpeed(player) / walk : 0.0, player.isSprinting());
			yaw = player.getYRot();
			position = player.position();
		}
	}

	private static final int CONTACT_SOUND_INTERVAL_TICKS = 14;
	/**
	 * Keyed by identity, so each Player object has its own entry; iterating it still needs the
	 * map's lock, as clearClient takes.
	 */
	private static final Map<Player, Charge> CHARGES = Collections.synchronizedMap(new IdentityHashMap<>());
	private static final Identifier SPRINT = Identifier.withDefaultNamespace("sprinting");

	/**
	 * Called when a client-side charge is aborted; it does nothing until onLocalRelease sets it.
	 */
	private static Consumer<Player> localRelease = ignored -> {};

	public static void onLocalRelease(Consumer<Player> release) {
		localRelease = release;
	}

	public static boolean allowed(Player player) {
		return player.isAlive()
			&& !player.isSpectator()
			&& !player.isPassenger()
			&& !player.isFallFlying()
			&& !player.isSwimming()
			&& !player.isInWater()
			&& !player.isInLava()
			&& !player.isSleeping()
			&& !player.getAbilities().flying;
	}

	public static boolean isCharging(LivingEntity entity) {
		return entity instanceof Player player && allowed(player) && player.isUsingItem()
			&& player.getUsedItemHand() == InteractionHand.MAIN_HAND
			&& player.getUseItem() == player.getMainHandItem()
			&& player.getUseItem().is(ModItems.ALLAS_WORKSHOP.get());
	}

	public static void start(Player player) {
		if (!isCharging(player)) return;
		// putIfAbsent keeps an existing entry's start tick and offset when start runs again during
		// the same use.
		CHARGES.putIfAbsent(player, new Charge(player));
		if (player instanceof ServerPlayer server) ActionController.startAllasCharge(server, player.level().getGameTime());
	}

	public static boolean startMaximum(Player player) {
		// Refused while a charge is still moving, except on the client when the item use is
		// already under way; on success any existing entry is replaced by a maximum-speed charge.
		if (!allowed(player) || ZelkovaStatusEffects.isStunned(player)
			|| !player.getMainHandItem().is(ModItems.ALLAS_WORKSHOP.get())
			|| isMoving(player) && !(player.level().isClientSide() && isCharging(player))) return false;
		player.startUsingItem(InteractionHand.MAIN_HAND);
		CHARGES.put(player, new Charge(player, true));
		return true;
	}

	private static double incomingSpeed(Player player) {
		// The local client measures its own last-tick displacement, e.g. 0.3 blocks on X and 0.4
		// on Z gives 0.5 per tick; other players use their known velocity.
		double speed = player.level().isClientSide() && player.isLocalPlayer()
			? Math.hypot(player.getX() - player.xo, player.getZ() - player.zo)
			: player.getKnownSpeed().horizontalDistance();
		return Double.isFinite(speed) ? speed : 0;
	}

	private static boolean valid(Player player, Charge charge) {
		// The stack is compared by identity, so swapping the held item ends the charge even for an
		// equal stack.
		return allowed(player) && !player.isRemoved()
			&& charge.stack == player.getMainHandItem() && charge.level == player.level();
	}

	public static boolean isMoving(LivingEntity entity) {
		if (!(entity instanceof Player player)) return false;
		Charge charge = CHARGES.get(player);
		// With no entry, an active use counts as moving; while braking, movement lasts until
		// BRAKE_TICKS after brakeStart even though the item is no longer in use.
		return charge == null
			? isCharging(player)
			: valid(player, charge) && (Double.isNaN(charge.brakeStart)
				? isCharging(player)
				: player.level().getGameTime() < charge.brakeStart + AllasChargeDefinition.BRAKE_TICKS);
	}

	public static double brakingProgress(LivingEntity entity, double tick) {
		if (!(entity instanceof Player player) || !Double.isFinite(tick)) return -1.0;
		Charge charge = CHARGES.get(player);
		return charge == null || !valid(player, charge) || Double.isNaN(charge.brakeStart) ? -1.0
			: Math.clamp((tick - charge.brakeStart) / AllasChargeDefinition.BRAKE_TICKS, 0.0, 1.0);
	}

	public static double brakingStrength(LivingEntity entity) {
		if (!(entity instanceof Player player)) return 0.0;
		Charge charge = CHARGES.get(player);
		double walk = walkSpeed(player);
		return charge == null || !valid(player, charge) || Double.isNaN(charge.brakeStart) || walk <= 0
			? 0.0 : Math.clamp(charge.brakeSpeed / (walk * AllasChargeDefinition.MAX_SPEED_RATIO), 0.0, 1.0);
	}

	public static double walkSpeed(Player player) {
		AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attribute == null) return 0.0;
		double value = attribute.getValue();
		AttributeModifier sprint = attribute.getModifier(SPRINT);
		// Divides out the sprint modifier so sprinting does not raise the base, e.g. 0.13 with a
		// 0.3 sprint amount becomes 0.1.
		if (sprint != null) value /= 1.0 + sprint.amount();
		// An attribute value of 0.1 maps to exactly WALK_BLOCKS_PER_TICK; non-finite or
		// non-positive values give 0.
		return Double.isFinite(value) && value > 0 ? AllasChargeDefinition.WALK_BLOCKS_PER_TICK * value / 0.1 : 0.0;
	}

	private static Charge state(Player player) {
		Charge charge = CHARGES.get(player);
		// Drops an entry that is no longer valid, or one still accelerating after the item use
		// ended; taking the abort path lets a client report the release.
		if (charge != null && (!valid(player, charge) || Double.isNaN(charge.brakeStart) && !isCharging(player))) {
			abort(player);
			return null;
		}
		// Creates the entry lazily when an item use is seen without one.
		if (charge == null && isCharging(player)) {
			start(player);
			charge = CHARGES.get(player);
		}
		return charge;
	}

	private static double ratio(Charge charge, double tick) {
		// Ticks since start become seconds at 20 per second, e.g. 40 ticks in adds 2.0 seconds to
		// initialSeconds.
		return AllasChargeDefinition.speedRatio(charge.initialSeconds + Math.max(0, tick - charge.start) / 20.0);
	}

	private static double speed(Player player, Charge charge, double tick) {
		// Accelerating uses walk speed times the curve ratio; braking decays brakeSpeed by the
		// seconds since braking began.
		return Double.isNaN(charge.brakeStart) ? walkSpeed(player) * ratio(charge, tick)
			: AllasChargeDefinition.brakingSpeed(charge.brakeSpeed, Math.max(0, tick - charge.brakeStart) / 20.0);
	}

	public static double speedRatio(Player player, double tick) {
		Charge charge = CHARGES.get(player);
		double walk = walkSpeed(player);
		if (!Double.isFinite(tick) || walk <= 0 || !isMoving(player)) return 0.0;
		// With no entry yet, estimates the ratio a charge would start at from the current speed.
		if (charge == null) return AllasChargeDefinition.speedRatio(
			AllasChargeDefinition.initialSeconds(incomingSpeed(player) / walk, player.isSprinting()));
		return speed(player, charge, tick) / walk;
	}

	private static Vec3 steer(Player player, Charge charge, double tick) {
		// Steering advances once per tick value, and its turn allowance scales with elapsed ticks
		// up to one tick's worth.
		if (tick > charge.steeringTick) {
			double walk = walkSpeed(player);
			double turn = AllasChargeDefinition.turnDegreesPerTick(walk > 0 ? speed(player, charge, tick) / walk : 0.0)
				* Math.min(tick - charge.steeringTick, 1.0);
			float difference = Mth.wrapDegrees(player.getYRot() - charge.yaw);
			// The local client follows its own yaw; the server limits turning, e.g. a 30 degree
			// gap with a 10 degree allowance turns 10 degrees.
			charge.yaw = player.level().isClientSide() && player.isLocalPlayer() ? player.getYRot()
				: charge.yaw + (float) Math.clamp(difference, -turn, turn);
			charge.steeringTick = tick;
		}
		return MeleeRange.forward(charge.yaw);
	}

	public static boolean prepareMovement(Player player, double tick) {
		// Other clients' players are not driven here; their entries only follow synced braking
		// state.
		if (!Double.isFinite(tick) || player.level().isClientSide() && !player.isLocalPlayer()) return false;
		Charge charge = state(player);
		if (charge == null) return false;
		// A finished brake ends the charge but still returns true, so the caller treats movement
		// as handled.
		if (!Double.isNaN(charge.brakeStart) && tick >= charge.brakeStart + AllasChargeDefinition.BRAKE_TICKS) {
			stop(player);
			return true;
		}
		// Keeps velocity from being applied twice for the same tick.
		if (tick <= charge.prepared) return true;
		charge.prepared = tick;
		Vec3 direction = steer(player, charge, tick);
		double speed = speed(player, charge, tick);
		// Vertical velocity is kept so gravity and jumps still act.
		player.setDeltaMovement(direction.x * speed, player.getDeltaMovement().y, direction.z * speed);
		return true;
	}
	public static void tick(Player player) { tick(player, player.level().getGameTime()); }

	public static void tick(Player player, double tick) {
		if (!Double.isFinite(tick)) return;
		// On another client's view, entries are only expired here, once invalid or once their
		// brake has run out.
		if (player.level().isClientSide() && !player.isLocalPlayer()) {
			Charge observed = CHARGES.get(player);
			if (observed != null && (!valid(player, observed)
				|| tick >= observed.brakeStart + AllasChargeDefinition.BRAKE_TICKS)) CHARGES.remove(player);
			return;
		}
		Charge charge = state(player);
		if (charge != null && !Double.isNaN(charge.brakeStart)
			&& tick >= charge.brakeStart + AllasChargeDefinition.BRAKE_TICKS) {
			stop(player);
			return;
		}
		// Skips repeated or earlier ticks so elapsed stays positive.
		if (charge == null || tick <= charge.lastTick) return;
		double elapsed = tick - charge.lastTick;
		Vec3 previous = charge.position;
		Vec3 movement = player.position().subtract(previous);
		double actual = movement.horizontalDistance() / elapsed;
		double walk = walkSpeed(player);
		double limit = speed(player, charge, tick);
		Vec3 direction = steer(player, charge, tick);
		charge.position = player.position();
		charge.lastTick = tick;
		// A jump beyond three times the expected travel, or 2 blocks if larger, aborts; e.g. limit
		// 0.5 over one tick allows 2 blocks.
		if (movement.lengthSqr() > Math.pow(Math.max(2.0, limit * elapsed * 3.0), 2.0)) {
			abort(player);
			return;
		}
		if (Double.isNaN(charge.brakeStart) && player instanceof ServerPlayer server
			&& actual > 1.0e-5 && walk > 0 && limit > 0) {
			// Damage scales with the lower of measured and allowed speed, relative to walk speed.
			double damageRatio = Math.min(actual, limit) / walk;
			var targets = new LinkedHashSet<Entity>();
			// Samples the swept path about every 0.4 blocks, at most 16 segments; e.g. 1.0 block
			// gives 3 segments with origins at 0, 1/3, 2/3 and 1, and the LinkedHashSet keeps each
			// target once in first-found order.
			int samples = Math.min(16, Math.max(1, (int)Math.ceil(movement.horizontalDistance() / 0.4)));
			for (int i = 0; i <= samples; i++) {
				Vec3 origin = previous.lerp(player.position(), i / (double)samples).add(0.0, player.getEyeHeight(), 0.0);
				targets.addAll(MeleeResolver.thrustTargets(server, AllasWeaponActions.THRUST, origin, direction));
			}
			// The hit callback plays a swing at most once per CONTACT_SOUND_INTERVAL_TICKS, and
			// the damage multiplier is half the speed ratio.
			MeleeResolver.resolveTargets(server, List.copyOf(targets), () -> isCharging(server), 1.0F,
				server.damageSources().playerAttack(server), target -> {
					if (tick >= charge.nextContactSound) {
						charge.nextContactSound = tick + CONTACT_SOUND_INTERVAL_TICKS;
						WeaponSounds.heavySwing(server);
					}
				}, RolandWeaponDamage.base("allas_workshop", 0), (float)(damageRatio / 2.0));
		}
		if (!valid(player, charge) || Double.isNaN(charge.brakeStart) && !isCharging(player)) {
			abort(player);
			return;
		}
		if (limit > 1.0e-5) {
			// Probes one tick of travel at the allowed speed, nudged slightly down; if almost all
			// horizontal motion is blocked, as against a wall, the charge aborts.
			Vec3 probe = ((ChargeCollisionAccess)player).carmen$chargeCollision(direction.scale(limit).add(0.0, -0.01, 0.0));
			if (probe.horizontalDistanceSqr() < 1.0e-8) abort(player);
		}
	}
	public static void release(Player player) { release(player, player.level().getGameTime()); }

	public static void release(Player player, double tick) {
		if (!Double.isFinite(tick)) return;
		Charge charge = state(player);
		// Only an accelerating charge can be released; releasing during braking does nothing.
		if (charge == null || !Double.isNaN(charge.brakeStart)) return;
		double actual = incomingSpeed(player);
		// Braking starts from the lower of measured and allowed speed, and a near-zero value ends
		// the charge at once.
		charge.brakeSpeed = Math.min(actual, speed(player, charge, tick));
		if (charge.brakeSpeed <= 1.0e-5) {
			stop(player);
			return;
		}
		charge.brakeStart = tick;
		player.stopUsingItem();
		if (player instanceof ServerPlayer server) AllasChargeNetwork.sync(server, snapshot(server, charge));
	}

	private static AllasChargeNetwork.State snapshot(Player player, Charge charge) {
		return new AllasChargeNetwork.State(player.level().dimension().identifier(), player.getUUID(),
			charge.brakeStart, charge.brakeSpeed, charge.yaw, false);
	}

	public static void syncTracking(ServerPlayer viewer, ServerPlayer target) {
		Charge charge = CHARGES.get(target);
		// Sends a viewer who starts tracking a braking player the current brake, unless it has
		// already run out.
		if (charge != null && valid(target, charge) && !Double.isNaN(charge.brakeStart)
			&& target.level().getGameTime() < charge.brakeStart + AllasChargeDefinition.BRAKE_TICKS)
			PacketDistributor.sendToPlayer(viewer, snapshot(target, charge));
	}

	public static void receive(Player player, AllasChargeNetwork.State event) {
		// Ignored for the local player, who drives its own charge, and for messages from another
		// dimension.
		if (!player.level().isClientSide()
			|| !player.level().dimension().identifier().equals(event.dimension()) || player.isLocalPlayer()) return;
		if (event.stopped()) CHARGES.remove(player);
		else if (allowed(player) && player.getMainHandItem().is(ModItems.ALLAS_WORKSHOP.get())
			&& !(player.level().getGameTime() >= event.tick() + AllasChargeDefinition.BRAKE_TICKS)) {
			Charge charge = new Charge(player);
			charge.brakeStart = event.tick();
			charge.brakeSpeed = event.speed();
			charge.yaw = event.yaw();
			CHARGES.put(player, charge);
		}
	}

	public static void stop(Player player) { stop(player, false); }

	private static void abort(Player player) { stop(player, true); }

	private static void stop(Player player, boolean notifyServer) {
		Charge previous = CHARGES.remove(player);
		if (previous != null && player instanceof ServerPlayer server)
			AllasChargeNetwork.sync(server, new AllasChargeNetwork.State(player.level().dimension().identifier(),
				player.getUUID(), Math.max(player.level().getGameTime(), previous.lastTick), 0.0, previous.yaw, true));
		if (previous != null) player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
		// Ends an Allas use even when no entry existed.
		if (player.isUsingItem() && player.getUseItem().is(ModItems.ALLAS_WORKSHOP.get())) player.stopUsingItem();
		// Only an aborted client-side charge triggers the release callback; a plain stop does not.
		if (previous != null && notifyServer && player.level().isClientSide()) localRelease.accept(player);
	}

	public static void clear() { CHARGES.clear(); }
	public static void clearClient() {
		List<Player> players;
		// Collects keys under the map lock, then stops them outside it, because stop removes
		// entries.
		synchronized (CHARGES) {
			players = CHARGES.keySet().stream().filter(player -> player.level().isClientSide()).toList();
		}
		players.forEach(AllasCharge::stop);
	}

	private AllasCharge() {}
}
