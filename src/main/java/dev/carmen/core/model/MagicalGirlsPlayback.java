/*
 * A playback clock that runs a source animation at normal speed up to recoveryStart and then
 * squeezes the rest into at most 0.3 seconds; melee picks recoveryStart as the latest of the final
 * hit time, the movement window's end and every release window's end.
 */
package dev.carmen.core.model;

import com.google.gson.JsonObject;

public record MagicalGirlsPlayback(double sourceDuration, double recoveryStart) {
    public static final double MAX_RECOVERY_SECONDS = 0.3;

    public MagicalGirlsPlayback {
        if (!Double.isFinite(sourceDuration) || !Double.isFinite(recoveryStart) ||
            sourceDuration <= 0 || recoveryStart < 0 || recoveryStart > sourceDuration
        ) {
            throw new IllegalArgumentException("Invalid Magical Girls recovery clock");
        }
    }

    public static MagicalGirlsPlayback melee(double sourceDuration, JsonObject events) {
        var hits = events.getAsJsonArray("hits");
        // The starting point is the last entry of hits, so an earlier but larger hit time is not
        // considered.
        double start = hits.get(hits.size() - 1).getAsDouble();
        if (events.has("movement_window")) {
            start = Math.max(start, events.getAsJsonObject("movement_window").get("end").getAsDouble());
        }
        if (events.has("authored_release_windows")) {
            for (var element : events.getAsJsonArray("authored_release_windows")) {
                start = Math.max(start, element.getAsJsonArray().get(1).getAsDouble());
            }
        }
        // The constructor rejects a start later than sourceDuration.
        return new MagicalGirlsPlayback(sourceDuration, start);
    }

    public double duration() {
        // For a source of 2.0 s recovering from 1.2 s this gives 1.2 + min(0.3, 0.8) = 1.5 s.
        return recoveryStart + Math.min(MAX_RECOVERY_SECONDS, sourceDuration - recoveryStart);
    }

    public double sourceSeconds(double elapsedSeconds) {
        if (!Double.isFinite(elapsedSeconds)) {
            throw new IllegalArgumentException("Invalid playback time");
        }
        double elapsed = Math.clamp(elapsedSeconds, 0, duration());
        if (elapsed <= recoveryStart) {
            return elapsed;
        }
        double recoveryElapsed = elapsed - recoveryStart;
        // recoveryDuration is zero only when recoveryStart equals sourceDuration, and then elapsed
        // never passes recoveryStart, so the division is not reached.
        double recoveryDuration = duration() - recoveryStart;
        // With the numbers above, elapsed 1.35 gives 1.2 + 0.15 × 0.8 / 0.3 = 1.6 s of source
        // time.
        return Math.min(sourceDuration, recoveryStart
            + recoveryElapsed * (sourceDuration - recoveryStart) / recoveryDuration);
    }
}
