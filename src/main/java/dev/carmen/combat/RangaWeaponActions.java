/*
 * Exposes the Ranga Workshop weapon's action definitions and its thrust reach, and registers its
 * main action for the Ranga Workshop item under the "ranga_workshop" key.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.registry.ModItems;

/** Action bindings for the Ranga Workshop weapon. */
public final class RangaWeaponActions {
	public static final ActionDefinition ACTION = RangaAttackDefinition.ACTION;
	public static final ActionDefinition BACKSTAB = RangaAttackDefinition.BACKSTAB;
	/**
	 * Range and radius come from the shared Ranga attack definition; RangaBackstab checks its cut
	 * target against this same reach.
	 */
	public static final ThrustRange THRUST = new ThrustRange(RangaAttackDefinition.INSTANCE.thrustRange(),
			RangaAttackDefinition.INSTANCE.thrustRadius());

	public static void register() {
		CrystalWeaponActions.register("ranga_workshop", ModItems.RANGA_WORKSHOP, ACTION);
	}

	private RangaWeaponActions() {}
}
