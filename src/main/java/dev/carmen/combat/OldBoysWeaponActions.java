/*
 * Registers the Old Boys workshop item's actions. The attack binding runs one action whose
 * animation markers trigger, in turn, a ground swing sound, a slam that hits targets and makes a
 * ground impact, and a rising hit that launches the targets it lands. The use button starts the
 * slam charge, and four air slam actions are listed alongside. The hit ranges are built once, when
 * the class loads, from OldBoysAttackDefinition.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.registry.ModItems;
import dev.carmen.vfx.GroundImpacts;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class OldBoysWeaponActions {
	private static final OldBoysAttackDefinition D = OldBoysAttackDefinition.INSTANCE;
	/**
	 * Melee range that slam targets are filtered by, and whose radius also sizes the impact
	 * effect.
	 */
	public static final MeleeRange SLAM = new MeleeRange(
		D.slamRadius(),
		D.heightBelow(),
		D.heightAbove(),
		D.slamForwardOffset(),
		true
	);
	public static final SwingRange SLAM_SWING = SwingRange.vertical(D.slamForwardOffset(), 3.0);
	/**
	 * The sweep's second size is twice riseRadius, i.e. the rise's full width.
	 */
	public static final SwingRange RISE = SwingRange.vertical(D.riseRange(), D.riseRadius() * 2.0);
	public static final Identifier SLAM_IMPACT = Identifier.parse("carmen:old_boys_slam");

	public static void register() {
		// The binding's predicate refuses the attack while riding, elytra flying, swimming, using
		// an item or sleeping.
		WeaponActionRegistry.register(new WeaponActionSet(
			"old_boys_workshop",
			ModItems.OLD_BOYS_WORKSHOP,
			Map.of(
				ActionInput.Button.ATTACK,
				new WeaponActionSet.Binding(
					OldBoysAttackDefinition.ACTION,
					player -> !player.isPassenger()
						&& !player.isFallFlying()
						&& !player.isSwimming()
						&& !player.isUsingItem()
						&& !player.isSleeping(),
					(player, event, valid) -> {
						// Any marker other than the three handled ones throws, so a renamed marker
						// fails immediately.
						switch (event.marker()) {
							case "slam_swing" -> WeaponSounds.groundSwing(player, event);
							case "slam" -> {
				final SweepVolume swing = SLAM_SWING.aimed(player);
				// Ground contact may be null, and hits still resolve in that case, but no impact
				// plays.
				final Vec3 ground = SwingGroundContact.find(player, swing);
				MeleeResolver.resolveTargets(
					player,
					MeleeResolver.swingTargets(player, swing, ground, SLAM),
					valid,
					RolandWeaponDamage.base("old_boys_workshop", 0)
				);
				// valid is read after the hits resolve, so the impact only plays if the action is
				// still valid then.
				if (ground != null && valid.getAsBoolean()) {
					slamImpact(player, ground);
				}
							}
							case "rise" -> {
				WeaponSounds.heavySwing(player);
				// Collects the landed targets in order without duplicates, so each one is launched
				// once after all damage is applied, and targets killed by the hit are skipped.
				final LinkedHashSet<LivingEntity> landed = new LinkedHashSet<>();
				MeleeResolver.resolveTargets(
					player,
					MeleeResolver.swingTargets(player, RISE.aimed(player)),
					valid,
					player.getAttackStrengthScale(0.5F),
					null,
					landed::add,
					RolandWeaponDamage.base("old_boys_workshop", 1)
				);
				for (final LivingEntity target : landed) {
					if (target.isAlive()) {
						OldBoysLaunch.apply(
							player,
							target,
							D.launchHeight(),
							D.launchDistance()
						);
					}
				}
							}
							default -> throw new IllegalArgumentException(
								"Unknown Old Boys marker: " + event.marker()
							);
						}
					}
				),
				ActionInput.Button.USE,
					OldBoysSlam.CHARGE
			),
			Map.of(),
			List.of(OldBoysSlam.AIR_CHARGE, OldBoysSlam.AIR_HOLD, OldBoysSlam.RELEASE, OldBoysSlam.LAND)
		));
	}

	/**
	 * A null ground does nothing, and otherwise a ground impact sound plays and a contact effect
	 * is sent, oriented by the actor's yaw and sized by the slam radius.
	 */
	public static void slamImpact(final LivingEntity actor, final Vec3 ground) {
		if (ground == null) {
			return;
		}
		WeaponSounds.groundImpact(actor, ground);
		GroundImpacts.emitContact(
			(ServerLevel)actor.level(),
			SLAM_IMPACT,
			ground,
			actor.getYRot(),
			SLAM.radius()
		);
	}

	private OldBoysWeaponActions() {
	}
}
