/*
 * Times the awakening subtitles as six line groups, each as long as its audio clip at 48 kHz: the
 * first four play while blacked out, the last two during the reveal. The static methods map
 * elapsed seconds to a group and to a fade opacity. Playback is a per-dialogue cursor that begin
 * must set up before extract, skip, current or remainingSeconds are used; until then both bounds
 * are zero, so it reads as complete.
 */
package dev.carmen.core.boss;

import java.util.List;

public final class FieryAwakeningTimeline {
	public static final int FADE_TICKS = 40;
	public static final int BLACK_LINES = 8;
	public static final int REVEAL_LINES = 4;
	public static final int BLACK_GROUPS = 4;
	public static final int REVEAL_GROUPS = 2;
	public static final int SAMPLE_RATE = 48_000;
	private static final int[] STARTS = {0, 1, 4, 6, 8, 10, 12};
	private static final long[] SAMPLES = {66_593, 948_966, 654_698, 320_996, 317_973, 480_838};

	public static final int BLACK_TICKS = 830;
	public static final int REVEAL_TICKS = 333;
	private FieryAwakeningTimeline() {
	}
	public static long samples(int group) {return SAMPLES[group];}

	/**
	 * Sample count over rate, so group 0 lasts 66593 / 48000, about 1.39 seconds.
	 */
	public static double durationSeconds(int group) {return samples(group) / (double) SAMPLE_RATE;}

	public static String text(List<String> lines, int group) {
		return String.join("\n", lines.subList(STARTS[group], STARTS[group + 1]));
	}

	/** Returns -1 before the first group starts and after the last group has ended. */
	public static int line(boolean revealing, double elapsedSeconds) {
		if (elapsedSeconds < 0) return -1;
		int start = revealing ? BLACK_GROUPS : 0;
		int end = revealing ? BLACK_GROUPS + REVEAL_GROUPS : BLACK_GROUPS;
		// Subtracts each finished group's length; at 2.0 s in the black phase, group 0 uses 1.39 s
		// and the remaining 0.61 s falls inside group 1.
		for (int group = start; group < end; group++) {
			if (elapsedSeconds < durationSeconds(group)) return group;
			elapsedSeconds -= durationSeconds(group);
		}
		return -1;
	}

	/** Groups 0 through 4 carry a cue. */
	public static boolean cue(int group) {
		return group >= 0 && group < BLACK_GROUPS + 1;
	}

	public static double opacity(boolean revealing, double elapsedSeconds) {
		// The fade lasts 40 ticks at 20 per second, so 2 seconds; at 1 s progress is 0.5, rising
		// while black and falling while revealing.
		double progress = Math.clamp(elapsedSeconds / (FADE_TICKS / 20.0), 0, 1);
		return revealing ? 1 - progress : progress;
	}

	/** Subtitle timing and skipping, independent of Minecraft chat objects. */
	public static final class Playback {
		private int next;
		private int end;
		private double shownSince = Double.NaN;

		public void begin(boolean reveal) {
			next = reveal ? BLACK_GROUPS : 0;
			end = reveal ? BLACK_GROUPS + REVEAL_GROUPS : BLACK_GROUPS;
			shownSince = Double.NaN;
		}

		/** Returns -1 once every group has been shown. */
		public int extract(double now) {
			if (!Double.isFinite(now)) throw new IllegalArgumentException("Dialogue time must be finite");
			if (complete()) return -1;
			// The first call for a group only stamps its start; later calls advance at most one
			// group per call, so a stamp of 10.0 and a call at 11.5 moves from group 0 to 1 and
			// restamps at 11.5.
			if (Double.isNaN(shownSince)) shownSince = now;
			else if (now - shownSince >= durationSeconds(next)) {
				next++;
				shownSince = now;
			}
			return complete() ? -1 : next;
		}

		/** Blacked-out awakening lines can be skipped; the reveal cannot. */
		public boolean skip(double now) {
			if (!Double.isFinite(now)) throw new IllegalArgumentException("Dialogue time must be finite");
			// Refused once the reveal groups are reached, or before extract has stamped the
			// current group.
			if (complete() || next >= BLACK_GROUPS || Double.isNaN(shownSince)) return false;
			next++;
			// Clearing the stamp makes the next extract time the new group from its own call.
			shownSince = Double.NaN;
			return true;
		}

		public int current() {
			return complete() ? -1 : next;
		}

		public double remainingSeconds(double now) {
			if (!Double.isFinite(now)) throw new IllegalArgumentException("Dialogue time must be finite");
			// Before the group is stamped its full length remains; afterwards elapsed time is
			// floored at zero so a clock behind the stamp adds nothing.
			return complete() ? 0 : Double.isNaN(shownSince)
					? durationSeconds(next) : Math.max(0, durationSeconds(next) - Math.max(0, now - shownSince));
		}

		public boolean complete() {
			return next >= end;
		}
	}
}
