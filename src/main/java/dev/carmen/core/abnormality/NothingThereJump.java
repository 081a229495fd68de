/*
 * Turns a horizontal distance and a height change into an evenly spaced jump path, or an empty
 * list when the jump can't be made. A launch speed is binary-searched against a chosen peak, then
 * the flight is replayed tick by tick under the same gravity and drag until it lands at the rise.
 */
package dev.carmen.core.abnormality;

import java.util.ArrayList;
import java.util.List;

public final class NothingThereJump {
	public record Sample(double ahead, double height) {}

	public static List<Sample> plan(double distance, double rise) {
		if (distance <= 0 || distance > NothingThereRules.JUMP_DISTANCE
				|| rise > NothingThereRules.JUMP_HEIGHT || rise < -NothingThereRules.JUMP_HEIGHT) return List.of();
		// The peak sits 0.75 above the landing, kept between 1 and JUMP_HEIGHT. For distance 4 and
		// rise 1 that gives 1.75, and the next line lifts it to 2 because the jump is longer than
		// 3.
		double apex = Math.min(NothingThereRules.JUMP_HEIGHT, Math.max(1.0, rise + 0.75));
		apex = Math.max(apex, distance > 3.0 ? 2.0 : 1.0);
		double low = 0, high = 1;
		for (int round = 0; round < 48; round++) {
			double middle = (low + high) / 2, height = 0, speed = middle;
			// Each tick adds the speed to the height, then subtracts 0.08 and keeps 98%, until the
			// jump stops rising. The largest speed whose peak stays at or under the apex ends up
			// in low.
			while (speed > 0) { height += speed; speed = (speed - 0.08) * 0.98; }
			if (height > apex) high = middle; else low = middle;
		}
		List<Double> heights = new ArrayList<>(); heights.add(0.0);
		double height = 0, speed = low;
		for (int index = 0; index < 50; index++) {
			double next = height + speed;
			// Once falling, the first step that would reach or pass the landing height is snapped
			// to exactly rise, so the last sample matches it.
			if (speed <= 0 && next <= rise + 1e-8) { heights.add(rise); break; }
			heights.add(next); height = next; speed = (speed - 0.08) * 0.98;
		}
		int ticks = heights.size() - 1;
		// Fails if 50 ticks pass without landing, or if covering the distance would take more than
		// 0.43 per tick.
		if (distance / ticks > 0.43 || heights.getLast() != rise) return List.of();
		List<Sample> result = new ArrayList<>();
		for (int index = 0; index <= ticks; index++) result.add(new Sample(distance * index / ticks, heights.get(index)));
		return List.copyOf(result);
	}

	private NothingThereJump() {}
}
