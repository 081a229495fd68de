package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;

/** Seeded Mook hit flurry retained as one shared render event. */
public final class MookSlashFlurry {
    /**
     * A stroke born at the last tick ends exactly at DURATION_TICKS, because the latest birth is
     * DURATION_TICKS - STROKE_TICKS.
     */
    public static final int DURATION_TICKS = 20, STROKE_TICKS = 4, HOLD_TICKS = 2, MIN_STROKES = 10, MAX_STROKES = 12, MAX_ACTIVE = 64, MAX_SEEN = 256;
    /**
     * Ids are kept twice as long as playbacks, so a repeat that arrives after its playback has
     * ended is still rejected.
     */
    private static final int REMEMBER_TICKS = DURATION_TICKS * 2;

    /** One slash line generated from a seed. */
    public record Stroke(int birthTick, float angle, double offsetX, double offsetY, double lengthScale) {}

    /** The event id anchors duplicate detection. */
    public record Playback<T>(UUID eventId, long receivedTick, T payload, List<Stroke> strokes) {}

    /** Deterministic strokes for one event seed. Callers provide the shared seed. */
    public static List<Stroke> plan(long seed) {
        SplittableRandom r = new SplittableRandom(seed);
        int count = r.nextInt(MIN_STROKES, MAX_STROKES + 1);
        ArrayList<Stroke> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Births are spread evenly over 0..16. For example, with 11 strokes, i = 5 gives 5 *
            // 16 / 10 = 8. The count is at least 10, so count - 1 is never zero.
            int birth = (int) Math.round(i * (DURATION_TICKS - STROKE_TICKS) / (double) (count - 1));
            // The sign alternates so that successive strokes slant opposite ways.
            float angle = (float) (r.nextDouble(20, 60) * (i % 2 == 0 ? 1 : -1));
            out.add(new Stroke(birth, angle, r.nextDouble(-.25, .25), r.nextDouble(-.18, .18), r.nextDouble(.85, 1.05)));
        }
        return List.copyOf(out);
    }

    /** Opaque for two ticks, quadratic fade, zero at exact expiry. */
    public static double opacity(double age) {
        if (age < 0 || age >= STROKE_TICKS) return 0;
        // The value stays 1 until HOLD_TICKS. At age 3, t = 0.5, so opacity is 0.75.
        double t = Math.clamp((age - HOLD_TICKS) / HOLD_TICKS, 0D, 1D);
        return 1 - t * t;
    }

    /** Constant width during hold; the fade thins the stroke down to a tenth. */
    public static double thicknessScale(double age) {
        return 1 - .9 * Math.clamp((age - HOLD_TICKS) / HOLD_TICKS, 0D, 1D);
    }

    /** Active playback history bounded by count, age, and event-id duplicate memory. */
    public static final class History<T> {
        private final List<Playback<T>> active = new ArrayList<>();
        private final LinkedHashMap<UUID, Long> seen = new LinkedHashMap<>();

        /** Accepts once per remembered id. */
        public boolean accept(UUID id, long seed, long tick, T payload) {
            if (id == null || payload == null) throw new IllegalArgumentException("Missing slash flurry event");
            // Expiry runs first, so an id older than REMEMBER_TICKS counts as new again.
            expire(tick);
            if (seen.containsKey(id)) return false;
            while (seen.size() >= MAX_SEEN) seen.pollFirstEntry();
            // The map keeps insertion order, so overflow drops the oldest remembered id.
            seen.put(id, tick);
            while (active.size() >= MAX_ACTIVE) active.removeFirst();
            // When MAX_ACTIVE is reached, the oldest playback was removed just above.
            active.add(new Playback<>(id, tick, payload, plan(seed)));
            return true;
        }

        /** Immutable draw snapshot after deterministic expiry. */
        public List<Playback<T>> snapshot(long tick) {
            expire(tick);
            return List.copyOf(active);
        }

        /** Number of event ids currently remembered. */
        public int rememberedEvents() { return seen.size(); }

        /** Forgets all playbacks and remembered ids. */
        public void clear() {
            active.clear();
            seen.clear();
        }

        private void expire(long tick) {
            active.removeIf(p -> tick - p.receivedTick() >= DURATION_TICKS);
            seen.entrySet().removeIf(e -> tick - e.getValue() >= REMEMBER_TICKS);
        }
    }

    private MookSlashFlurry() {}
}
