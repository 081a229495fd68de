/*
 * Binds the Zelkova double-chop action to a guard that rejects riding, gliding, swimming, item use
 * and sleeping. Its handler acts only on the "chop" marker: it plays a slash sound, damages
 * entities in an aimed vertical swing, then bleeds, stuns and slams down each hit target that
 * survives.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ZelkovaAttackDefinition;

import java.util.ArrayList;

import net.minecraft.world.entity.LivingEntity;

public final class ZelkovaDoubleChop {
	private static final ZelkovaAttackDefinition DEFINITION = ZelkovaAttackDefinition.INSTANCE;

	public static final WeaponActionSet.Binding BINDING = new WeaponActionSet.Binding(
			ZelkovaAttackDefinition.ACTION,
			player -> !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
					&& !player.isUsingItem() && !player.isSleeping(),
			(player, event, valid) -> {
				if (!event.marker().equals("chop"))
					throw new IllegalArgumentException("Unknown Zelkova chop marker");
				WeaponSounds.slash(player);
				var landed = new ArrayList<LivingEntity>();
				MeleeResolver.resolveTargets(
						player,
						MeleeResolver.swingTargets(player, SwingRange.vertical(CrystalWeaponActions.CUT.radius(), 1.0).aimed(player)),
						valid,
						player.getAttackStrengthScale(0.5f),
						null,
						landed::add,
						DEFINITION.damage());
				// Targets collected through landed::add that died from the swing are skipped, so
				// effects land only on living ones.
				for (var target : landed)
					if (target.isAlive()) {
						ZelkovaStatusEffects.apply(player, target);
						ZelkovaStatusEffects.slamDown(target);
					}
				// The air reset and light step run only while the action is still valid.
				if (valid.getAsBoolean()) {
					PlayerAirSupport.stop(player);
					LightAirStep.apply(player);
				}
			},
			true,
			DEFINITION.cooldownSeconds());

	private ZelkovaDoubleChop() {
	}
}
