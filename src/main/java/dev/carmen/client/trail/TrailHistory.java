/*
 * Keeps a time-ordered list of trail samples, taken at a fixed step from a sampler callback and
 * grouped into strips by id. advance is called per frame: it appends the samples due since the
 * last call, builds a head at the exact current time that is not stored, and drops samples older
 * than lifetime or beyond 256. A new strip id starts when the sampler's window changes, when it
 * returns null, when a sample jumps too far, or after clear. snapshot returns the stored samples
 * plus the head, oldest to newest.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

public final class TrailHistory {
    public static final int MAX_SAMPLES = 256;
    /**
     * What the sampler returns for one time; window numbers the strip it belongs to, and
     * orientation may be null.
     */
    public record Section(TrailProfile.Point root, TrailProfile.Point tip, int window, double u,
                          TrailProfile.Point orientation) {
        public Section(TrailProfile.Point root, TrailProfile.Point tip, int window, double u) {
            this(root, tip, window, u, null);
        }
    }
    /**
     * A stored Section together with its birth time and the strip id it was assigned.
     */
    public record Sample(double birth, TrailProfile.Point root, TrailProfile.Point tip, long strip, double u, int window, TrailProfile.Point orientation) {
        public Sample(double birth, TrailProfile.Point root, TrailProfile.Point tip,
                      long strip, double u) {
            this(birth, root, tip, strip, u, 0);
        }
        public Sample(double birth, TrailProfile.Point root, TrailProfile.Point tip,
                      long strip, double u, int window) {
            this(birth, root, tip, strip, u, window, null);
        }
    }
    private final List<Sample> samples = new ArrayList<>();
    /**
     * Time of the last advance; NaN before the first call and after clear.
     */
    private double previous = Double.NaN;
    /**
     * Time the next fixed-step sample is due.
     */
    private double nextSample;
    /**
     * Provisional sample at the latest time, rebuilt on each advance and never stored.
     */
    private Sample head;
    private long strip;
    /**
     * -1 means no continuity, so the next section starts a new strip.
     */
    private int previousWindow = -1;
    private final boolean rejectLargeSteps;

    public TrailHistory() { this(true); }
    public TrailHistory(boolean rejectLargeSteps) { this.rejectLargeSteps = rejectLargeSteps; }

    /**
     * Also bumps strip so later samples get a fresh id.
     */
    public void clear() {
        samples.clear();
        head = null;
        previous = Double.NaN;
        previousWindow = -1;
        strip++;
    }
    /**
     * Forces the next appended section into a new strip unless its window is -1.
     */
    public void breakStrip() { previousWindow = -1; }

    public void advance(double now, double step, double lifetime, DoubleFunction<Section> sampler) {
        if (!Double.isFinite(now) || !Double.isFinite(step) || step <= 0 || !Double.isFinite(lifetime) || lifetime <= 0) {
            throw new IllegalArgumentException("Invalid trail clock");
        }
        // Time running backward discards the history.
        if (!Double.isNaN(previous) && now < previous) clear();
        // The first call, or a gap over 0.25, restarts from a single sample at now.
        if (Double.isNaN(previous) || now - previous > 0.25) {
            clear();
            previous = now;
            append(now, sampler.apply(now));
            nextSample = now + step;
        } else if (now > previous) {
            head = null;
            // When more than 63 steps are due, the earlier ones are skipped and the strip breaks;
            // with step 0.001 and nextSample 0.2 behind, nextSample moves to now - 0.063.
            if ((now - nextSample) / step > MAX_SAMPLES / 4.0 - 1) {
                nextSample = now - step * (MAX_SAMPLES / 4.0 - 1);
                previousWindow = -1;
            }
            // Takes samples at each due time up to now, capped at 64 per call; the 1e-9 allows for
            // rounding.
            for (int i = 0; i < MAX_SAMPLES / 4 && nextSample <= now + 1e-9; i++) {
                append(Math.min(now, nextSample), sampler.apply(Math.min(now, nextSample)));
                nextSample += step;
            }
            // A head is built only when the last stored sample is older than now; its id is the
            // one append would give this window.
            if (samples.isEmpty() || now - samples.getLast().birth > 1e-9) {
                Section section = sampler.apply(now);
                if (section != null) {
                    head = new Sample(now, section.root, section.tip,
                            section.window == previousWindow ? strip : strip + 1,
                            section.u, section.window, section.orientation);
                }
            }
            previous = now;
        }
        // Prunes by age first, then keeps the newest 256.
        samples.removeIf(s -> now - s.birth >= lifetime);
        if (samples.size() > MAX_SAMPLES) {
            samples.subList(0, samples.size() - MAX_SAMPLES).clear();
        }
    }

    private void append(double time, Section section) {
        // A gap from the sampler ends the current strip.
        if (section == null) {
            previousWindow = -1;
            return;
        }
        if (section.window != previousWindow) strip++;
        previousWindow = section.window;
        if (!samples.isEmpty()) {
            Sample last = samples.getLast();
            // With rejection on, a root jump over 4 units or a tip jump over 6 units since the
            // last sample drops the history and starts a new strip.
            if (rejectLargeSteps
                    && (last.root.distanceSquared(section.root) > 16
                            || last.tip.distanceSquared(section.tip) > 36)) {
                samples.clear();
                strip++;
            }
        }
        samples.add(new Sample(time, section.root, section.tip, strip, section.u, section.window,
                section.orientation));
    }

    public List<Sample> snapshot() {
        ArrayList<Sample> result = new ArrayList<>(samples);
        if (head != null) result.add(head);
        return List.copyOf(result);
    }
    /**
     * Smoothstep of remaining life: half-way through gives 0.5 and three quarters through about
     * 0.156; it is 1 at or before birth and 0 at or after lifetime.
     */
    public static float alpha(double now, double birth, double lifetime) {
        double x = Math.clamp(1 - (now - birth) / lifetime, 0, 1);
        return (float) (x * x * (3 - 2 * x));
    }
}
