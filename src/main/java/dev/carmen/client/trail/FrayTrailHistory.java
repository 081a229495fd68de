/*
 * Records Fray's blade sections in a TrailHistory, which was built with a false flag. advance
 * samples at 120 per second, blending from the previous section to the current one when the same
 * segment continues from an active previous call. Otherwise it starts a new strip and positions
 * samples only at the current section. snapshot rewrites each sample's u as its birth time
 * normalised across the buffer.
 */
package dev.carmen.client.trail;

import java.util.List;

/** Timestamped trail buffer for Fray's blade. */
public final class FrayTrailHistory {
    public static final double LIFETIME = 0.35;

    private final TrailHistory history = new TrailHistory(false);
    private TrailHistory.Section previous;
    private double time;
    private boolean wasActive;
    private long segment;

    /**
     * The blade's root, tip and layers are reused, with this class's lifetime, a rate of 120 and
     * one window spanning 0 to 1.
     */
    public static TrailProfile profile(TrailProfile blade) {
        return new TrailProfile(blade.root(), blade.tip(), LIFETIME, 120.0,
                List.of(new TrailProfile.Window(0.0, 1.0)), blade.layers());
    }

    public void advance(double now, TrailHistory.Section current, boolean active, long currentSegment) {
        // Continuity needs a prior section, an unchanged segment id and an active previous call.
        boolean continuous = previous != null && segment == currentSegment && wasActive;
        TrailHistory.Section start = continuous ? previous : current;
        double startTime = continuous ? time : now;
        boolean positioned = current != null && (active || continuous);
        if (!continuous) history.breakStrip();

        history.advance(now, 1.0 / 120.0, LIFETIME, sampleTime -> {
            // Without continuity, sample times before now are dropped.
            if (!positioned || (!continuous && sampleTime < startTime)) return null;
            double interpolation = now <= startTime
                    ? 1.0 : Math.clamp((sampleTime - startTime) / (now - startTime), 0.0, 1.0);
            return new TrailHistory.Section(start.root().lerp(current.root(), interpolation),
                    start.tip().lerp(current.tip(), interpolation), 0, sampleTime / LIFETIME);
        });

        previous = current;
        time = now;
        wasActive = active;
        segment = currentSegment;
    }

    public List<TrailHistory.Sample> snapshot() {
        List<TrailHistory.Sample> samples = history.snapshot();
        if (samples.size() < 2) return samples;
        double oldest = samples.getFirst().birth();
        double span = samples.getLast().birth() - oldest;
        // Example: births 1.0, 1.1 and 1.2 get u values of 0, 0.5 and 1. Samples that share a
        // single birth time all get 0.
        return samples.stream().map(sample -> new TrailHistory.Sample(sample.birth(), sample.root(), sample.tip(),
                sample.strip(), span <= 0.0 ? 0.0 : (sample.birth() - oldest) / span, sample.window(),
                sample.orientation())).toList();
    }
}
