/*
 * Keeps the fixed timings, health thresholds, damage values and distances for Argalia's second
 * phase. Helpers turn a random sample in [0, 1] into a combo choice, a pacing delay or a blow
 * distance, and give the radius of each of three trailing wave rings.
 */
package dev.carmen.core.boss;

/** Pure timing and distance rules for Argalia's second phase. */
public final class ArgaliaSecondPhaseRules {
	public static final int KNEEL_TICKS = 40, TRANSFORM_TICKS = 20;
	public static final int WAVE_WINDUP_TICKS = 20, ERUPTION_PREPARE_TICKS = 60;
	public static final int BLOW_TICKS = 10, BLOW_SLOW_TICKS = 40;

	public static final float TRANSITION_HEALTH = 500, LAST_ERUPTION_HEALTH = 200;
	public static final float SWEEP_DAMAGE = 30, OVERHEAD_DAMAGE = 40;
	public static final float WAVE_DAMAGE = 20, ERUPTION_DAMAGE = 40;

	/**
	 * Tied to the pianist wave speed, at 80% of it.
	 */
	public static final double WAVE_SPEED = PianistBattleTimeline.WAVE_SPEED * 0.8;
	public static final double WAVE_SPACING = 8, WAVE_LIMIT = 48, WAVE_HEIGHT = .5;
	public static final double ERUPTION_HEIGHT = 20, LAUNCH_HEIGHT = 20;
	public static final double BLOW_MIN_DISTANCE = 10, BLOW_MAX_DISTANCE = 20;
	public static final double HOVER_LIFT = 2.7, SLASH_RADIUS = 16, SLASH_THICKNESS = 6;
	public static final double SCYTHE_ORBIT = 6, ATTACK_STOP_DISTANCE = 8;
	public static final double PACING_RADIUS = 5, BURST_RADIUS = 20;
	public static final double STROKE_SECONDS = 1.35, STROKE_LOCK_SECONDS = 0.8;
	public static final double STROKE_HIT_SECONDS = 0.96;

	/** Height and forward offset of the orbit center relative to the body. */
	public static final double ORBIT_CENTER_HEIGHT = 2.0, ORBIT_CENTER_FORWARD = 0.15;

	/**
	 * Three pairs, each with the smaller value first.
	 */
	public static final double[][] DANGER_RINGS = { {4, 12}, {16, 28}, {32, 48} };

	public static boolean choosesCombo(double sample) {
		// Chooses the combo for samples below 0.8.
		requireSample(sample); return sample < .8;
	}

	public static int pacingTicks(double sample) {
		// Linear from 20 to 40 ticks; 0.5 gives 30.
		requireSample(sample); return (int) Math.round(20 + 20 * sample);
	}

	public static double blowDistance(double sample) {
		// Linear from 10 to 20; a sample of 0.25 gives 12.5.
		requireSample(sample); return BLOW_MIN_DISTANCE + (BLOW_MAX_DISTANCE - BLOW_MIN_DISTANCE) * sample;
	}

	/** Returns the radius of the given wave ring after the given travel; may be negative. */
	public static double waveRadius(double travel, int ring) {
		if (!Double.isFinite(travel) || travel < 0 || ring < 0 || ring >= 3)
			throw new IllegalArgumentException("Invalid outward wave sample");
		// Each ring trails the previous one by WAVE_SPACING, so at travel 10, ring 1 is at 2 and
		// ring 2 is at -6.
		return travel - ring * WAVE_SPACING;
	}

	private static void requireSample(double sample) {
		// Both bounds are inclusive; NaN and infinities are rejected.
		if (!Double.isFinite(sample) || sample < 0 || sample > 1)
			throw new IllegalArgumentException("Invalid random sample");
	}
	private ArgaliaSecondPhaseRules() {}
}
