/*
 * Maps a weapon id to the binding and a fresh execution that start its special attack for a
 * player. supported is the gate over eight ids; prepare repeats that gate and also requires a
 * finite, non-negative commit. The crystal branch depends on FilmStage.promoActor, mook uses a
 * fixed release, and old boys picks air hold or release from ground contact and passes commit on.
 * The other five ids take the set's USE binding. A null result means no attack starts.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.debug.FilmCrystalCross;
import dev.carmen.debug.FilmStage;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public final class FuriosoSpecialAttacks {
	/**
	 * Both components are required, so prepare returns null instead of building a Start with a
	 * missing part.
	 */
	public record Start(WeaponActionSet.Binding binding, ActionBehavior execution) {
		public Start {
			Objects.requireNonNull(binding);
			Objects.requireNonNull(execution);
		}
	}

	/**
	 * A null id throws NullPointerException from the string switch, so callers must pass a
	 * non-null id.
	 */
	public static boolean supported(String weaponId) {
		return switch (weaponId) {
			case "crystal_atelier",
					"mook_workshop",
					"old_boys_workshop",
					"durandal",
					"logic_atelier",
					"ranga_workshop",
					"zelkova_workshop",
					"allas_workshop" -> true;
			default -> false;
		};
	}

	public static Start prepare(ServerPlayer player, WeaponActionSet set, double commit) {
		// NaN, infinite or negative commit values are rejected; for example, -0.5 gives null,
		// while 0 is accepted.
		if (set == null || !supported(set.weaponId()) || !Double.isFinite(commit) || commit < 0d)
			return null;
		return switch (set.weaponId()) {
			case "crystal_atelier" -> FilmStage.promoActor(player)
					? new Start(FilmCrystalCross.BINDING, FilmCrystalCross.BINDING.behavior().newExecution())
					: new Start(CrystalDash.RELEASE, CrystalDash.maximumChargeExecution());
			case "mook_workshop" -> new Start(MookWave.RELEASE, MookWave.maximumChargeExecution());
			case "old_boys_workshop" -> {
				// Airborne means not on the ground at the moment of the call; this is the only
				// branch that uses commit.
				var airborne = !player.onGround();
				yield new Start(airborne ? OldBoysSlam.AIR_HOLD : OldBoysSlam.RELEASE,
						OldBoysSlam.maximumChargeExecution(airborne, commit));
			}
			case "durandal" -> {
				// These five branches do the same lookup, and a set without a USE binding yields
				// null rather than a Start.
				var binding = set.actions().get(ActionInput.Button.USE);
				yield binding == null ? null : new Start(binding, binding.behavior().newExecution());
			}
			case "logic_atelier" -> {
				var binding = set.actions().get(ActionInput.Button.USE);
				yield binding == null ? null : new Start(binding, binding.behavior().newExecution());
			}
			case "ranga_workshop" -> {
				var binding = set.actions().get(ActionInput.Button.USE);
				yield binding == null ? null : new Start(binding, binding.behavior().newExecution());
			}
			case "zelkova_workshop" -> {
				var binding = set.actions().get(ActionInput.Button.USE);
				yield binding == null ? null : new Start(binding, binding.behavior().newExecution());
			}
			case "allas_workshop" -> {
				var binding = set.actions().get(ActionInput.Button.USE);
				yield binding == null ? null : new Start(binding, binding.behavior().newExecution());
			}
			// Only reachable for ids that passed supported yet match no case, which the lists
			// above rule out.
			default -> null;
		};
	}

	private FuriosoSpecialAttacks() {
	}
}
