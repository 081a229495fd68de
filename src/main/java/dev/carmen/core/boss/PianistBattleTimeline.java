/*
 * Builds a randomized schedule for the pianist battle from fixed music times: one floor layout per
 * change time and one colored wave per arrival time. Both are drawn once in the constructor and
 * kept in immutable lists. Each wave is a ring that shrinks from the platform corner radius to the
 * end radius during the three seconds before its arrival. sweep tests a player's straight-line
 * movement between two music times against every wave that overlaps that window, and reports each
 * crossing together with the floor color beneath it at that moment. Static helpers give accent and
 * flash timing for effects, and map platform-local coordinates to quadrants 0 to 3.
 */
package dev.carmen.core.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/**
 * Bullet-hell timing, floor layouts, and wave geometry for the pianist battle.
 */
public final class PianistBattleTimeline {
    /**
     * Tolerance used for three things: accepting roots just outside the interval, deciding when
     * quadratic coefficients count as zero, and snapping crossing times onto floor change times.
     */
    private static final double NUMERIC_EPSILON = 1.0e-10;

    public enum Color { BLACK, WHITE }
    public static final double MAX_HEALTH = 1500.0;
    public static final double ARMOR = 0.0;
    public static final float WAVE_DAMAGE = 20.0F;
    public static final double MUSIC_DURATION_SECONDS = 144.085;
    public static final double WAVE_TRAVEL_SECONDS = 3.0;
    public static final double WARNING_SECONDS = 5.0;
    public static final double ACCENT_IMPACT_SECONDS = 0.8;
    public static final double ACCENT_DURATION_SECONDS = 1.6;
    public static final double ACCENT_FLASH_SECONDS = 0.24;
    public static final double PLATFORM_HALF_SIZE = 24.0;
    /**
     * Distance from the center to a platform corner: 24 * sqrt(2) ≈ 33.94, so a ring at this
     * radius encloses the whole square.
     */
    public static final double WAVE_OUTER_RADIUS = PLATFORM_HALF_SIZE * Math.sqrt(2.0);
    public static final double WAVE_END_RADIUS = 1.0;
    /**
     * (33.94 - 1) / 3 ≈ 10.98 units per second of inward ring travel.
     */
    public static final double WAVE_SPEED = (WAVE_OUTER_RADIUS - WAVE_END_RADIUS) / WAVE_TRAVEL_SECONDS;

    // Music times at which a wave reaches its end radius.
    private static final List<Double> WAVE_ARRIVALS = List.of(
        0.4989,
        2.3646,
        4.2304,
        6.0862,
        7.0041,
        7.942,
        8.8698,
        9.7977,
        10.7356,
        11.6535,
        12.5814,
        13.5193,
        14.4472,
        15.3651,
        16.3029,
        17.2308,
        18.1204,
        20.7006,
        21.8404,
        22.7982,
        23.7161,
        24.654,
        26.0408,
        27.4376,
        28.3456,
        29.3134,
        31.1392,
        32.0432,
        35.7887,
        37.1655,
        39.5002,
        40.4281,
        41.346,
        42.2939,
        43.2118,
        44.1197,
        45.0676,
        45.9655,
        46.9134,
        47.8213,
        48.7991,
        50.2857,
        52.0717,
        52.9497,
        54.3365,
        55.2744,
        56.2023,
        57.5791,
        58.527,
        59.4549,
        60.3628,
        61.3007,
        63.6054,
        64.5202,
        65.9302,
        66.868,
        67.7859,
        68.7438,
        69.6317,
        71.0485,
        72.9143,
        73.8222,
        74.7501,
        75.678,
        76.6159,
        78.4517,
        80.3175,
        81.2454,
        82.1732,
        84.019,
        85.9048,
        86.8127,
        87.7007,
        88.6286,
        89.5964,
        91.4422,
        92.38,
        93.3079,
        95.1537,
        97.0295,
        98.3964,
        100.2921,
        101.659,
        102.5868,
        103.5147,
        104.4426,
        105.8395,
        107.2263,
        108.1542,
        109.0821,
        110.01,
        110.9478,
        111.8558,
        112.7837,
        113.7215,
        114.6494,
        115.5773,
        116.5052,
        117.7624,
        119.2889,
        120.2168,
        121.1546,
        123.0005,
        124.3973,
        125.8041,
        126.712,
        128.5578,
        129.4957,
        130.4136,
        131.3515,
        132.2694,
        133.2172,
        134.1451,
        135.063,
        135.9909,
        136.9088
    );

    // Music times at which the floor layout changes.
    private static final List<Double> FLOOR_CHANGES = List.of(
        13.0,
        26.0,
        34.0,
        43.0,
        57.0,
        71.0,
        87.0,
        94.0,
        107.0,
        114.0,
        121.0,
        137.0
    );

    /**
     * Radius is linear in the remaining time: 0 gives 1, 3 or more gives the outer radius, and 1.5
     * gives 1 + 1.5 * 10.98 ≈ 17.47. A negative remaining time, meaning after arrival, clamps to
     * 0, so the radius holds at 1.
     */
    public static double waveRadius(double secondsUntilArrival) {
        requireFinite(secondsUntilArrival, "Wave remaining time");
        return WAVE_END_RADIUS + Math.clamp(secondsUntilArrival, 0.0, WAVE_TRAVEL_SECONDS) * WAVE_SPEED;
    }

    /**
     * Bit i set means quadrant i is white. Requiring 1..14 excludes the all-black mask 0 and the
     * all-white mask 15.
     */
    public record Layout(int whiteMask) {
        public Layout {
            if (whiteMask <= 0 || whiteMask >= 15) {
                throw new IllegalArgumentException("A floor layout must contain both colors");
            }
        }

        public Color color(int quadrant) {
            if (quadrant < 0 || quadrant > 3) {
                throw new IllegalArgumentException("Invalid floor quadrant");
            }
            // For example, mask 6 (binary 0110) makes quadrants 1 and 2 white and quadrants 0 and
            // 3 black.
            return (whiteMask & (1 << quadrant)) == 0 ? Color.BLACK : Color.WHITE;
        }

        public int whiteCount() {
            return Integer.bitCount(whiteMask);
        }
    }

    public record Point(double x, double z) {
        public Point {
            requireFinite(x, "Player local X");
            requireFinite(z, "Player local Z");
        }

        /**
         * Amount 0 yields this point and 1 yields the other. Amounts outside [0, 1] extrapolate,
         * and the constructor still rejects non-finite results.
         */
        public Point interpolate(Point other, double amount) {
            return new Point(x + (other.x - x) * amount, z + (other.z - z) * amount);
        }
    }

    public record Wave(int id, double arrivalSeconds, Color color) {
        public Wave {
            if (id < 0) {
                throw new IllegalArgumentException("Invalid wave identity");
            }
            requireFinite(arrivalSeconds, "Wave arrival time");
            Objects.requireNonNull(color);
        }

        /**
         * The first arrival, 0.4989, spawns at -2.5011, which is before the music starts.
         */
        public double spawnSeconds() {
            return arrivalSeconds - WAVE_TRAVEL_SECONDS;
        }

        /**
         * Both ends are inclusive, so a wave counts as active at exactly its spawn time and at
         * exactly its arrival time.
         */
        public boolean activeAt(double musicSeconds) {
            return musicSeconds >= spawnSeconds() && musicSeconds <= arrivalSeconds;
        }

        /**
         * Sample times before spawn clamp to the outer radius, and times after arrival clamp to
         * the end radius.
         */
        public double radiusAt(double musicSeconds) {
            requireFinite(musicSeconds, "Wave sample time");
            return waveRadius(arrivalSeconds - musicSeconds);
        }
    }

    public record FloorChange(int id, double seconds, Layout layout) {
        public FloorChange {
            if (id < 0) {
                throw new IllegalArgumentException("Invalid floor change identity");
            }
            requireFinite(seconds, "Floor change time");
            Objects.requireNonNull(layout);
        }

        /**
         * The change at 13.0 starts warning at 8.0.
         */
        public double warningSeconds() {
            return seconds - WARNING_SECONDS;
        }

        public double warningProgressAt(double musicSeconds) {
            requireFinite(musicSeconds, "Warning sample time");
            // Progress is 0 at the warning start and 1 at the change. At 10.5, for the 13.0
            // change, it is (10.5 - 8) / 5 = 0.5.
            return Math.clamp((musicSeconds - warningSeconds()) / WARNING_SECONDS, 0.0, 1.0);
        }
    }

    /**
     * quadrant is -1 when the position lies off the platform, and sameColorFloor is then false.
     */
    public record Crossing(
        int waveId,
        double seconds,
        Point position,
        Color waveColor,
        int quadrant,
        boolean sameColorFloor
    ) {
    }

    private final Layout initialLayout;
    /**
     * Kept in ascending time order, with the list index as id; layoutAt relies on this order to
     * stop scanning early.
     */
    private final List<FloorChange> floorChanges;
    private final List<Wave> waves;

    /**
     * Random values are consumed in a fixed order: initial layout, then a count and a layout per
     * floor change, then one color per wave. The same sequence of draws therefore gives the same
     * timeline.
     */
    public PianistBattleTimeline(RandomGenerator random) {
        Objects.requireNonNull(random);
        // The initial layout has two white quadrants and no constraint from an earlier layout.
        initialLayout = chooseLayout(random, 2, null);
        List<FloorChange> floors = new ArrayList<>(FLOOR_CHANGES.size());
        Layout previous = initialLayout;
        for (int index = 0; index < FLOOR_CHANGES.size(); index++) {
            // Two white quadrants with probability 1/2, and one or three with 1/4 each.
            int whiteTiles = random.nextBoolean() ? 2 : random.nextBoolean() ? 1 : 3;
            // Passing the previous layout forces each new layout to differ from the one before it
            // in at least two quadrants.
            previous = chooseLayout(random, whiteTiles, previous);
            floors.add(new FloorChange(index, FLOOR_CHANGES.get(index), previous));
        }
        this.floorChanges = List.copyOf(floors);

        List<Wave> sweeps = new ArrayList<>(WAVE_ARRIVALS.size());
        Color lastColor = null;
        int run = 0;
        for (int index = 0; index < WAVE_ARRIVALS.size(); index++) {
            // After three waves of one color, force the other color.
            Color color = run == 3
                ? (lastColor == Color.WHITE ? Color.BLACK : Color.WHITE)
                : (random.nextBoolean() ? Color.WHITE : Color.BLACK);
            // run counts consecutive same-colored waves. A forced color always differs from
            // lastColor, so the run resets to 1; for example, white, white, white forces black.
            run = color == lastColor ? run + 1 : 1;
            lastColor = color;
            sweeps.add(new Wave(index, WAVE_ARRIVALS.get(index), color));
        }
        this.waves = List.copyOf(sweeps);
    }

    public static List<Double> waveArrivalSeconds() {
        return WAVE_ARRIVALS;
    }

    public static List<Double> floorChangeSeconds() {
        return FLOOR_CHANGES;
    }

    public Layout initialLayout() {
        return initialLayout;
    }

    public List<FloorChange> floorChanges() {
        return floorChanges;
    }

    public List<Wave> waves() {
        return waves;
    }

    /**
     * A change applies from exactly its own time, since the comparison is <=. Before 13.0 the
     * initial layout is returned.
     */
    public Layout layoutAt(double musicSeconds) {
        requireFinite(musicSeconds, "Floor sample time");
        Layout active = initialLayout;
        for (FloorChange floorChange : floorChanges) {
            if (floorChange.seconds <= musicSeconds) {
                active = floorChange.layout;
            } else {
                break;
            }
        }
        return active;
    }

    /**
     * The window is half-open: it includes the warning start and excludes the change time itself.
     * The result is empty outside every window.
     */
    public List<FloorChange> warningsAt(double musicSeconds) {
        requireFinite(musicSeconds, "Warning sample time");
        return floorChanges.stream()
            .filter(change -> musicSeconds >= change.warningSeconds() && musicSeconds < change.seconds)
            .toList();
    }

    public List<Wave> activeWavesAt(double musicSeconds) {
        requireFinite(musicSeconds, "Wave sample time");
        return waves.stream().filter(wave -> wave.activeAt(musicSeconds)).toList();
    }

    /**
     * Returns the seconds since the latest accent impact (0.8 s before an arrival) while that is
     * under 1.6, otherwise -1. Each passed impact overwrites elapsed, so the last one decides. At
     * 1.0 the first impact, -0.3011, gives 1.3011; the next impact, 1.5646, is later than 1.0 and
     * stops the loop.
     */
    public static double accentSecondsAt(double musicSeconds) {
        requireFinite(musicSeconds, "Accent sample time");
        double elapsed = -1.0;
        for (double arrival : WAVE_ARRIVALS) {
            double impact = arrival - ACCENT_IMPACT_SECONDS;
            if (impact > musicSeconds) {
                break;
            }
            double candidate = musicSeconds - impact;
            elapsed = candidate < ACCENT_DURATION_SECONDS ? candidate : -1.0;
        }
        return elapsed;
    }

    /**
     * Quadratic falloff from 1 at age 0 to 0 at 0.24 s; age 0.12 gives 0.5² = 0.25. Negative ages
     * give 0.
     */
    public static float accentFlashStrength(double secondsSinceArrival) {
        requireFinite(secondsSinceArrival, "Accent flash age");
        if (secondsSinceArrival < 0.0 || secondsSinceArrival >= ACCENT_FLASH_SECONDS) {
            return 0.0F;
        }
        double remaining = 1.0 - secondsSinceArrival / ACCENT_FLASH_SECONDS;
        return (float) (remaining * remaining);
    }

    /**
     * A half-open square [-24, 24) on both axes, so +24 counts as outside. Non-finite input is
     * treated as outside rather than rejected.
     */
    public static boolean withinPlatform(double x, double z) {
        return Double.isFinite(x)
            && Double.isFinite(z)
            && x >= -PLATFORM_HALF_SIZE
            && x < PLATFORM_HALF_SIZE
            && z >= -PLATFORM_HALF_SIZE
            && z < PLATFORM_HALF_SIZE;
    }

    public static int quadrantAt(double x, double z) {
        if (!withinPlatform(x, z)) {
            return -1;
        }
        // Bit 0 comes from x and bit 1 from z: (-1,-1)→0, (5,-1)→1, (-1,5)→2, (5,5)→3. This
        // matches the bit order of Layout.
        return (x >= 0.0 ? 1 : 0) | (z >= 0.0 ? 2 : 0);
    }

    /**
     * Treats the player as moving linearly from previousPlayer to currentPlayer across the time
     * window. Equal times return an empty list, and a backwards window throws.
     */
    public List<Crossing> sweep(double previousMusicSeconds, double currentMusicSeconds, Point previousPlayer, Point currentPlayer) {
        requireFinite(previousMusicSeconds, "Sweep start");
        requireFinite(currentMusicSeconds, "Sweep end");
        Objects.requireNonNull(previousPlayer);
        Objects.requireNonNull(currentPlayer);
        if (currentMusicSeconds < previousMusicSeconds) {
            throw new IllegalArgumentException("Wave time must not run backwards");
        }
        if (currentMusicSeconds == previousMusicSeconds) {
            return List.of();
        }

        List<Crossing> crossings = new ArrayList<>();
        for (Wave wave : waves) {
            // Clips the window to the wave's lifetime. end == start is kept, covering a single
            // instant, for example a window that ends exactly at spawn.
            double start = Math.max(previousMusicSeconds, wave.spawnSeconds());
            double end = Math.min(currentMusicSeconds, wave.arrivalSeconds);
            if (end < start) {
                continue;
            }

            // Player positions at the clipped bounds, using fractions of the full window.
            Point startPlayer = previousPlayer.interpolate(
                currentPlayer,
                (start - previousMusicSeconds) / (currentMusicSeconds - previousMusicSeconds)
            );
            Point endPlayer = previousPlayer.interpolate(
                currentPlayer,
                (end - previousMusicSeconds) / (currentMusicSeconds - previousMusicSeconds)
            );
            double dx = endPlayer.x - startPlayer.x;
            double dz = endPlayer.z - startPlayer.z;
            double startRadius = wave.radiusAt(start);
            double dr = wave.radiusAt(end) - startRadius;

            // Fractions of the interval where the player's distance from the center equals the wave radius.
            double a = dx * dx + dz * dz - dr * dr;
            // Position and radius are both linear over the clipped window, so (sx+dx·t)² +
            // (sz+dz·t)² - (r0+dr·t)² expands to a·t² + b·t + c. c is negative when the player
            // starts inside the ring.
            double b = 2.0 * (startPlayer.x * dx + startPlayer.z * dz - startRadius * dr);
            double c = startPlayer.x * startPlayer.x + startPlayer.z * startPlayer.z - startRadius * startRadius;
            // For a zero-length overlap, a and b are 0, so only an exact touch at that instant
            // yields root 0.
            for (double fraction : roots(a, b, c)) {
                // Roots slightly outside [0, 1] from rounding are accepted and then clamped.
                if (fraction < -NUMERIC_EPSILON || fraction > 1.0 + NUMERIC_EPSILON) {
                    continue;
                }
                fraction = Math.clamp(fraction, 0.0, 1.0);
                // Snapping a time such as 12.99999999999 to 13.0 makes layoutAt use the new
                // layout.
                double crossingSeconds = snapFloorTime(start + (end - start) * fraction);
                Point position = startPlayer.interpolate(endPlayer, fraction);
                int quadrant = quadrantAt(position.x, position.z);
                crossings.add(new Crossing(
                    wave.id,
                    crossingSeconds,
                    position,
                    wave.color,
                    quadrant,
                    quadrant >= 0 && layoutAt(crossingSeconds).color(quadrant) == wave.color
                ));
            }
        }
        // Ordered by time, with ties broken by wave id, so results are deterministic.
        crossings.sort(Comparator.comparingDouble(Crossing::seconds).thenComparingInt(Crossing::waveId));
        return List.copyOf(crossings);
    }

    /**
     * Returns the real roots of a·t² + b·t + c in ascending order. The tolerances scale with the
     * coefficient magnitudes. If every coefficient is near zero, the single root 0 is returned.
     */
    private static List<Double> roots(double a, double b, double c) {
        double absoluteTolerance = NUMERIC_EPSILON * Math.max(Math.abs(a), Math.max(Math.abs(b), Math.abs(c)));
        if (Math.abs(a) <= absoluteTolerance) {
            if (Math.abs(b) <= absoluteTolerance) {
                return Math.abs(c) <= absoluteTolerance ? List.of(0.0) : List.of();
            }
            return List.of(-c / b);
        }

        double discriminant = b * b - 4.0 * a * c;
        double discriminantTolerance = NUMERIC_EPSILON * (Math.abs(b * b) + Math.abs(4.0 * a * c));
        if (discriminant < -discriminantTolerance) {
            return List.of();
        }
        if (Math.abs(discriminant) <= discriminantTolerance) {
            // A near-zero discriminant is reported as a single touching root.
            return List.of(-b / (2.0 * a));
        }

        // Taking the sign of b makes b and the square root add rather than cancel, and c / q
        // recovers the other root. For a=1, b=-3, c=2: q = 2, giving roots 2 and 1, returned as
        // [1, 2].
        double q = -0.5 * (b + Math.copySign(Math.sqrt(discriminant), b));
        double first = q / a;
        double second = c / q;
        return first <= second ? List.of(first, second) : List.of(second, first);
    }

    private static double snapFloorTime(double value) {
        for (double floorTime : FLOOR_CHANGES) {
            if (Math.abs(value - floorTime) <= NUMERIC_EPSILON) {
                return floorTime;
            }
        }
        return value;
    }

    /**
     * Collects every mask with exactly whiteTiles bits set that differs from the previous mask in
     * at least two bits. With previous 0011 and two tiles, 0011 is excluded while 0101 and 1100
     * qualify. For the counts 1 to 3 passed here, at least one candidate remains.
     */
    private static Layout chooseLayout(RandomGenerator random, int whiteTiles, Layout previous) {
        List<Layout> layouts = new ArrayList<>(6);
        for (int mask = 1; mask < 15; mask++) {
            if (Integer.bitCount(mask) == whiteTiles
                && (previous == null || Integer.bitCount(previous.whiteMask ^ mask) >= 2)) {
                layouts.add(new Layout(mask));
            }
        }
        return layouts.get(random.nextInt(layouts.size()));
    }

    /**
     * Rejects NaN and both infinities, naming the value in the message.
     */
    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
