/*
 * Declares the Zelkova slash as a flow action of the crystal attack definition and exposes the
 * double-chop action. register() binds the slash to the Zelkova workshop item through the crystal
 * weapon action table.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.CrystalAttackDefinition;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.registry.ModItems;

public final class ZelkovaWeaponActions {
	public static final ActionDefinition ACTION =
			CrystalAttackDefinition.INSTANCE.flowAction("carmen:zelkova_slash");
	public static final ActionDefinition DOUBLE_CHOP = ZelkovaAttackDefinition.ACTION;

	public static void register() {
		CrystalWeaponActions.register("zelkova_workshop", ModItems.ZELKOVA_WORKSHOP, ACTION);
	}

	private ZelkovaWeaponActions() {
	}
}
