/*
 * Runs weapon actions on the server for each player, one running action at a time, with combo
 * cycle positions and per-action cooldowns kept beside it. A button press enters through input,
 * which resolves the held weapon's binding, builds an ActionTimeline, stores the result as an
 * Active, sends a snapshot to the player and everyone tracking them, and then calls advance.
 * Player tick events call advance again, which consumes timeline markers, hands them and decision
 * points to the ActionBehavior, runs queued furioso followups that switch weapons, restarts
 * buffered repeats, and finally records the cooldown and drops the action. Transitions, revisions
 * and triggered starts replace or edit the stored Active from behaviors, while logout, death and
 * dimension changes cancel it and server stop clears all static state.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.AllasChargeNetwork;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ActionController {
	/**
	 * Holds at most one running action per player object; entries leave through cancel, through
	 * the finishing branch of advance, or are replaced by a new Active.
	 */
	private static final Map<ServerPlayer, Active> ACTIONS = new HashMap<>();
	/**
	 * Next position in each button's cycle list, dropped by refreshCycle once the held stack or
	 * the level no longer matches.
	 */
	private static final Map<ServerPlayer, CycleProgress> CYCLES = new HashMap<>();
	/**
	 * endTick is in game ticks; itemGroup lets the same cooldown be shown through the vanilla item
	 * cooldown tracker.
	 */
	private record Cooldown(Identifier itemGroup, double endTick) {
	}
	/**
	 * Keyed by player UUID rather than ServerPlayer so entries survive relogin and respawn, then
	 * by action definition id; emptied entries are pruned every 20 server ticks by
	 * expireCooldowns.
	 */
	private static final Map<UUID, Map<String, Cooldown>> COOLDOWNS = new HashMap<>();
	/**
	 * Source of Active.instance; clients send this number back with furioso requests so a request
	 * aimed at an action that has since been replaced is refused. Reset to zero when the server
	 * stops.
	 */
	private static long nextInstance = 0;

	private static final class CycleProgress {
		final ItemStack stack;
		final Level level;
		/**
		 * Each button in a set's cycles map keeps its own index, so attack and use combos advance
		 * independently.
		 */
		final Map<ActionInput.Button, Integer> indices = new EnumMap<>(ActionInput.Button.class);

		CycleProgress(ServerPlayer player) {
			this.stack = player.getMainHandItem();
			this.level = player.level();
		}

		/**
		 * Uses identity, so replacing the main-hand stack with an equal but different ItemStack
		 * object still ends the cycle.
		 */
		boolean valid(ServerPlayer player) {
			return stack == player.getMainHandItem() && level == player.level() && player.isAlive()
					&& !player.isSpectator();
		}
	}

	/**
	 * One running action: the binding and timeline can be swapped in place by the revise methods,
	 * while set, button, stack, level and instance stay fixed for its lifetime.
	 */
	private static final class Active {
		final WeaponActionSet set;
		WeaponActionSet.Binding binding;
		final ActionInput.Button button;
		ActionTimeline timeline;
		final ActionBehavior behavior;
		final ItemStack stack;
		final Level level;
		/**
		 * Each new Active, including ones made by transitions and repeats, takes a fresh number,
		 * so clients can tell a replacement from an edit.
		 */
		final long instance = ++nextInstance;
		/**
		 * Bumped on every in-place change and sent in the snapshot so clients can order updates
		 * that share one instance.
		 */
		int revision;

		Active(ServerPlayer player, WeaponActionSet set, WeaponActionSet.Binding binding, ActionInput.Button button, ActionTimeline timeline) {
			this(player, set, binding, button, timeline, binding.behavior().newExecution());
		}

		Active(ServerPlayer player, WeaponActionSet set, WeaponActionSet.Binding binding, ActionInput.Button button,
				ActionTimeline timeline, ActionBehavior behavior) {
			this.set = set;
			this.binding = binding;
			this.button = button;
			this.timeline = timeline;
			this.behavior = behavior;
			// A use press made while the furioso buff is active is marked free, and beginCooldown
			// then records no cooldown for it; transition copies this flag on.
			this.freeUse = button == ActionInput.Button.USE && FuriosoBuff.active(player);
			this.stack = player.getMainHandItem();
			this.level = player.level();
		}
		/**
		 * Which half of a furioso chain this action plays; null for actions not started as a
		 * followup.
		 */
		FuriosoRules.Half singleHalf;
		/**
		 * Pending furioso followup to run once its window's execute tick is reached.
		 */
		Followup followup;
		boolean freeUse;
		/**
		 * True from a use press until the use button is released; a held guard after a
		 * reverse-scale counter relies on it.
		 */
		boolean parryHeld;
		boolean furiosoSpecial;
	}

	public static void register(IEventBus bus) {
		FuriosoBuff.register(bus);
		bus.addListener(ActionController::attack);
		bus.addListener(ActionController::beforeTick);
		bus.addListener(ActionController::tick);
		bus.addListener(ActionController::tracking);
		bus.addListener(ActionController::logout);
		bus.addListener(ActionController::login);
		bus.addListener(ActionController::respawn);
		bus.addListener(ActionController::dimension);
		// Lowest priority lets other listeners cancel the death first; death skips canceled
		// events.
		bus.addListener(EventPriority.LOWEST, ActionController::death);
		bus.addListener(ActionController::stop);
		bus.addListener(ActionController::expireCooldowns);
		bus.addListener(MeleeResolver::sweep);
		bus.addListener(MeleeResolver::damage);
		bus.addListener(WheelsGuard::explosion);
		bus.addListener(DurandalParry::explosion);
		bus.addListener(DurandalParry::explosionKnockback);
		bus.addListener(DurandalParry::projectileImpact);
	}

	/**
	 * The attack listener uses this to decide whether the vanilla attack should be suppressed for
	 * the held weapon.
	 */
	public static boolean supports(Player player, ActionInput.Button button) {
		WeaponActionSet set = WeaponActionRegistry.find(player.getMainHandItem());
		return set != null && set.actions().containsKey(button);
	}

	/**
	 * Shared gate for starting and keeping an action: any of these turning false makes valid fail,
	 * and advance then cancels the running action.
	 */
	public static boolean eligible(Player player, WeaponActionSet.Binding binding) {
		return player.isAlive() && !player.isSpectator() && !BookEgoTransformation.active(player)
				&& !ZelkovaStatusEffects.isStunned(player) && !BossExitMovement.frozen(player)
				&& binding.allowed().test(player);
	}

	/**
	 * True only while the stored action is still valid and its timeline has not reached its end at
	 * the current game time.
	 */
	public static boolean isActing(ServerPlayer player) {
		Active active = ACTIONS.get(player);
		return active != null && valid(player, active) && !active.timeline.finished(player.level().getGameTime());
	}

	static boolean lightMelee(ServerPlayer player) {
		Active active = ACTIONS.get(player);
		return active != null && valid(player, active) && lightMelee(active);
	}

	/**
	 * Only attack-button actions of the listed weapons count; advance uses this to stop air
	 * support and to apply an air step on "cut" markers.
	 */
	private static boolean lightMelee(Active active) {
		if (active.button != ActionInput.Button.ATTACK)
			return false;
		return switch (active.set.weaponId()) {
			case "durandal", "crystal_atelier", "ranga_workshop", "zelkova_workshop", "mook_workshop" -> true;
			default -> false;
		};
	}

	public static void input(ServerPlayer player, ActionInput input) {
		input(player, input, player.level().getGameTime());
	}

	/**
	 * Ticks come as doubles; non-finite or negative values are dropped before any state changes.
	 */
	public static void input(ServerPlayer player, ActionInput input, double tick) {
		if (!Double.isFinite(tick) || tick < 0)
			return;

		// Giant hands take over all input, so any running action is canceled before the press is
		// passed on.
		if (YangGiantHands.equipped(player)) {
			cancel(player, tick);
			YangGiantHands.input(player, input, tick);
			return;
		}
		if (IntoTheFray.active(player))
			return;
		// Drop stale cycle progress first so the cycle index read below belongs to the current
		// stack and level.
		refreshCycle(player);

		Active active = ACTIONS.get(player);
		if (active != null && !valid(player, active)) {
			// Canceling an invalid action still starts its cooldown and sends a canceled snapshot.
			cancel(player, tick);
			active = null;
		}
		// A parry press interrupts an attack or counter in progress
		if (active != null && input.pressed() && input.button() == ActionInput.Button.USE
				&& (active.button == ActionInput.Button.ATTACK || counter(active))
				&& tick >= active.timeline.firstTick()) {
			// Only when the weapon's use binding is a parry that can start now is the running
			// action dropped; otherwise the press continues and is refused below because the
			// action is unfinished.
			WeaponActionSet.Binding defense = active.set.actions().get(ActionInput.Button.USE);
			if (defense != null && isParry(defense) && eligible(player, defense)
					&& !coolingDown(player, defense, tick)) {
				cancel(player, tick);
				active = null;
			}
		}
		// Bring the action up to this tick before judging the press, so a finished action or a due
		// followup is settled first.
		if (active != null && (active.timeline.finished(tick)
				|| active.followup != null && tick >= active.followup.window.execute())) {
			advance(player, tick);
			active = ACTIONS.get(player);
		}

		// Releases never start anything; they clear the held-parry flag for use and notify the
		// behavior only when the released button started the action.
		if (!input.pressed()) {
			Active released = active;
			if (released != null && input.button() == ActionInput.Button.USE)
				released.parryHeld = false;
			if (released != null && released.button == input.button())
				released.behavior.onRelease(player, tick, () -> valid(player, released));
			return;
		}
		// With furioso on, an attack press during a pending weapon switch may be absorbed as a
		// buffered attack instead of starting a new action.
		if (input.button() == ActionInput.Button.ATTACK && active != null && furiosoEnabled(player)
				&& bufferAttack(player, active, tick))
			return;

		WeaponActionSet set = WeaponActionRegistry.find(player.getMainHandItem());
		CycleProgress progress = CYCLES.get(player);
		// Missing progress means the first binding of the cycle.
		int index = progress == null ? 0 : progress.indices.getOrDefault(input.button(), 0);
		WeaponActionSet.Binding binding = set == null ? null : set.select(input.button(), index);
		if (binding == null || !eligible(player, binding))
			return;

		// While the action runs, only a same-button press the behavior accepts as a continuation
		// is taken, and the behavior is told the stage that press reached: entry stage 1 with 2
		// started stages gives stage 2. Any other press is ignored.
		if (active != null && !active.timeline.finished(tick)) {
			if (active.behavior.acceptsContinuation(active.binding.definition(), binding.definition())
					&& active.button == input.button()
					&& active.timeline.press(tick, active.timeline.speed())) {
				active.behavior.onContinuation(player, active.timeline.entryStage()
						+ active.timeline.starts().size() - 1, tick);
				active.revision++;
				sync(player, active, false);
			}
			return;
		}
		// A finished action still kept for a furioso switch begins its cooldown before this press
		// is judged, so pressing again cannot skip it.
		if (active != null)
			beginCooldown(player, active, tick);
		if (coolingDown(player, binding, tick))
			return;

		ActionTimeline timeline = new ActionTimeline(binding.definition());
		// The timeline may refuse the press, in which case nothing is stored and no cooldown
		// starts.
		if (!timeline.press(tick, binding.playbackSpeed(player)))
			return;
		active = new Active(player, set, binding, input.button(), timeline);
		active.parryHeld = input.button() == ActionInput.Button.USE;
		// The behavior can veto the start; the action is then never stored.
		if (!active.behavior.onStart(player))
			return;
		ACTIONS.put(player, active);
		active.behavior.onPress(player);
		List<WeaponActionSet.Binding> cycle = set.cycles().get(input.button());
		if (cycle != null)
			CYCLES.computeIfAbsent(player, CycleProgress::new).indices.put(input.button(), (index + 1) % cycle.size());
		sync(player, active, false);
		// Advancing now fires any markers already due at the press tick.
		advance(player, tick);
	}

	/**
	 * Also requires the action to still be the stored one, so lambdas handed to behaviors report
	 * false as soon as the action is replaced or removed.
	 */
	private static boolean valid(ServerPlayer player, Active active) {
		return ACTIONS.get(player) == active && active.stack == player.getMainHandItem()
				&& active.level == player.level() && eligible(player, active.binding);
	}

	/**
	 * Counters are matched by identity against each defense's counter definition, except
	 * reverse-scale counters, which are matched by id.
	 */
	private static boolean counter(Active active) {
		return active.binding.definition() == DurandalParryDefinition.COUNTER
				|| active.binding.definition() == MimicryDefenseDefinition.COUNTER
				|| active.binding.definition() == LongShengJiuZiDefenseDefinition.COUNTER
				|| active.binding.definition() == YangSwordDefenseDefinition.COUNTER
				|| ReverseScaleDefinition.isCounter(active.binding.definition().id());
	}

	private static boolean isParry(WeaponActionSet.Binding binding) {
		return binding.definition() == DurandalParryDefinition.PARRY
				|| binding.definition() == MimicryDefenseDefinition.PARRY
				|| binding.definition() == LongShengJiuZiDefenseDefinition.PARRY
				|| binding.definition() == YangSwordDefenseDefinition.PARRY;
	}

	/**
	 * After a reverse-scale counter finishes with use still held, advancing here lets advance
	 * switch straight into the guard stance.
	 */
	static void advanceHeldGuard(ServerPlayer player) {
		Active active = ACTIONS.get(player);
		if (active != null && active.parryHeld
				&& ReverseScaleDefinition.isCounter(active.binding.definition().id())
				&& active.timeline.finished(player.level().getGameTime()))
			advance(player, player.level().getGameTime());
	}

	/**
	 * Furioso needs the player to own the skill, the loaded catalog to define it, and the Roland
	 * weapon manager to allow opening.
	 */
	private static boolean furiosoEnabled(ServerPlayer player) {
		return PlayerDataManager.get(player).hasSkill("carmen:furioso")
				&& CatalogLoader.current().skills().containsKey("carmen:furioso")
				&& RolandWeaponManager.canOpen(player);
	}

	/**
	 * Only attack actions and furioso specials can be chained into another weapon.
	 */
	private static boolean chainable(Active active) {
		return active.button == ActionInput.Button.ATTACK || active.furiosoSpecial;
	}

	/**
	 * Starts the Allas charge as a furioso special playing the back half, and only when no action
	 * is stored and the player is moving.
	 */
	static void startAllasCharge(ServerPlayer player, double tick) {
		if (ACTIONS.containsKey(player) || !furiosoEnabled(player) || !AllasCharge.isMoving(player))
			return;
		WeaponActionSet set = WeaponActionRegistry.find(player.getMainHandItem());
		if (set != null)
			startFollowup(player, set, AllasWeaponActions.CHARGE,
					AllasWeaponActions.CHARGE.behavior().newExecution(), ActionInput.Button.USE, 0, tick,
					FuriosoRules.Half.BACK, true);
	}

	public static boolean furioso(ServerPlayer player, String target, long instance, int stage,
			boolean explicit) {
		return furioso(player, target, instance, stage, explicit, player.level().getGameTime());
	}

	/**
	 * Queues a switch to another Roland weapon during the current action's furioso window. The
	 * request must name the current instance and stage, the target must differ from the current
	 * weapon and be unlocked in the mask by its position in RolandWeapons.IDS (position 3 needs
	 * bit 8), and the next weapon plays the half opposite to the current one. Pending presses are
	 * cleared so they do not run before the switch.
	 */
	public static boolean furioso(ServerPlayer player, String target, long instance, int stage,
			boolean explicit, double tick) {
		if (!Double.isFinite(tick) || tick < 0)
			return false;
		Active active = ACTIONS.get(player);
		if (!furiosoEnabled(player) || active == null || !valid(player, active) || !chainable(active)
				|| active.instance != instance || active.timeline.stageIndex(tick) != stage)
			return false;
		FuriosoRules.Window window = FuriosoRules.window(active.timeline, tick);
		if (window == null || !window.accepts(tick))
			return false;
		// Without an explicit target the weapon comes from FuriosoRules.next for the current one.
		String selected = explicit ? target : FuriosoRules.next(active.set.weaponId());
		int index = RolandWeapons.IDS.indexOf(selected);
		if (index < 0 || selected.equals(active.set.weaponId())
				|| WeaponActionRegistry.weapon(selected) == null
				|| (RolandWeaponManager.unlockedMask(player) & (1 << index)) == 0)
			return false;
		FuriosoRules.Half half = active.furiosoSpecial ? FuriosoRules.Half.BACK
				: FuriosoRules.half(active.set.weaponId(), active.timeline, tick, active.singleHalf);
		active.timeline.clearPending(tick);
		active.followup = new Followup(selected, half.opposite(), stage, window, true, explicit, false);
		active.revision++;
		sync(player, active, false);
		return true;
	}

	public static boolean furiosoSpecial(ServerPlayer player, long instance) {
		return furiosoSpecial(player, instance, player.level().getGameTime());
	}

	/**
	 * Upgrades an already queued explicit weapon switch into a special attack of the target
	 * weapon, still executing at the same window tick.
	 */
	public static boolean furiosoSpecial(ServerPlayer player, long instance, double tick) {
		if (!Double.isFinite(tick) || tick < 0)
			return false;
		Active active = ACTIONS.get(player);
		if (!furiosoEnabled(player) || active == null || !valid(player, active)
				|| active.instance != instance)
			return false;
		Followup next = active.followup;
		if (next == null || !next.switchWeapon || !next.explicit || !next.window.accepts(tick)
				|| !FuriosoSpecialAttacks.supported(next.weapon))
			return false;
		WeaponActionSet set = WeaponActionRegistry.weapon(next.weapon);
		// Allas specials depend on AllasCharge.allowed and the player not being stunned; any other
		// weapon needs its use binding to be startable now.
		if (next.weapon.equals("allas_workshop"))
			if (!AllasCharge.allowed(player) || ZelkovaStatusEffects.isStunned(player))
				return false;
			else {
				active.followup = next.withSpecial();
				return true;
			}
		WeaponActionSet.Binding binding = set == null ? null
				: set.actions().get(ActionInput.Button.USE);
		if (binding == null || !eligible(player, binding) || coolingDown(player, binding, tick))
			return false;
		active.followup = next.withSpecial();
		return true;
	}

	/**
	 * An attack press inside the attack window replaces a pending weapon switch: an attack action
	 * with stages left presses its next stage, while one on its last stage or a furioso special
	 * queues a same-weapon followup in the back half. If the stage press is refused, the switch
	 * stays dropped and the press goes on through the normal input path.
	 */
	private static boolean bufferAttack(ServerPlayer player, Active active, double tick) {
		if (active.followup == null || !active.followup.switchWeapon || !valid(player, active)
				|| !chainable(active))
			return false;
		FuriosoRules.Window window = FuriosoRules.attackWindow(active.timeline, tick);
		if (window == null || !window.accepts(tick))
			return false;
		active.timeline.clearPending(tick);
		active.followup = null;
		if (active.button == ActionInput.Button.ATTACK
				&& active.timeline.stageIndex(tick) < active.timeline.definition().stages().size() - 1) {
			if (!active.timeline.press(tick, active.timeline.speed()))
				return false;
		} else
			active.followup = new Followup(active.set.weaponId(), FuriosoRules.Half.BACK,
					active.timeline.stageIndex(tick), window, false, false, false);
		active.revision++;
		sync(player, active, false);
		return true;
	}

	public static boolean transition(ServerPlayer player, String expectedActionId,
			WeaponActionSet.Binding response, double tick) {
		return transition(player, expectedActionId, response, tick,
				response.behavior().newExecution());
	}

	/**
	 * Replaces the running action with a triggered response from the same set, but only if the
	 * current action id is the expected one, it is still running past its first tick, and the
	 * response can start. The previous action's cooldown begins, its flags carry over, and a
	 * special's pending followup is moved onto the new timeline's furioso window or dropped if
	 * that has none.
	 */
	public static boolean transition(ServerPlayer player, String expectedActionId,
			WeaponActionSet.Binding response, double tick, ActionBehavior execution) {
		Active previous = ACTIONS.get(player);
		if (execution == null || !Double.isFinite(tick) || tick < 0 || previous == null
				|| !valid(player, previous) || previous.timeline.finished(tick)
				|| tick < previous.timeline.firstTick()
				|| !previous.binding.definition().id().equals(expectedActionId)
				|| !previous.set.triggered().contains(response) || !eligible(player, response)
				|| coolingDown(player, response, tick))
			return false;
		ActionTimeline timeline = new ActionTimeline(response.definition());
		// Charge actions keep the previous action's speed instead of computing their own.
		if (!timeline.press(tick, FuriosoBuff.chargeAction(response.definition().id())
				? previous.timeline.speed() : response.playbackSpeed(player)))
			return false;
		beginCooldown(player, previous, tick);
		Active next = new Active(player, previous.set, response, previous.button, timeline, execution);
		next.parryHeld = previous.parryHeld;
		next.furiosoSpecial = previous.furiosoSpecial;
		next.freeUse = previous.freeUse;
		next.singleHalf = previous.singleHalf;
		if (previous.followup != null && previous.furiosoSpecial) {
			Followup old = previous.followup;
			FuriosoRules.Window window = FuriosoRules.window(timeline, tick);
			if (window != null)
				next.followup = new Followup(old.weapon, old.half, 0, window, old.switchWeapon,
						old.explicit, old.special);
		}
		ACTIONS.put(player, next);
		sync(player, next, false);
		advance(player, tick);
		return true;
	}

	/**
	 * Vanilla attacks with an action weapon are canceled unless MeleeResolver is itself resolving
	 * that target.
	 */
	private static void attack(AttackEntityEvent event) {
		if (supports(event.getEntity(), ActionInput.Button.ATTACK)
				&& !MeleeResolver.resolving(event.getEntity(), event.getTarget()))
			event.setCanceled(true);
	}

	private record Followup(String weapon, FuriosoRules.Half half, int stage,
			FuriosoRules.Window window, boolean switchWeapon, boolean explicit, boolean special) {
		Followup withSpecial() {
			return new Followup(weapon, half, stage, window, switchWeapon, explicit, true);
		}
	}

	/**
	 * Swaps in a recovery binding while keeping the same instance; the new timeline is anchored at
	 * the old first tick and speed, and markers before the given tick are consumed so they do not
	 * fire again.
	 */
	static boolean reviseRecovery(ServerPlayer player, String expected,
			WeaponActionSet.Binding response, double tick) {
		Active active = ACTIONS.get(player);
		if (active == null || !valid(player, active)
				|| !active.binding.definition().id().equals(expected)
				|| !active.set.triggered().contains(response) || !eligible(player, response)
				|| !Double.isFinite(tick) || tick < active.timeline.firstTick())
			return false;
		var next = ActionTimeline.startAt(response.definition(), 0, active.timeline.firstTick(),
				active.timeline.speed());
		next.consumeMarkers(tick);
		active.binding = response;
		active.timeline = next;
		if (active.followup != null) {
			Followup old = active.followup;
			// Switch followups are re-timed to the new furioso window and attack buffers to the
			// attack window; the followup is dropped if no window exists.
			var window = old.switchWeapon ? FuriosoRules.window(next, tick)
					: FuriosoRules.attackWindow(next, tick);
			active.followup = window == null ? null
					: new Followup(old.weapon, old.half, 0, window, old.switchWeapon, old.explicit, old.special);
		}
		active.revision++;
		sync(player, active, false);
		return true;
	}

	/**
	 * Edits the running timeline to the response definition from the given stage, in place and
	 * without a cooldown.
	 */
	static boolean reviseStage(ServerPlayer player, WeaponActionSet.Binding response, int stage,
			double tick) {
		Active active = ACTIONS.get(player);
		if (active == null || !valid(player, active) || !active.set.triggered().contains(response)
				|| !eligible(player, response) || !Double.isFinite(tick))
			return false;
		active.timeline = active.timeline.revise(response.definition(), stage, tick);
		active.binding = response;
		active.revision++;
		sync(player, active, false);
		return true;
	}

	/**
	 * Pause and resume act on whatever is stored, without the validity checks the other edits
	 * make.
	 */
	static void pauseStage(ServerPlayer player, double tick) {
		Active active = ACTIONS.get(player);
		if (active == null)
			return;
		active.timeline.pauseAt(tick);
		active.revision++;
		sync(player, active, false);
	}

	static void resumeStage(ServerPlayer player, double tick) {
		Active active = ACTIONS.get(player);
		if (active == null)
			return;
		active.timeline.resume(tick);
		active.revision++;
		sync(player, active, false);
	}

	/**
	 * Also runs player-driven subsystems each tick before the player moves.
	 */
	private static void beforeTick(PlayerTickEvent.Pre event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		IntoTheFray.advance(player, player.level().getGameTime());
		AllasCharge.tick(player);
		OldBoysSlam.tick(player);
		Active active = ACTIONS.get(player);
		// Movement-driven actions are advanced before the player moves
		if (active != null && (active.binding.definition().id().equals(CrystalDashDefinition.ACTION.id())
				|| active.binding.definition().id().equals(CrystalDashDefinition.CHARGE.id())
				|| active.binding.definition().id().equals(ZelkovaAttackDefinition.ACTION.id())))
			advance(player, player.level().getGameTime());
	}

	/**
	 * The Allas charge also ticks on the client side; everything after needs a server player.
	 */
	private static void tick(PlayerTickEvent.Post event) {
		if (event.getEntity().level().isClientSide()) {
			AllasCharge.tick(event.getEntity());
		}
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		WheelsGuard.validate(player);
		DurandalParry.tick(player);
		advance(player, player.level().getGameTime());
	}

	/**
	 * Core step. Markers are consumed only up to the earlier of now and the pending followup's
	 * execute tick, cut further by the behavior's next decision: at tick 100 with execute 96 and
	 * decision 94, markers run through 94, the decision fires, and advance repeats for the rest.
	 */
	public static void advance(ServerPlayer player, double tick) {
		refreshCycle(player);
		Active active = ACTIONS.get(player);
		if (active == null)
			return;
		if (!valid(player, active)) {
			cancel(player, tick);
			return;
		}
		if (lightMelee(active) && !active.set.weaponId().equals("mook_workshop"))
			PlayerAirSupport.stop(player);

		if (active.followup != null && !furiosoEnabled(player))
			active.followup = null;
		Followup followup = active.followup;
		// Markers are consumed only up to the pending followup or the behavior's next decision
		double through = followup == null ? tick : Math.min(tick, followup.window.execute());
		double decision = active.behavior.nextDecisionTick(active.timeline, through);
		if (Double.isFinite(decision)) {
			// A decision before the first tick or past the limit would let markers run beyond
			// their deadline, so it is treated as an error.
			if (decision < active.timeline.firstTick() || decision > through)
				throw new IllegalStateException("Execution decision must not exceed its advance deadline");
			through = decision;
		}
		ActionTimeline markerTimeline = active.timeline;
		for (ActionTimeline.Event marker : markerTimeline.consumeMarkers(through)) {
			if (!valid(player, active))
				break;
			active.behavior.onMarker(player, marker, () -> valid(player, active));
			if (valid(player, active) && lightMelee(active) && marker.marker().equals("cut"))
				LightAirStep.apply(player);
			// A behavior that revised the timeline while handling a marker leaves the old marker
			// list stale, so advance restarts on the new timeline.
			if (valid(player, active) && active.timeline != markerTimeline) {
				advance(player, tick);
				return;
			}
		}
		// A marker handler may have stored a different action, for example through transition;
		// that action is left to its own advance.
		if (ACTIONS.get(player) != active)
			return;
		if (!valid(player, active)) {
			cancel(player, tick);
			return;
		}

		if (Double.isFinite(decision)) {
			active.behavior.onDecision(player, decision, () -> valid(player, active));
			// Re-advance only if the decision left this action in place.
			if (ACTIONS.get(player) == active)
				advance(player, tick);
			return;
		}

		if (followup != null && tick >= followup.window.execute()) {
			// Cleared before running, so a failed followup is not retried; it is run at its
			// execute tick, not the current one.
			active.followup = null;
			if (follow(player, active, followup, followup.window.execute())) {
				advance(player, tick);
				return;
			}
		}
		if (!active.timeline.finished(tick))
			return;

		// Reached only when the timeline has finished and no decision or followup is pending.
		active.behavior.onEnd(player);
		// A held guard after a reverse-scale counter returns to the guard stance
		if (active.parryHeld && ReverseScaleDefinition.isCounter(active.binding.definition().id())
				&& eligible(player, LongShengJiuZiWeaponActions.GUARD)) {
			// The guard starts where the counter's first stage ends, not at the current tick.
			double ready = active.timeline.stageTick(active.timeline.entryStage(),
					active.binding.definition().stages().getFirst().duration());
			WeaponActionSet.Binding guard = LongShengJiuZiWeaponActions.GUARD;
			Active next = new Active(player, active.set, guard,
					ActionInput.Button.USE, ActionTimeline.startAt(guard.definition(), 0, ready,
							guard.playbackSpeed(player)));
			next.parryHeld = true;
			ACTIONS.put(player, next);
			sync(player, next, false);
			advance(player, tick);
			return;
		}
		// A press buffered late in the action restarts the same binding from the tick of that
		// press.
		double repeatTick = active.timeline.bufferedRepeatTick();
		if (Double.isFinite(repeatTick)) {
			ActionTimeline timeline = new ActionTimeline(active.binding.definition());
			if (timeline.press(repeatTick, active.binding.playbackSpeed(player))) {
				Active next = new Active(player, active.set, active.binding, active.button, timeline);
				ACTIONS.put(player, next);
				sync(player, next, false);
				advance(player, tick);
				return;
			}
		}
		// Keep the finished action while a furioso switch can still be requested
		FuriosoRules.Window rWindow = FuriosoRules.window(active.timeline, tick);
		if (furiosoEnabled(player) && chainable(active) && rWindow != null && rWindow.accepts(tick))
			return;
		// Finished for good: the cooldown starts and the action is removed.
		beginCooldown(player, active, tick);
		ACTIONS.remove(player);
	}

	/**
	 * Runs a queued followup: a weapon switch must be accepted by RolandWeaponManager.select
	 * before the current action is canceled. Logic atelier entered in the back half starts at
	 * cycle index 3, other switches at 0, and a same-weapon followup continues the attack cycle.
	 */
	private static boolean follow(ServerPlayer player, Active previous, Followup followup, double tick) {
		if (!furiosoEnabled(player) || !valid(player, previous))
			return false;
		WeaponActionSet set = WeaponActionRegistry.weapon(followup.weapon);
		if (set == null)
			return false;
		CycleProgress progress = CYCLES.get(player);
		int cycleIndex = followup.switchWeapon
				? followup.weapon.equals("logic_atelier") && followup.half == FuriosoRules.Half.BACK ? 3 : 0
				: progress == null ? 0
						: progress.indices.getOrDefault(ActionInput.Button.ATTACK, 0);
		if (followup.switchWeapon && !RolandWeaponManager.select(player, followup.weapon).equals("success"))
			return false;
		// Canceling also clears the cycle map, which is rebuilt after the new attack starts.
		cancel(player, tick);
		if (followup.switchWeapon && !previous.set.weaponId().equals(followup.weapon))
			FuriosoBuff.switched(player, followup.weapon, tick);
		// A special first tries the Allas maximum charge, then the weapon's prepared use special;
		// if either fails, the normal attack followup below runs instead.
		if (followup.special) {
			if (set.weaponId().equals("allas_workshop") && AllasCharge.startMaximum(player)) {
				startAllasCharge(player, tick);
				PacketDistributor.sendToPlayer(player,
						new AllasChargeNetwork.MaximumStart(player.level().dimension().identifier()));
				return true;
			}
			WeaponActionSet.Binding use = set.actions().get(ActionInput.Button.USE);
			if (use != null && eligible(player, use) && !coolingDown(player, use, tick)) {
				FuriosoSpecialAttacks.Start prepared = FuriosoSpecialAttacks.prepare(player, set, tick);
				if (prepared != null && startFollowup(player, set, prepared.binding(), prepared.execution(),
						ActionInput.Button.USE, 0, tick, FuriosoRules.Half.BACK, true))
					return true;
			}
		}
		WeaponActionSet.Binding binding = set.select(ActionInput.Button.ATTACK, cycleIndex);
		// Switched weapons enter at the stage FuriosoRules gives for their half; same-weapon
		// followups start at stage 0.
		int entry = followup.switchWeapon ? FuriosoRules.entryStage(followup.weapon, followup.half) : 0;
		if (binding == null || !startFollowup(player, set, binding, binding.behavior().newExecution(),
				ActionInput.Button.ATTACK, entry, tick, followup.switchWeapon ? followup.half : null, false))
			return false;
		List<WeaponActionSet.Binding> cycle = set.cycles().get(ActionInput.Button.ATTACK);
		if (cycle != null)
			CYCLES.computeIfAbsent(player, CycleProgress::new).indices.put(ActionInput.Button.ATTACK,
					(cycleIndex + 1) % cycle.size());
		return true;
	}

	/**
	 * Shared start for followups and charges: the binding must belong to the set and have a
	 * positive finite speed, and the behavior can still veto the start.
	 */
	private static boolean startFollowup(ServerPlayer player, WeaponActionSet set, WeaponActionSet.Binding binding,
			ActionBehavior behavior, ActionInput.Button button, int stage, double tick, FuriosoRules.Half half,
			boolean special) {
		if (!set.bindings().contains(binding) || !eligible(player, binding)
				|| coolingDown(player, binding, tick))
			return false;
		double speed = binding.playbackSpeed(player);
		if (!Double.isFinite(speed) || speed <= 0)
			return false;
		ActionTimeline timeline = ActionTimeline.startAt(binding.definition(), stage, tick, speed);
		if (!behavior.onStart(player))
			return false;
		Active next = new Active(player, set, binding, button, timeline, behavior);
		next.singleHalf = half;
		next.furiosoSpecial = special;
		ACTIONS.put(player, next);
		sync(player, next, false);
		return true;
	}

	/**
	 * A canceled snapshot sends no stage starts and a pause tick of -1.
	 */
	private static ActionNetwork.State snapshot(ServerPlayer player, Active active, boolean canceled) {
		return new ActionNetwork.State(player.getUUID(), active.level.dimension().identifier().toString(),
				active.set.weaponId(), active.binding.definition().id(), active.instance, active.revision,
				canceled ? List.of() : active.timeline.starts(), active.timeline.speed(),
				active.timeline.entryStage(),
				canceled ? -1 : active.timeline.pauseTick());
	}

	public static ActionNetwork.State snapshot(ServerPlayer player) {
		Active active = ACTIONS.get(player);
		return active == null ? null : snapshot(player, active, false);
	}

	/**
	 * Looks up the marker's time within its stage to get the playback speed at that point; a
	 * marker id missing from the stage throws.
	 */
	static double markerSpeed(ServerPlayer player, ActionTimeline.Event event) {
		Active active = ACTIONS.get(player);
		if (active == null)
			return 1;
		var stage = active.timeline.definition().stages().get(event.stage());
		double seconds = stage.markers().stream()
				.filter(marker -> marker.id().equals(event.marker()))
				.findFirst().orElseThrow().seconds();
		return active.timeline.stageSpeed(event.stage(), seconds);
	}

	private static void sync(ServerPlayer player, Active active, boolean canceled) {
		// Sends to the player and to every client tracking them.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player, active, canceled));
	}

	/**
	 * Into the Fray is canceled on its own, and the stored action is then left as it is.
	 */
	public static void cancel(ServerPlayer player) {
		if (IntoTheFray.active(player)) {
			IntoTheFray.cancel(player);
			return;
		}
		cancel(player, player.level().getGameTime());
	}

	/**
	 * Starts a triggered binding immediately at the given speed; a replaced action gets onEnd but
	 * no cooldown, and the new action is recorded under the attack button.
	 */
	public static boolean startTriggered(ServerPlayer player, WeaponActionSet.Binding binding,
			double tick, double speed) {
		WeaponActionSet set = WeaponActionRegistry.find(player.getMainHandItem());
		if (set == null || !set.triggered().contains(binding) || !eligible(player, binding)
				|| !Double.isFinite(speed) || speed <= 0)
			return false;
		Active previous = ACTIONS.remove(player);
		if (previous != null)
			previous.behavior.onEnd(player);
		ActionTimeline timeline = ActionTimeline.startAt(binding.definition(), 0, tick, speed);
		Active next = new Active(player, set, binding, ActionInput.Button.ATTACK, timeline);
		ACTIONS.put(player, next);
		sync(player, next, false);
		return true;
	}

	/**
	 * Stops every linked subsystem, clears cycle progress, starts the cooldown of any stored
	 * action and tells clients it was canceled.
	 */
	private static void cancel(ServerPlayer player, double tick) {
		PlayerAirSupport.cancelAction(player);
		OldBoysSlam.cancel(player);
		AllasCharge.stop(player);
		DurandalParry.stop(player);
		CYCLES.remove(player);
		Active active = ACTIONS.remove(player);
		if (active != null) {
			active.behavior.onEnd(player);
			beginCooldown(player, active, tick);
			active.revision++;
			sync(player, active, true);
		}
	}

	private static boolean coolingDown(ServerPlayer player, WeaponActionSet.Binding binding, double tick) {
		// The furioso buff ignores all recorded cooldowns without removing them.
		if (FuriosoBuff.active(player))
			return false;
		Map<String, Cooldown> cooldowns = COOLDOWNS.get(player.getUUID());
		Cooldown cooldown = cooldowns == null ? null : cooldowns.get(binding.definition().id());
		return cooldown != null && tick < cooldown.endTick();
	}

	/**
	 * A cooldown starts from the tick, clamped between the first tick and the end of the last
	 * reached stage including its continue and return time. With first tick 100, stage end 140 and
	 * tick 160 it starts at 140, and 2 seconds of cooldown at 20 ticks each gives end tick 180.
	 */
	private static void beginCooldown(ServerPlayer player, Active active, double tick) {
		if (active.binding.cooldownSeconds() == 0 || active.freeUse)
			return;
		ActionTimeline timeline = active.timeline;
		// Index of the last stage the timeline actually started.
		int index = timeline.entryStage() + timeline.starts().size() - 1;
		var stage = timeline.definition().stages().get(index);
		double end = timeline.stageTick(index,
				stage.duration() + stage.continueSeconds() + stage.returnSeconds());
		// The cooldown starts no later than the end of the last reached stage
		double from = Math.clamp(tick, timeline.firstTick(), end);
		Cooldown cooldown = new Cooldown(player.getCooldowns().getCooldownGroup(active.stack),
				from + active.binding.cooldownSeconds() * 20);
		COOLDOWNS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
				.put(active.binding.definition().id(), cooldown);
		syncCooldown(player, cooldown, tick);
	}

	/**
	 * Also removes the matching vanilla item cooldowns so the display matches.
	 */
	public static void clearWeaponCooldowns(ServerPlayer player) {
		Map<String, Cooldown> removed = COOLDOWNS.remove(player.getUUID());
		if (removed != null)
			removed.values().forEach(c -> player.getCooldowns().removeCooldown(c.itemGroup()));
	}

	private static void syncCooldown(ServerPlayer player, Cooldown cooldown, double tick) {
		// Rounded up so a fractional remainder still shows: end 180.5 at tick 170 gives 11 ticks.
		int remaining = (int) Math.ceil(Math.max(0, cooldown.endTick() - tick));
		if (remaining > 0)
			player.getCooldowns().addCooldown(cooldown.itemGroup(), remaining);
	}

	private static void syncCooldowns(ServerPlayer player) {
		Map<String, Cooldown> cooldowns = COOLDOWNS.get(player.getUUID());
		if (cooldowns != null)
			cooldowns.values().forEach(cooldown -> syncCooldown(player, cooldown, player.level().getGameTime()));
	}

	private static void expireCooldowns(ServerTickEvent.Post event) {
		// Expiry is judged by overworld game time and checked once every 20 ticks.
		long tick = event.getServer().overworld().getGameTime();
		if (tick % 20 != 0)
			return;
		COOLDOWNS.values().forEach(cooldowns -> cooldowns.values().removeIf(cooldown -> tick >= cooldown.endTick()));
		COOLDOWNS.values().removeIf(Map::isEmpty);
	}

	private static void refreshCycle(ServerPlayer player) {
		CycleProgress progress = CYCLES.get(player);
		if (progress != null && !progress.valid(player))
			CYCLES.remove(player);
	}

	/**
	 * A client that starts tracking a player gets that player's current action at once, if one
	 * exists.
	 */
	private static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer
				&& event.getTarget() instanceof ServerPlayer target) {
			AllasCharge.syncTracking(viewer, target);
			ActionNetwork.State state = snapshot(target);
			if (state != null)
				PacketDistributor.sendToPlayer(viewer, state);
		}
	}

	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
			WheelsGuard.stop(player);
		}
	}

	private static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			syncCooldowns(player);
	}

	private static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			syncCooldowns(player);
	}

	private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
			WheelsGuard.stop(player);
		}
	}

	private static void death(LivingDeathEvent event) {
		if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
			WheelsGuard.stop(player);
		}
	}

	/**
	 * Clears all shared state so a new server in the same process starts with no actions, cycles
	 * or cooldowns and instance numbers from 1.
	 */
	private static void stop(ServerStoppedEvent event) {
		ACTIONS.clear();
		CYCLES.clear();
		COOLDOWNS.clear();
		DurandalParry.clear();
		AllasCharge.clear();
		OldBoysSlam.clear();
		nextInstance = 0;
	}

	private ActionController() {
	}
}
