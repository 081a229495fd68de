/*
 * Reads the giant hands' timing and tremor settings once from a bundled JSON resource into
 * INSTANCE during class initialization, so a missing or malformed file fails that initialization.
 * The slam methods map real elapsed time onto the clip's release-to-contact span through a freshly
 * built ActionTimeMap. tremorOffset combines YangHandState's phase and ticks with a smoothstep
 * charge strength to shake each hand along three axes.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.joml.Vector3f;

/** Runtime timing and tremor settings for the giant hands, loaded from JSON. */
public record YangHandMotion(
        double chargePoseSeconds,
        double releaseSeconds,
        double contactSeconds,
        double durationSeconds,
        double strokeSpeed,
        double minimumChargeSeconds,
        double maximumChargeSeconds,
        Tremor tremor
) {
    /**
     * YangHandState derives its charge limits and SLAM length from this value, so a load failure
     * also stops that class from initializing.
     */
    public static final YangHandMotion INSTANCE = load();

    /** Per-axis tremor amplitudes and frequencies, with charge strength and release fade. */
    public record Tremor(List<Double> amplitude, List<Double> frequency, double rightPhase,
                         double minimumStrength, double releaseFadeSeconds) {
        public Tremor {
            // List.copyOf makes the axis lists unmodifiable and throws on a null list or a null
            // entry; exactly three entries, one per axis, are required.
            amplitude = List.copyOf(amplitude);
            frequency = List.copyOf(frequency);
            if (amplitude.size() != 3 || frequency.size() != 3
                    || amplitude.stream().anyMatch(value -> !Double.isFinite(value) || value < 0.0)
                    || frequency.stream().anyMatch(value -> !Double.isFinite(value) || value <= 0.0)
                    || !Double.isFinite(rightPhase) || !Double.isFinite(minimumStrength)
                    || minimumStrength < 0.0 || minimumStrength > 1.0
                    || !Double.isFinite(releaseFadeSeconds) || releaseFadeSeconds <= 0.0)
                throw new IllegalArgumentException("Invalid giant hand tremor");
        }
    }

    public YangHandMotion {
        for (double value : new double[] {chargePoseSeconds, releaseSeconds, contactSeconds,
                durationSeconds, strokeSpeed, minimumChargeSeconds, maximumChargeSeconds})
            if (!Double.isFinite(value) || value <= 0.0)
                throw new IllegalArgumentException("Invalid giant hand motion");
        Objects.requireNonNull(tremor);
        // Stages must run charge pose ≤ release < contact < duration, and the release fade may
        // last no longer than the release-to-contact source span divided by strokeSpeed.
        if (chargePoseSeconds > releaseSeconds || releaseSeconds >= contactSeconds
                || contactSeconds >= durationSeconds || minimumChargeSeconds >= maximumChargeSeconds
                || tremor.releaseFadeSeconds() > (contactSeconds - releaseSeconds) / strokeSpeed)
            throw new IllegalArgumentException("Invalid giant hand motion stages");
    }

    private ActionTimeMap stroke() {
        return new ActionTimeMap(0.0, contactSeconds - releaseSeconds, strokeSpeed);
    }

    /** Maps elapsed slam time onto source animation seconds, capped at the clip's end. */
    public double slamSourceSeconds(double elapsed) {
        // Negative elapsed time counts as zero, and releaseSeconds is added so the slam plays from
        // the release pose onward.
        return Math.min(durationSeconds, releaseSeconds + stroke().sourceSeconds(Math.max(0.0, elapsed)));
    }

    public double slamContactDelay() {
        return stroke().elapsedSeconds(contactSeconds - releaseSeconds);
    }

    public double slamDuration() {
        // YangHandState uses this as the SLAM phase length.
        return stroke().elapsedSeconds(durationSeconds - releaseSeconds);
    }

    private static double smooth(double value) {
        // Clamped smoothstep: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5 and 1 gives 1, with
        // zero slope at both ends.
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private double strength(double chargeSeconds) {
        // The first factor ramps in over the minimum charge, and the second rises linearly from
        // minimumStrength to 1 between the minimum and maximum charge. For example, with limits of
        // 1 s and 3 s and minimumStrength 0.4, a 0.5 s charge gives 0.5 × 0.4 = 0.2, and a 2 s
        // charge gives 1 × 0.7 = 0.7.
        return smooth(chargeSeconds / minimumChargeSeconds)
                * (tremor.minimumStrength() + (1.0 - tremor.minimumStrength())
                * Math.clamp((chargeSeconds - minimumChargeSeconds)
                / (maximumChargeSeconds - minimumChargeSeconds), 0.0, 1.0));
    }

    /** Per-hand tremor offset while charging and during the slam's release fade. */
    public Vector3f tremorOffset(YangHandState state, double tick, boolean left) {
        double elapsed = Math.max(0.0, tick - state.phaseTick()) / 20.0;
        if (!state.active()) return new Vector3f();
        double amount;
        double waveSeconds;
        if (state.phase() == YangHandState.Phase.CHARGE) {
            amount = strength(elapsed);
            // Absolute time keeps the wave continuous, and when phaseTick is the tick the slam
            // began, the frozen slam wave time starts from this same sine value.
            waveSeconds = tick / 20.0;
        } else if (state.phase() == YangHandState.Phase.SLAM && elapsed < tremor.releaseFadeSeconds()) {
            // The stored charge is raised to at least the minimum so the ramp-in factor is 1, and
            // the fade then takes the amount smoothly to zero while each axis holds a fixed sine
            // value.
            amount = strength(Math.max(minimumChargeSeconds, state.chargeTicks() / 20.0))
                    * (1.0 - smooth(elapsed / tremor.releaseFadeSeconds()));
            waveSeconds = state.phaseTick() / 20.0;
        } else return new Vector3f();

        float[] offset = new float[3];
        for (int axis = 0; axis < 3; axis++)
            offset[axis] = (float) (amount * tremor.amplitude().get(axis)
                    * Math.sin(2.0 * Math.PI * tremor.frequency().get(axis) * waveSeconds
                    + (left ? 0.0 : tremor.rightPhase())));
        // Mirror the x offset for the right hand.
        if (!left) offset[0] = -offset[0];
        return new Vector3f(offset[0], offset[1], offset[2]);
    }

    private static YangHandMotion load() {
        try (var input = YangHandMotion.class.getResourceAsStream(
                 "/assets/carmen/yang_giant_hands/runtime_motion.json")) {
            // A missing resource fails with the message below, and an empty document parses to
            // null and fails requireNonNull. An IOException from closing the stream is rethrown as
            // IllegalStateException.
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(Objects.requireNonNull(input, "Missing giant hand runtime motion"),
                            StandardCharsets.UTF_8), YangHandMotion.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load giant hand motion", exception);
        }
    }
}
