/*
 * Defines the Mimicry defense bindings and a parry behavior that becomes a guard or a recovery
 * depending on how long the button is held. onPress and onRelease track the held flag. If the
 * parry timeline reaches its guard marker while the button is still held, the action moves to the
 * guard binding. Releasing during the parry either cancels it or revises its recovery. isGuarding
 * reports whether the guard action is current and still acting.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.network.ActionNetwork;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class MimicryDefense implements ActionBehavior {
	public static final WeaponActionSet.Binding GUARD = new WeaponActionSet.Binding(
			MimicryDefenseDefinition.GUARD,
			DurandalWeaponActions::allowed,
			new ActionBehavior() {
				@Override
				public void onMarker(
						ServerPlayer player,
						ActionTimeline.Event marker,
						BooleanSupplier valid
				) {}

				@Override
				public void onRelease(ServerPlayer player, double tick, BooleanSupplier valid) {
					ActionController.cancel(player);
				}
			},
			false
	);
	public static final WeaponActionSet.Binding PARRY = new WeaponActionSet.Binding(
			MimicryDefenseDefinition.PARRY,
			DurandalWeaponActions::allowed,
			new MimicryDefense(),
			false
	);
	public static final WeaponActionSet.Binding RECOVERY = DurandalWeaponActions.passive(MimicryDefenseDefinition.RECOVERY);

	public static final WeaponActionSet.Binding COUNTER = DurandalWeaponActions.cut(MimicryDefenseDefinition.COUNTER);
	public static final WeaponActionSet.Binding DEFLECT = DurandalWeaponActions.passive(MimicryDefenseDefinition.DEFLECT);
	public static final WeaponActionSet.Binding BACKSTEP = DurandalWeaponActions.passive(MimicryDefenseDefinition.BACKSTEP);

	private final ActionDefinition parry;
	private final Supplier<WeaponActionSet.Binding> guard;
	private final Supplier<WeaponActionSet.Binding> recovery;
	/**
	 * Set on press and cleared on release; each execution starts with it false because
	 * newExecution builds a new instance.
	 */
	private boolean held;

	private MimicryDefense() {
		// Guard and recovery are read through suppliers because PARRY is built during static
		// initialisation, before RECOVERY is assigned; reading RECOVERY directly at that point
		// would capture null.
		this(MimicryDefenseDefinition.PARRY, () -> GUARD, () -> RECOVERY);
	}

	static MimicryDefense heldDefense(
			ActionDefinition parry,
			Supplier<WeaponActionSet.Binding> guard,
			Supplier<WeaponActionSet.Binding> recovery
	) {
		return new MimicryDefense(parry, guard, recovery);
	}

	private MimicryDefense(
			ActionDefinition parry,
			Supplier<WeaponActionSet.Binding> guard,
			Supplier<WeaponActionSet.Binding> recovery
	) {
		this.parry = parry;
		this.guard = guard;
		this.recovery = recovery;
	}

	@Override
	public ActionBehavior newExecution() {
		return new MimicryDefense(parry, guard, recovery);
	}

	@Override
	public void onPress(ServerPlayer player) {
		held = true;
	}

	@Override
	public void onRelease(ServerPlayer player, double tick, BooleanSupplier free) {
		held = false;
		ActionNetwork.State state = ActionController.snapshot(player);
		// A release that comes after the action has left this parry, for example once it has
		// become the guard, does nothing here.
		if (state == null || !state.action().equals(parry.id())) {
			return;
		}
		// activeSeconds is turned into ticks at 20 per second and added to the first start tick:
		// with a start of 100 and 0.25 seconds the limit is 105, so a release at 106 cancels,
		// while a release at 103 calls reviseRecovery with the recovery binding.
		if (tick >= state.starts().getFirst()
				+ DurandalParryDefinition.INSTANCE.activeSeconds() * 20.0D) {
			ActionController.cancel(player);
		} else {
			ActionController.reviseRecovery(player, parry.id(), recovery.get(), tick);
		}
	}

	@Override
	public void onMarker(ServerPlayer player, ActionTimeline.Event marker, BooleanSupplier free) {
		// Any marker other than guard on this timeline is rejected with an exception.
		if (!marker.marker().equals("guard")) {
			throw new IllegalArgumentException("Unknown Mimicry defense marker");
		}
		if (held && free.getAsBoolean()) {
			ActionController.transition(player, parry.id(), guard.get(), marker.tick());
		}
	}

	public static boolean isGuarding(ServerPlayer player) {
		ActionNetwork.State state = ActionController.snapshot(player);
		return state != null
				&& state.action().equals(MimicryDefenseDefinition.GUARD.id())
				&& ActionController.isActing(player);
	}
}
