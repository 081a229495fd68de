/*
 * Gives players a timed slow fall by capping their downward speed at MAX_DESCENT_SPEED while
 * support is enabled. The server's start() stores a Support per player and sends a sequenced
 * snapshot to the player and its trackers. Clients rebuild their own Support in receive() and drop
 * snapshots that are not newer. Support is retained while the player stays in the same level,
 * remains allowed, has not landed after being airborne, and keeps the same held stack, or, in
 * transition mode, switches to a later-stage weapon. elapse() counts it down each tick, and stop()
 * removes it and sends a zero-tick snapshot.
 */
package dev.carmen.combat;

import dev.carmen.network.PlayerAirSupportNetwork;
import dev.carmen.registry.ModItems;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerAirSupport {
	/**
	 * Most negative vertical velocity allowed while support is enabled.
	 */
	public static final double MAX_DESCENT_SPEED = 0.035;
	public static final int MAX_DURATION_TICKS = 200;
	/**
	 * Keyed by entity identity, and iteration such as removeIf is done under the map's own lock,
	 * as the synchronized wrapper requires.
	 */
	private static final Map<Player, Support> SUPPORTS = Collections.synchronizedMap(new IdentityHashMap<>());
	private static final Map<Player, Received> RECEIVED = Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Raised on every start and stop so clients can order the snapshots they receive.
	 */
	private static long nextSequence;

	public static void register(final IEventBus bus) {
		bus.addListener(PlayerAirSupport::tick);
		bus.addListener(PlayerAirSupport::tracking);
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> stop(event.getEntity()));
		bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> stop(event.getEntity()));
		bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> stop(event.getEntity()));
		// Clone stops the old player object, since the new one is a different key.
		bus.addListener((PlayerEvent.Clone event) -> stop(event.getOriginal()));
		bus.addListener((LivingDeathEvent event) -> {
			if (!event.isCanceled() && event.getEntity() instanceof Player player) {
				stop(player);
			}
		});
		// Only server-side entries are removed, so client entries in the same map survive.
		bus.addListener((ServerStoppedEvent event) -> {
			synchronized (SUPPORTS) {
				SUPPORTS.keySet().removeIf(player -> !player.level().isClientSide());
			}
		});
	}

	public static void start(final ServerPlayer player, final int ticks) {
		start(player, ticks, false);
	}

	public static void startTransition(final ServerPlayer player, final int ticks) {
		start(player, ticks, true);
	}

	/**
	 * ticks must be 1 to 200 or it throws, and a disallowed player or an active slam fall clears
	 * any existing support instead.
	 */
	private static void start(final ServerPlayer player, final int ticks, final boolean transition) {
		if (ticks <= 0 || ticks > MAX_DURATION_TICKS) {
			throw new IllegalArgumentException("Invalid air support duration");
		}
		if (!allowed(player) || OldBoysSlamFall.active(player)) {
			stop(player);
			return;
		}
		final Identifier weapon = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
		// Transition mode requires a staged weapon, meaning Ranga, Mook or Old Boys.
		if (!supported(weapon) || transition && stage(weapon) < 0) {
			stop(player);
			return;
		}
		final Support support = new Support(player, ticks, transition, ++nextSequence, weapon);
		SUPPORTS.put(player, support);
		// Clamping right away slows the fall from this tick on.
		if (support.enabled(player)) {
			clampVelocity(player);
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(
			player,
			snapshot(player, support, ticks, support.sequence)
		);
	}

	public static void stop(final Player player) {
		final Support support = SUPPORTS.remove(player);
		// The fresh sequence makes the removal newer than the start snapshot on clients.
		if (support != null && player instanceof ServerPlayer server) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(
				server,
				snapshot(player, support, 0, ++nextSequence)
			);
		}
	}

	public static void cancelAction(final Player player) {
		final Support support = SUPPORTS.get(player);
		// A transition support that is still retained survives a cancelled action, so swapping up
		// the weapon chain keeps it.
		if (support != null && (!support.transition || !support.retained(player))) {
			stop(player);
		}
	}

	public static boolean active(final Player player) {
		final Support support = SUPPORTS.get(player);
		return support != null && support.enabled(player);
	}

	public static void elapse(final Player player) {
		final Support support = SUPPORTS.get(player);
		// The count drops before the test, so a support started with 1 tick ends on its first
		// elapse.
		if (support != null && (--support.remainingTicks <= 0 || !support.retained(player) || OldBoysSlamFall.active(player))) {
			stop(player);
		}
	}

	public static void prepareMovement(final Player player) {
		// Movement is prepared only for the local client player and fake players.
		if (player.level().isClientSide() && player.isLocalPlayer() || player instanceof FakePlayer) {
			final Support support = SUPPORTS.get(player);
			if (support == null) {
				return;
			}
			if (!support.retained(player) || OldBoysSlamFall.active(player)) {
				stop(player);
				return;
			}
			if (support.enabled(player)) {
				clampVelocity(player);
			}
		}
	}

	private static void clampVelocity(final Player player) {
		final var velocity = player.getDeltaMovement();
		if (velocity.y < -MAX_DESCENT_SPEED) {
			player.setDeltaMovement(velocity.x, -MAX_DESCENT_SPEED, velocity.z);
		}
	}

	private static boolean allowed(final Player player) {
		return !player.isRemoved()
			&& AllasCharge.allowed(player)
			&& !player.onClimbable()
			&& !player.isUsingItem()
			&& !ZelkovaStatusEffects.isStunned(player);
	}

	// Weapons that can hand air support on to the next one in a transition, in order.
	private static int stage(final Identifier weapon) {
		if (weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.RANGA_WORKSHOP.get()))) {
			return 0;
		}
		if (weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.MOOK_WORKSHOP.get()))) {
			return 1;
		}
		if (weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.OLD_BOYS_WORKSHOP.get()))) {
			return 2;
		}
		return -1;
	}

	private static boolean supported(final Identifier weapon) {
		// The three unstaged weapons can start plain support but never a transition.
		return stage(weapon) >= 0
			|| weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.WHEELS_INDUSTRY.get()))
			|| weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.CRYSTAL_ATELIER.get()))
			|| weapon.equals(BuiltInRegistries.ITEM.getKey(ModItems.MIMICRY.get()));
	}

	public static void receive(final Player player, final PlayerAirSupportNetwork.State state) {
		if (!player.level().isClientSide()
			|| !player.getUUID().equals(state.player())
			|| !player.level().dimension().identifier().equals(state.dimension())) {
			return;
		}
		final Received previous = RECEIVED.get(player);
		// Snapshots with a sequence no newer than the last one seen in the same level are ignored,
		// and a level change restarts the ordering.
		if (previous != null && previous.level == player.level() && state.sequence() <= previous.sequence) {
			return;
		}
		RECEIVED.put(player, new Received(player.level(), state.sequence()));
		// Zero remaining ticks is the stop signal.
		if (state.remainingTicks() == 0) {
			SUPPORTS.remove(player);
			return;
		}
		final Support support =
			new Support(player, state.remainingTicks(), state.transition(), state.sequence(), state.weapon());
		if (!supported(state.weapon())
			|| state.transition() && stage(state.weapon()) < 0
			|| !allowed(player)) {
			SUPPORTS.remove(player);
			return;
		}
		SUPPORTS.put(player, support);
		// Applies the clamp immediately to the local player.
		prepareMovement(player);
	}

	public static void clearClient() {
		synchronized (SUPPORTS) {
			// Drops client entries and all sequence records, and leaves server entries in place.
			SUPPORTS.keySet().removeIf(player -> player.level().isClientSide());
		}
		RECEIVED.clear();
	}

	private record Received(Level level, long sequence) {
	}

	private PlayerAirSupport() {
	}

	/**
	 * The level is fixed at creation, while stack, weapon and stage move forward in a transition,
	 * and airborne records whether the player has left the ground.
	 */
	private static final class Support {
		final Level level;
		final boolean transition;
		final long sequence;
		ItemStack stack;
		Identifier weapon;
		int remainingTicks;
		int stage;
		boolean airborne;

		Support(
			final Player player,
			final int remainingTicks,
			final boolean transition,
			final long sequence,
			final Identifier weapon
		) {
			level = player.level();
			stack = player.getMainHandItem();
			this.remainingTicks = remainingTicks;
			this.transition = transition;
			this.sequence = sequence;
			this.weapon = weapon;
			stage = PlayerAirSupport.stage(weapon);
			airborne = !player.onGround();
		}

		/**
		 * Updates state as it checks. On the client, any held item is accepted and a later-stage
		 * weapon is adopted. On the server, the same stack instance is required, or in transition
		 * mode a later stage, e.g. Ranga (0) to Mook (1) keeps support but Mook back to Ranga ends
		 * it.
		 */
		boolean retained(final Player player) {
			if (level != player.level() || remainingTicks <= 0 || !PlayerAirSupport.allowed(player)) {
				return false;
			}
			// Landing after having been airborne ends the support.
			if (!player.onGround()) {
				airborne = true;
			} else if (airborne) {
				return false;
			}
			final ItemStack held = player.getMainHandItem();
			final Identifier heldId = BuiltInRegistries.ITEM.getKey(held.getItem());
			if (player.level().isClientSide()) {
				if (transition && PlayerAirSupport.stage(heldId) > stage) {
					stage = PlayerAirSupport.stage(heldId);
					weapon = heldId;
				}
				return true;
			}
			if (held == stack) {
				return true;
			}
			final int nextStage = PlayerAirSupport.stage(heldId);
			if (transition && nextStage > stage) {
				stack = held;
				weapon = heldId;
				stage = nextStage;
				return true;
			}
			return false;
		}

		/**
		 * Beyond being retained, the player must be off the ground now and holding the current
		 * weapon.
		 */
		boolean enabled(final Player player) {
			return retained(player)
				&& !player.onGround()
				&& weapon.equals(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()))
				&& !OldBoysSlamFall.active(player);
		}
	}

	/**
	 * Every player ticks elapse on both sides, and the local client then prunes client entries for
	 * other levels or removed entities.
	 */
	private static void tick(final PlayerTickEvent.Pre event) {
		final Player player = event.getEntity();
		elapse(player);
		if (!player.level().isClientSide() || !player.isLocalPlayer()) {
			return;
		}
		synchronized (SUPPORTS) {
			SUPPORTS.keySet().removeIf(old ->
				old.level().isClientSide() && (old.level() != player.level() || old.isRemoved()));
		}
		synchronized (RECEIVED) {
			RECEIVED.keySet()
				.removeIf(old -> old.level() != player.level() || old.isRemoved());
		}
	}

	private static PlayerAirSupportNetwork.State snapshot(
		final Player player,
		final Support support,
		final int ticks,
		final long sequence
	) {
		return new PlayerAirSupportNetwork.State(
			support.level.dimension().identifier(),
			player.getUUID(),
			sequence,
			ticks,
			support.weapon,
			support.transition
		);
	}

	/**
	 * A new viewer receives the target's current remaining ticks under the existing sequence.
	 */
	private static void tracking(final PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer viewer)
			|| !(event.getTarget() instanceof ServerPlayer target)) {
			return;
		}
		final Support support = SUPPORTS.get(target);
		if (support != null && support.retained(target)) {
			PacketDistributor.sendToPlayer(
				viewer,
				snapshot(target, support, support.remainingTicks, support.sequence)
			);
		}
	}
}
