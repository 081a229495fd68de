/*
 * Replaces the horizontal part of knockback that players take from tagged entity types, or from
 * tagged damage types when there is no causing entity. The work is split across three calls that
 * must nest: damageKnockback wraps the damage operation and records a request. invocation wraps a
 * nested call and lets only the first one inside a request claim it, marking the target active.
 * velocity rescales only while that target is active. Two thread-local slots hold this state, and
 * each wrapper restores the previous value in finally, so nested damage on the same thread does
 * not leak.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.HorizontalKnockback;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HostileKnockback {
	public static final TagKey<EntityType<?>> SOURCES = TagKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("carmen", "horizontal_knockback_sources"));
	public static final TagKey<DamageType> HAZARDS = TagKey.create(Registries.DAMAGE_TYPE,
			Identifier.fromNamespaceAndPath("carmen", "horizontal_knockback_hazards"));
	private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<LivingEntity> ACTIVE = new ThreadLocal<>();

	private static final class Request {
		final LivingEntity target;
		/**
		 * Set by the first invocation whether or not it matches the target, so later invocations
		 * in the same damage operation never claim.
		 */
		boolean entered;

		Request(LivingEntity target) {
			this.target = target;
		}
	}

	public static boolean applies(LivingEntity target, DamageSource source) {
		if (!(target instanceof Player)) return false;
		var owner = source.getEntity();
		// With an owning entity only its type tag is checked; otherwise only the damage type tag
		// is.
		return owner != null ? owner.getType().builtInRegistryHolder().is(SOURCES) : source.is(HAZARDS);
	}

	/**
	 * Wraps the entire damage operation; the request is armed whether or not
	 * the entity survives the damage.
	 */
	public static void damageKnockback(LivingEntity target, DamageSource source, Runnable original) {
		var previous = REQUEST.get();
		// A request is recorded even when the target is null, so invocations inside a non-matching
		// damage operation cannot consume an outer request.
		REQUEST.set(new Request(applies(target, source) ? target : null));
		try {
			original.run();
		} finally {
			if (previous == null) REQUEST.remove();
			else REQUEST.set(previous);
		}
	}

	/** Consumes the first nested invocation only for the selected target. */
	public static void invocation(LivingEntity target, Runnable original) {
		var request = REQUEST.get();
		var previous = ACTIVE.get();
		boolean claim = request != null && !request.entered;
		if (claim) request.entered = true;
		if (claim && request.target == target) ACTIVE.set(target);
		else ACTIVE.remove();
		try {
			original.run();
		} finally {
			if (previous == null) ACTIVE.remove();
			else ACTIVE.set(previous);
		}
	}

	/** Vanilla input is momentum / 2 plus attacker direction. */
	public static Vec3 velocity(LivingEntity target, Vec3 proposed) {
		if (ACTIVE.get() != target) return proposed;
		var old = target.getDeltaMovement();
		// Subtracting half the old motion isolates the added impulse. For example, old x 0.4 and
		// proposed x 0.6 give an impulse of 0.4; scaling by equivalent(strength) / strength keeps
		// its direction but replaces its length.
		double ix = proposed.x - old.x / 2d;
		double iz = proposed.z - old.z / 2d;
		double strength = Math.hypot(ix, iz);
		// A zero, NaN or infinite impulse leaves the proposal unchanged.
		if (strength <= 0d || !Double.isFinite(strength)) return proposed;
		double scale = HorizontalKnockback.equivalent(strength) / strength;
		// The result's vertical component is the old y, so any vertical change in the proposal is
		// dropped.
		return new Vec3(old.x / 2d + ix * scale, old.y, old.z / 2d + iz * scale);
	}

	private HostileKnockback() {
	}
}
