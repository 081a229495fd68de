/*
 * Picks melee targets in a ring, wedge, swing, shock or thrust volume and filters them through
 * eligible and line of sight. resolveTargets then strikes each target with the vanilla
 * player.attack. While each attack runs, a thread-local Hit records the attacker, target,
 * strength, source, multiplier and pre-hit health. The static event handlers read that Hit to
 * scale the damage, apply life steal and light-hit suspension, run the landed callback, turn off
 * sweeping and cancel knockback. The Hit and a temporary attack-damage modifier are installed just
 * before each attack and restored in finally, so nested resolutions unwind in order.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.NihilStatueEntity;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.debug.FilmAudit;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

public final class MeleeResolver {
	/**
	 * Snapshot of one attack in progress. healthBefore and absorptionBefore are read before
	 * player.attack and are 0 for non-living targets; the handlers compare against them to measure
	 * what the hit actually removed.
	 */
	private record Hit(
			ServerPlayer player,
			Entity target,
			float strength,
			DamageSource source,
			Consumer<LivingEntity> landed,
			float damageMultiplier,
			float healthBefore,
			float absorptionBefore,
			boolean mimicryLifeSteal,
			boolean rolandWeapon
	) {}

	/**
	 * Set only while one player.attack call runs inside resolveTargets or withReplacement and null
	 * otherwise, so every handler ignores damage that does not come from a resolved hit.
	 */
	private static final ThreadLocal<Hit> RESOLVING = new ThreadLocal<>();

	/**
	 * When the current hit targets shell, the callback runs with the hit retargeted to replacement
	 * and given a fresh health snapshot, so the damage handlers match the entity that actually
	 * takes the damage. The original Hit is put back even if damage throws; in any other case
	 * damage runs unchanged.
	 */
	public static boolean withReplacement(LivingEntity shell, LivingEntity replacement, BooleanSupplier damage) {
		Hit hit = RESOLVING.get();
		if (hit != null && hit.target == shell) {
			RESOLVING.set(new Hit(
					hit.player,
					replacement,
					hit.strength,
					hit.source,
					hit.landed,
					hit.damageMultiplier,
					replacement.getHealth(),
					replacement.getAbsorptionAmount(),
					hit.mimicryLifeSteal,
					hit.rolandWeapon
			));
			try {
				return damage.getAsBoolean();
			} finally {
				RESOLVING.set(hit);
			}
		}
		return damage.getAsBoolean();
	}

	public static void incomingDamage(LivingIncomingDamageEvent event) {
		Hit hit = RESOLVING.get();
		// Only damage dealt directly by the attacking player to the current target is scaled; for
		// example, a multiplier of 1.5 turns 8 into 12. Other sources that strike during the
		// attack are left alone.
		if (hit != null && event.getEntity() == hit.target
				&& event.getSource().getEntity() == hit.player
				&& event.getSource().getDirectEntity() == hit.player) {
			event.setAmount(event.getAmount() * hit.damageMultiplier);
		}
	}

	public static DamageSource resolvingSource(Player player) {
		Hit hit = RESOLVING.get();
		return hit != null && hit.player == player ? hit.source : null;
	}

	static void damage(LivingDamageEvent.Post event) {
		Hit hit = RESOLVING.get();
		// Runs only when the hit removed health or absorption, so a fully blocked hit gives no
		// life steal, no suspension and no landed callback.
		if (hit != null && hit.target == event.getEntity()
				&& event.getSource().getEntity() == hit.player
				&& event.getSource().getDirectEntity() == hit.player
				&& (event.getHealthDamage() > 0.0F
				|| event.getReduction(DamageContainer.Reduction.ABSORPTION) > 0.0F)) {
			if (hit.mimicryLifeSteal && hit.player.isAlive()) {
				// Each part is capped by what the target had before the hit: with 10 health, 4
				// absorption and a resolved health damage of 14, lost is 10 + 4 = 14 and the
				// player heals 0.7.
				float lost = Math.max(0.0F, Math.min(
						hit.healthBefore,
						BossChallengeManager.resolvedHealthDamage(event)
				)) + Math.max(0.0F, Math.min(
						hit.absorptionBefore,
						event.getReduction(DamageContainer.Reduction.ABSORPTION)
				));
				if (lost > 0.0F) {
					hit.player.heal(lost * 0.05F);
				}
			}
			if (ActionController.lightMelee(hit.player)
					&& !event.getSource().is(MookWeaponActions.CLOSING_DAMAGE)) {
				EnemyAirSuspension.applyLightHit(event.getEntity());
			}
			if (hit.landed != null) {
				hit.landed.accept(event.getEntity());
			}
		}
	}

	static void lightKnockback(LivingKnockBackEvent event) {
		Hit hit = RESOLVING.get();
		// Applies the light-hit suspension here too, whenever health or absorption has dropped
		// below the snapshot, with the same closing-damage exclusion used in damage.
		if (hit != null && hit.target == event.getEntity()
				&& ActionController.lightMelee(hit.player)
				&& (hit.source == null || !hit.source.is(MookWeaponActions.CLOSING_DAMAGE))
				&& (event.getEntity().getHealth() < hit.healthBefore
				|| event.getEntity().getAbsorptionAmount() < hit.absorptionBefore)) {
			EnemyAirSuspension.applyLightHit(event.getEntity());
		}
		// A suspended target keeps its vertical motion instead of taking horizontal knockback.
		if (hit != null && hit.target == event.getEntity()
				&& ActionController.lightMelee(hit.player)
				&& EnemyAirSuspension.controlled(event.getEntity())) {
			event.setCanceled(true);
			Vec3 motion = event.getEntity().getDeltaMovement();
			event.getEntity().setDeltaMovement(0.0D, motion.y, 0.0D);
		}
	}

	public static boolean resolving(Player player, Entity target) {
		Hit hit = RESOLVING.get();
		return hit != null && hit.player == player && hit.target == target;
	}

	public static boolean resolvingRolandWeapon(Player player, Entity target) {
		Hit hit = RESOLVING.get();
		return hit != null && hit.player == player && hit.target == target && hit.rolandWeapon;
	}

	public static Float resolvingStrength(Player player) {
		Hit hit = RESOLVING.get();
		return hit != null && hit.player == player ? hit.strength : null;
	}

	static void sweep(SweepAttackEvent event) {
		Hit hit = RESOLVING.get();
		// Vanilla sweeping is switched off during a resolved hit, so each attack strikes only the
		// one target it was made for.
		if (hit != null && hit.player == event.getEntity()) {
			event.setSweeping(false);
		}
	}

	public static void resolve(
			ServerPlayer player,
			MeleeRange range,
			BooleanSupplier stillValid,
			float baseDamage
	) {
		resolve(player, range, stillValid, baseDamage, null);
	}

	static void resolve(
			ServerPlayer player,
			MeleeRange range,
			BooleanSupplier stillValid,
			float baseDamage,
			Consumer<LivingEntity> landed
	) {
		// A full circle is tested with MeleeRange.contains around the feet position pushed forward
		// by forwardOffset; a wedge uses the SweepVolume aimed from the eyes. Strength is read
		// once, before any target is attacked.
		Vec3 forward = MeleeRange.forward(player.getYRot());
		Vec3 center = range.center(player.position(), forward);
		SweepVolume volume = range.aimed(player);
		List<Entity> targets = targets(player, range.fullCircle()
						? range.bounds(center)
						: volume.bounds(),
				target -> (range.fullCircle()
						? range.contains(target.getBoundingBox(), center, forward)
						: volume.contains(target.getBoundingBox()))
						&& player.hasLineOfSight(target));
		resolveTargets(
				player,
				targets,
				stillValid,
				player.getAttackStrengthScale(0.5F),
				null,
				landed,
				baseDamage
		);
	}

	static List<Entity> swingTargets(
			ServerPlayer player,
			SweepVolume swing,
			Vec3 ground,
			MeleeRange shock
	) {
		// With a ground point, the query box is the union of the swing box and the shock box, so a
		// single query finds candidates for both shapes.
		AABB bounds = ground == null
				? swing.bounds()
				: swing.bounds().minmax(shock.bounds(ground));
		return targets(
				player,
				bounds,
				target -> swingContains(player, target, swing, ground, shock)
		);
	}

	public static boolean swingContains(
			LivingEntity actor,
			Entity target,
			SweepVolume swing,
			Vec3 ground,
			MeleeRange shock
	) {
		// A target counts when the swing volume contains its box, or, given a ground point, when
		// the shock ring around that point along the swing's facing does; line of sight is
		// required either way.
		return (swing.contains(target.getBoundingBox()) || ground != null
				&& shock.contains(target.getBoundingBox(), ground, swing.forward()))
				&& actor.hasLineOfSight(target);
	}

	static List<Entity> swingTargets(ServerPlayer player, SweepVolume swing) {
		return swingTargets(player, swing, null, null);
	}

	/// Volume is measured from the player's eyes along an unobstructed centre line. A wall within
	/// `length` therefore truncates the whole thrust rather than leaving a side corridor intact.
	static List<Entity> thrustTargets(ServerPlayer player, ThrustRange range) {
		return thrustTargets(
				player,
				range,
				player.getEyePosition(),
				player.getLookAngle().normalize()
		);
	}

	static List<Entity> thrustTargets(
			ServerPlayer player,
			ThrustRange range,
			Vec3 origin,
			Vec3 direction
	) {
		return thrustTargets(
				player,
				range,
				origin,
				direction,
				clippedThrustLength(player, range, origin, direction)
		);
	}

	static double clippedThrustLength(
			ServerPlayer player,
			ThrustRange range,
			Vec3 origin,
			Vec3 direction
	) {
		// The ray stops at collision shapes and ignores fluids. The hit distance is shortened by
		// 1.0E-6 so the volume ends just before the wall, and it never goes below 0.
		Vec3 end = origin.add(direction.scale(range.length()));
		BlockHitResult wall = player.level().clip(new ClipContext(
				origin,
				end,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				player
		));
		return wall.getType() == HitResult.Type.MISS
				? range.length()
				: Math.max(0.0D, origin.distanceTo(wall.getLocation()) - 1.0E-6D);
	}

	static List<Entity> thrustTargets(
			ServerPlayer player,
			ThrustRange range,
			Vec3 origin,
			Vec3 direction,
			double length
	) {
		// A thrust clipped to 1.0E-6 or less, such as one started against a wall, hits nothing.
		if (length <= 1.0E-6D) {
			return List.of();
		}
		ThrustRange.Volume volume = range.at(origin, direction, length);
		return targets(
				player,
				volume.bounds(),
				target -> volume.contains(target.getBoundingBox()) && player.hasLineOfSight(target)
		);
	}

	static List<Entity> targets(
			ServerPlayer player,
			AABB bounds,
			Predicate<Entity> intersects
	) {
		return player.level().getEntitiesOfClass(Entity.class, bounds, target ->
				(target instanceof LivingEntity || target instanceof NihilStatueEntity)
						&& eligible(player, target) && intersects.test(target));
	}

	static boolean eligible(Player player, Entity target) {
		// Excludes the attacker itself, dead, unattackable and spectator entities, allies, marker
		// armour stands and players the attacker may not harm.
		return target != player
				&& target.isAlive()
				&& target.isAttackable()
				&& !target.isSpectator()
				&& !player.isAlliedTo(target)
				&& (!(target instanceof ArmorStand stand) || !stand.isMarker())
				&& (!(target instanceof Player otherPlayer) || player.canHarmPlayer(otherPlayer));
	}

	static void resolveTargets(
			ServerPlayer player,
			List<? extends Entity> targets,
			BooleanSupplier stillValid,
			float baseDamage
	) {
		float strength = player.getAttackStrengthScale(0.5F);
		resolveTargets(player, targets, stillValid, strength, null, null, baseDamage);
	}

	static void resolveTargets(
			ServerPlayer player,
			List<? extends Entity> targets,
			BooleanSupplier stillValid,
			float strength,
			DamageSource source,
			Consumer<LivingEntity> landed,
			float baseDamage
	) {
		resolveTargets(
				player,
				targets,
				stillValid,
				strength,
				source,
				landed,
				baseDamage,
				1.0F
		);
	}

	static void resolveTargets(
			ServerPlayer player,
			List<? extends Entity> targets,
			BooleanSupplier stillValid,
			float strength,
			DamageSource source,
			Consumer<LivingEntity> landed,
			float baseDamage,
			float damageMultiplier
	) {
		if (!Float.isFinite(baseDamage) || baseDamage <= 0.0F
				|| !Float.isFinite(damageMultiplier) || damageMultiplier <= 0.0F) {
			return;
		}
		if (source == null) {
			// Player attack source that additionally bypasses the attack cooldown.
			source = new DamageSource(player.damageSources().playerAttack(player).typeHolder(), player) {
				@Override
				public boolean is(TagKey<DamageType> tag) {
					return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
				}
			};
		}
		for (Entity target : targets) {
			// stillValid is checked before every target, so once it turns false during the loop
			// the remaining targets are skipped.
			if (!stillValid.getAsBoolean()) {
				return;
			}
			// Eligibility is checked again because an earlier hit in this loop can kill or change
			// a target that was found by the query.
			if (!eligible(player, target)) {
				continue;
			}
			Hit previous = RESOLVING.get();
			AttributeInstance damage = player.getAttribute(Attributes.ATTACK_DAMAGE);
			// Any modifier already using CONTACT_DAMAGE is saved and put back in finally, so a
			// nested resolution does not lose the outer one's value.
			AttributeModifier previousModifier = damage.getModifier(CONTACT_DAMAGE);
			RESOLVING.set(new Hit(
					player,
					target,
					strength,
					source,
					landed,
					damageMultiplier,
					target instanceof LivingEntity living ? living.getHealth() : 0.0F,
					target instanceof LivingEntity absorbing ? absorbing.getAbsorptionAmount() : 0.0F,
					MimicryWeaponActions.lifeStealActive(player),
					!RolandWeaponManager.weaponId(player.getMainHandItem()).isEmpty()
			));
			try {
				damage.removeModifier(CONTACT_DAMAGE);
				// Adds baseDamage - 1 to the attack-damage attribute for this one attack, so
				// baseDamage 6 adds 5; the minus one offsets the player's base attack damage of 1.
				damage.addTransientModifier(new AttributeModifier(
						CONTACT_DAMAGE,
						baseDamage - 1.0F,
						AttributeModifier.Operation.ADD_VALUE
				));
				int invulnerableBefore = target.invulnerableTime;
				player.attack(target);
				FilmAudit.meleeContact(
						player,
						target,
						strength,
						RESOLVING.get().healthBefore,
						invulnerableBefore
				);
			} finally {
				damage.removeModifier(CONTACT_DAMAGE);
				if (previousModifier != null) {
					damage.addTransientModifier(previousModifier);
				}
				// Restoring the outer Hit, rather than clearing it, lets a resolution started
				// inside another attack hand control back to that attack.
				if (previous == null) {
					RESOLVING.remove();
				} else {
					RESOLVING.set(previous);
				}
			}
		}
	}

	private static final Identifier CONTACT_DAMAGE = Identifier.parse("carmen:contact_damage");

	private MeleeResolver() {}
}
