/*
 * Registers the Allas Workshop's actions: an attack button bound to a thrust that hits targets
 * within THRUST, and a charge binding whose activity follows AllasCharge.isMoving. The attack is
 * refused while riding, gliding, swimming, sleeping, using an item or charging.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AllasAttackDefinition;
import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;

public final class AllasWeaponActions {
	/**
	 * The charge handler does nothing; the binding only reports whether the charge is moving.
	 */
	public static final WeaponActionSet.Binding CHARGE = new WeaponActionSet.Binding(
		AllasChargeDefinition.ACTION, AllasCharge::isMoving, (player, event, active) -> {
		}, false);
	public static final ThrustRange THRUST = new ThrustRange(
		AllasAttackDefinition.INSTANCE.range(),
		AllasAttackDefinition.INSTANCE.radius());

	public static void register() {
		WeaponActionRegistry.register(new WeaponActionSet("allas_workshop", ModItems.ALLAS_WORKSHOP, Map.of(
			ActionInput.Button.ATTACK, new WeaponActionSet.Binding(AllasAttackDefinition.ACTION, player ->
				!player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
					&& !player.isUsingItem() && !AllasCharge.isMoving(player) && !player.isSleeping(),
				(player, event, active) -> {
					// Only the thrust marker is expected; any other marker throws.
					if (!event.marker().equals("thrust")) throw new IllegalArgumentException("Unknown Allas marker");
					WeaponSounds.heavySwing(player);
					MeleeResolver.resolveTargets(player, MeleeResolver.thrustTargets(player, THRUST), active,
						RolandWeaponDamage.base("allas_workshop", 0));
				})
		), Map.of(), List.of(CHARGE)));
	}

	private AllasWeaponActions() {}
}
