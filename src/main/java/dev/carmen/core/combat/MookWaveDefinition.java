/*
 * Holds the tuning for a charged wave attack, read once from a bundled JSON resource into
 * INSTANCE. It turns a charge time into the wave's reach, arc width, damage and growth over time.
 * Each scaled value goes through fraction, which maps charge seconds to 0..1, and through mix,
 * which interpolates between the matching minimum and maximum. CHARGE and ACTION are built from
 * INSTANCE during class initialization, so they must stay declared after it.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public record MookWaveDefinition(
        double minimumChargeSeconds, double maximumChargeSeconds, double releaseSeconds,
        double emissionSeconds, double minimumDistance, double maximumDistance,
        double minimumArcDegrees, double maximumArcDegrees, double minimumDamage,
        double maximumDamage, double speedBlocksPerTick, double halfHeight,
        double radialThickness) {
    public MookWaveDefinition {
        // Every parameter must be finite and strictly positive, so the later division by
        // speedBlocksPerTick never sees zero.
        for (double value : new double[] {minimumChargeSeconds, maximumChargeSeconds,
                releaseSeconds, emissionSeconds, minimumDistance, maximumDistance,
                minimumArcDegrees, maximumArcDegrees, minimumDamage, maximumDamage,
                speedBlocksPerTick, halfHeight, radialThickness})
            if (!Double.isFinite(value) || value <= 0.0D) throw new IllegalArgumentException("Invalid Mook wave configuration");
        // The ordering checks keep fraction's divisor positive and put the wave marker inside the
        // release stage. They also cap the arc at a half turn and keep the ring thickness below
        // the shortest reach.
        if (maximumChargeSeconds <= minimumChargeSeconds
                || emissionSeconds >= releaseSeconds
                || maximumDistance < minimumDistance
                || maximumArcDegrees < minimumArcDegrees || maximumArcDegrees > 180.0D
                || maximumDamage < minimumDamage
                || radialThickness >= minimumDistance)
            throw new IllegalArgumentException("Mook wave requires ordered charge, release and envelope bounds");
    }

    public static final MookWaveDefinition INSTANCE = load();
    public static final ActionDefinition CHARGE = new ActionDefinition("carmen:mook_wave_charge",
            List.of(ActionDefinition.Stage.attack("charge", INSTANCE.maximumChargeSeconds, 0.05D,
                    List.of(new ActionDefinition.Marker("prepare", 0.0D),
                            new ActionDefinition.Marker("minimum", INSTANCE.minimumChargeSeconds),
                            new ActionDefinition.Marker("maximum", INSTANCE.maximumChargeSeconds)))));
    public static final ActionDefinition ACTION = new ActionDefinition("carmen:mook_wave",
            List.of(ActionDefinition.Stage.attack("release", INSTANCE.releaseSeconds, 0.0D,
                    List.of(new ActionDefinition.Marker("wave", INSTANCE.emissionSeconds)))));

    public double fraction(double seconds) {
        if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Nonfinite Mook charge time");
        // Example: with a minimum of 0.5 and a maximum of 2.5 seconds, a charge of 1.5 seconds
        // gives 0.5. Times below the minimum give 0, and times above the maximum give 1.
        return Math.clamp((seconds - minimumChargeSeconds)
                / (maximumChargeSeconds - minimumChargeSeconds), 0.0D, 1.0D);
    }

    public double distance(double seconds) { return mix(minimumDistance, maximumDistance, fraction(seconds)); }
    public double arcDegrees(double seconds) { return mix(minimumArcDegrees, maximumArcDegrees, fraction(seconds)); }
    public double damage(double seconds) { return mix(minimumDamage, maximumDamage, fraction(seconds)); }
    public double radius(double seconds, double ageTicks) {
        if (!Double.isFinite(ageTicks)) throw new IllegalArgumentException("Nonfinite Mook wave age");
        // The ring grows by speedBlocksPerTick each tick and stops at the charge-dependent
        // distance. For example, 0.5 blocks per tick at age 10 gives 5, held to 4 if distance is
        // 4, and a negative age gives 0.
        return Math.clamp(ageTicks * speedBlocksPerTick, 0.0D, distance(seconds));
    }
    /**
     * Gives the ticks the ring needs to reach its full distance, which is the point where radius
     * stops growing.
     */
    public double travelTicks(double seconds) { return distance(seconds) / speedBlocksPerTick; }

    private static double mix(double minimum, double maximum, double fraction) {
        return minimum + (maximum - minimum) * fraction;
    }

    private static MookWaveDefinition load() {
        // A missing resource fails at requireNonNull, and read errors are rethrown as
        // IllegalStateException while the class initializes.
        try (InputStream stream = MookWaveDefinition.class.getResourceAsStream("/assets/carmen/roland/mook_wave.json")) {
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8),
                    MookWaveDefinition.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Mook wave configuration", exception);
        }
    }
}
