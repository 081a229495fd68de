/*
 * Provides three counter strokes gated by the Xiao EGO transformation and an active reverse scale,
 * plus two ways a guarding player answers an attack. respond replaces the player's current action
 * with a randomly chosen stroke and books that execution with the EGO gauge at zero cost. Each
 * stroke's "strike" marker hands off to LongShengJiuZiWeaponActions.strike with its stroke index,
 * and its end closes the gauge booking. detonate instead spends an automatic reverse scale while
 * guarding holds and hurts the attacker according to its burning stacks.
 */
package dev.carmen.combat;

import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.ReverseScale;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.network.ActionNetwork;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Three counterattack casts sharing one reverse-scale gate. */
public final class ReverseScaleCounter {
	/**
	 * One binding for each stroke index from 0 to 2, each pairing the matching
	 * ReverseScaleDefinition action with a Counter. The reverse-scale test applies only to a
	 * ServerPlayer; any other player passes that part of the gate.
	 */
	public static final List<WeaponActionSet.Binding> BINDINGS =
			IntStream.range(0, 3)
					.mapToObj(stroke -> new WeaponActionSet.Binding(
							ReverseScaleDefinition.ACTIONS.get(stroke),
							player -> DurandalWeaponActions.allowed(player)
									&& XiaoEgoTransformation.active(player)
									&& (!(player instanceof ServerPlayer server) || ReverseScale.active(server)),
							new Counter(stroke)))
					.toList();

	public static boolean guarding(ServerPlayer player) {
		ActionNetwork.State state = ActionController.snapshot(player);
		// Advance a lingering parry so the guard that follows it is seen.
		if (state != null && state.action().equals(LongShengJiuZiDefenseDefinition.PARRY.id())) {
			ActionController.advance(player, player.level().getGameTime());
			// The snapshot is taken again because advance can change the current action.
			state = ActionController.snapshot(player);
		}
		return state != null && state.action().equals(LongShengJiuZiDefenseDefinition.GUARD.id())
				&& ActionController.isActing(player) && ReverseScale.automaticReady(player);
	}

	/**
	 * A guard never answers with a counter; any other expected action id can be replaced by one.
	 */
	static boolean respond(ServerPlayer player, String expected) {
		if (expected.equals(LongShengJiuZiDefenseDefinition.GUARD.id())) {
			return false;
		}
		// The gauge is brought to the current game time before the reverse scale is checked.
		XiaoEgoGauge.tick(player, player.level().getGameTime());
		if (!ReverseScale.active(player)) {
			return false;
		}
		// nextInt(3) yields 0, 1 or 2, so every index is valid for BINDINGS.
		int stroke = player.getRandom().nextInt(BINDINGS.size());
		Counter execution = new Counter(stroke);
		// The same Counter instance passed here is booked with the gauge below and later closed in
		// onEnd.
		if (!ActionController.transition(player, expected, BINDINGS.get(stroke),
				player.level().getGameTime(), execution)) {
			return false;
		}
		// The counter is registered with the EGO gauge at zero cost.
		if (!XiaoEgoGauge.consumeForAttack(player, execution, 0, player.level().getGameTime())) {
			throw new IllegalStateException("Accepted reverse-scale counter lost its EGO payment");
		}
		return true;
	}

	/** Damage type of the reverse-scale detonation. */
	public static final ResourceKey<DamageType>
			DETONATION_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:reverse_scale_detonation"));

	static boolean detonate(ServerPlayer player, LivingEntity attacker) {
		if (attacker == null || attacker == player || !attacker.isAlive()
				|| attacker.isRemoved() || attacker.level() != player.level()
				|| !guarding(player)) {
			return false;
		}
		// Half the burning stacks, rounded up: 0 gives 0, 1 gives 1, 4 gives 2, 5 gives 3. With 0
		// stacks the scale is still spent and true is returned, but the hit deals no damage.
		int consumed = (FerventEmotions.burningStacks(attacker) + 1) / 2;
		if (!ReverseScale.consumeAutomatic(attacker, player)) {
			return false;
		}
		ServerLevel level = player.level();
		// The damage is attributed to the guarding player.
		DamageSource source = new DamageSource(
				level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
						.getOrThrow(DETONATION_DAMAGE), null, player);
		attacker.hurtServer(level, source, consumed * ReverseScale.DETONATION_DAMAGE_PER_STACK);
		Vec3 center = attacker.getBoundingBox().getCenter();
		level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 32,
				0.12, 0.12, 0.12, 0.30);
		return true;
	}

	/** One counter stroke. */
	private static final class Counter implements ActionBehavior {
		/**
		 * Index into BINDINGS; it is fixed for the life of the instance.
		 */
		private final int stroke;

		Counter(int stroke) {
			this.stroke = stroke;
		}

		@Override
		public ActionBehavior newExecution() {
			// Each run gets its own instance with the same stroke, so each run passes its own
			// object to the gauge.
			return new Counter(stroke);
		}

		@Override public void onMarker(ServerPlayer player, ActionTimeline.Event event,
				BooleanSupplier valid) {
			if (!event.marker().equals("strike")) {
				throw new IllegalArgumentException("Unknown reverse-scale marker");
			}
			LongShengJiuZiWeaponActions.strike(player, stroke, true, 1.0, valid);
		}

		@Override public void onEnd(ServerPlayer player) {
			// Closes the gauge booking for this execution, which respond opened with the same
			// instance.
			XiaoEgoGauge.finishAttack(player, this);
		}
	}

	private ReverseScaleCounter() {}
}
