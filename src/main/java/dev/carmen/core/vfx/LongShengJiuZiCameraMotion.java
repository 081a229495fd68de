/*
 * Stores the vertical camera track for the cleave stage as keys of [time, height, 0, 0] and
 * samples it by linear interpolation. The constructor requires strictly increasing times, heights
 * within [-1,1], zero in the last two fields, and a track that starts at time 0 with height 0 and
 * ends at height 0. height returns 0 outside the open span of the track.
 */
package dev.carmen.core.vfx;

import java.util.List;

public record LongShengJiuZiCameraMotion(String stage, String space, List<List<Double>> keys) {
    public LongShengJiuZiCameraMotion {
        if (!"cleave".equals(stage) || space == null || keys == null || keys.size() < 2) {
            throw new IllegalArgumentException("Invalid guandao camera track");
        }
        // Each key is copied, so later changes to the caller's lists cannot alter the checked
        // track.
        keys = keys.stream().map(List::copyOf).toList();
        // Starting at -1 lets the first key have time 0, which the check below then requires.
        double previous = -1;
        for (List<Double> key : keys) {
            if (key.size() != 4 || key.stream().anyMatch(value -> !Double.isFinite(value))
                    || key.get(0) <= previous || Math.abs(key.get(1)) > 1
                    || key.get(2) != 0 || key.get(3) != 0) {
                throw new IllegalArgumentException("Invalid guandao camera key");
            }
            previous = key.get(0);
        }
        if (keys.getFirst().get(0) != 0 || keys.getFirst().get(1) != 0
                || keys.getLast().get(1) != 0) {
            throw new IllegalArgumentException("Guandao camera must start and end at the player's eye");
        }
    }

    public double height(double seconds) {
        // At or beyond either end, and for non-finite input, the offset is 0, which matches the
        // zero heights at both ends.
        if (!Double.isFinite(seconds) || seconds <= 0 || seconds >= keys.getLast().getFirst()) {
            return 0;
        }
        for (int i = 1; i < keys.size(); i++) {
            List<Double> next = keys.get(i);
            if (seconds <= next.getFirst()) {
                List<Double> before = keys.get(i - 1);
                double progress = (seconds - before.getFirst())
                        / (next.getFirst() - before.getFirst());
                // Linear blend between neighboring keys. Example: keys (0,0) and (0.5,0.4) give
                // 0.2 at 0.25 s.
                return before.get(1) + (next.get(1) - before.get(1)) * progress;
            }
        }
        return 0;
    }
}
