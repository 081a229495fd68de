/*
 * Keeps Argalia's fixed combat numbers and small rules: four attacks with their timings, reach and
 * damage, which attacks may follow another, the hook distance check, and pacing and speed scaling
 * by stacks. Methods that take a random sample require it in [0, 1] and throw otherwise.
 */
package dev.carmen.core.boss;

import java.util.Arrays;
import java.util.List;

/** Pure Argalia boss combat constants and rules. */
public final class ArgaliaBossRules {
	public static final int STAGGER_TICKS = 60, STUN_TICKS = 40, PULL_TICKS = 10, ECHO_TICKS = 140;
	public static final double MOVEMENT_SPEED = 0.3, PURSUIT_MULTIPLIER = 1.3;
	public static final double PACING_MULTIPLIER = 0.55, HOOK_DISTANCE = 8;

	public enum Attack {
		STEP_SLASH("step_slash", 1.6166666666666667, 0.62, 0.72, 4, 30),
		REVERSE_SLASH("reverse_slash", 1.85, 0.61, 0.74, 6, 40),
		REACH_HOOK("reach_hook", 1.6833333333333333, 0.88, 0.88, 2, 0),
		PURSUIT_CLEAVE("pursuit_cleave", 1.95, 0.6866666666666666, 0.7866666666666667, 7, 40);

		private final String id;
		private final double duration, lock, hit, reach;
		private final float damage;

		/**
		 * Arguments in order: animation id, then duration, lock and hit times in seconds, then
		 * reach and damage.
		 */
		Attack(String id, double duration, double lock, double hit, double reach, float damage) {
			this.id = id; this.duration = duration; this.lock = lock; this.hit = hit;
			this.reach = reach; this.damage = damage;
		}

		public String animationId() { return id; }
		public double durationSeconds() { return duration; }
		public double lockSeconds() { return lock; }
		public double hitSeconds() { return hit; }
		public double reach() { return reach; }
		public float damage() { return damage; }
		public boolean ordinary() { return this != REACH_HOOK; }
		/**
		 * Converts at 20 ticks per second, rounding up. The epsilon stops a product that lands
		 * just above a whole number from float error from gaining a tick. STEP_SLASH gives 32.33,
		 * so 33.
		 */
		public int durationTicks() { return (int) Math.ceil(duration * 20 - 1e-9); }
		/**
		 * Ordinary attacks start 2 short of their reach, e.g. 4 for REVERSE_SLASH; the hook always
		 * starts at 2.
		 */
		public double startDistance() { return ordinary() ? reach - 2 : 2; }
	}

	/**
	 * The next attack is any ordinary one except the previous; after REACH_HOOK or null, all three
	 * remain.
	 */
	public static List<Attack> choices(Attack previous) {
		return Arrays.stream(Attack.values()).filter(Attack::ordinary)
			.filter(attack -> attack != previous).toList();
	}

	public static boolean beyondHookDistance(double distanceSquared) {
		// Compares squared distances to avoid a square root, so it is true for values above 64,
		// i.e. beyond 8 blocks.
		return distanceSquared > HOOK_DISTANCE * HOOK_DISTANCE;
	}

	/**
	 * True for samples below 0.85.
	 */
	public static boolean continues(double sample) { requireSample(sample); return sample < .85; }
	public static int pacingTicks(double sample) {
		requireSample(sample);
		// Maps the sample linearly onto 20 to 60 ticks; 0.5 gives 40.
		return (int) Math.round(20 + 40 * sample);
	}

	/** Attack speed multiplier for the given stacks, counting at most four. */
	public static double attackSpeed(int stacks) {
		// Ranges from 1.0 with no stacks to 1.8 at four or more; negative stacks count as none.
		return 1 + .2 * Math.clamp(stacks, 0, 4);
	}

	public static int pacingTicks(int baseTicks, int stacks) {
		// Each stack cuts 10%, down to 60% at four stacks. A base of 40 with three stacks gives
		// 28, and the epsilon keeps float error from rounding that up to 29.
		return (int) Math.ceil(baseTicks * (1 - .1 * Math.clamp(stacks, 0, 4)) - 1e-9);
	}

	private static void requireSample(double sample) {
		if (!Double.isFinite(sample) || sample < 0 || sample > 1)
			throw new IllegalArgumentException("Invalid random sample");
	}

	private ArgaliaBossRules() {}
}
