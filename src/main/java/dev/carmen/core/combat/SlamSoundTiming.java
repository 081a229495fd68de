/*
 * Works out the sound markers and swing pitch for a split slam. The swing sound starts a fixed
 * DOWNSTROKE_SECONDS before the impact marker, and its pitch is scaled so the sample length, read
 * once from a JSON resource, fits that gap at the current playback speed.
 */
package dev.carmen.core.combat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Marker and pitch timing for the split slam swing and impact sounds. */
public final class SlamSoundTiming {
    /** Time between the swing sound and the impact. */
    public static final double DOWNSTROKE_SECONDS = 0.3;
    /** Length of the swing sound sample, read from slam_sound.json. */
    private static final double SAMPLE_SECONDS = loadSampleSeconds();

    /**
     * Rejects hits earlier than the downstroke, allowing 1e-9 for rounding. The max keeps a hit
     * inside that tolerance from giving a negative swing time. For example, a hit at 0.75 s puts
     * slam_swing at 0.45 s.
     */
    public static List<ActionDefinition.Marker> markers(String impact, double hitSeconds) {
        if (!Double.isFinite(hitSeconds) || hitSeconds + 1.0e-9 < DOWNSTROKE_SECONDS)
            throw new IllegalArgumentException("Slam must preserve its authored downstroke before contact");
        return List.of(new ActionDefinition.Marker("slam_swing", Math.max(0.0, hitSeconds - DOWNSTROKE_SECONDS)),
                new ActionDefinition.Marker(impact, hitSeconds));
    }

    /** Pitch that fits the swing sample into the downstroke at the given speed. */
    public static float swingPitch(double capturedSpeed) {
        if (!Double.isFinite(capturedSpeed) || capturedSpeed <= 0)
            throw new IllegalArgumentException("Invalid slam sound speed");
        // Sample-to-downstroke ratio times speed, clamped to 0.5..2.0. For example, a 0.45 s
        // sample at speed 1.0 gives 1.5, and at speed 2.0 the result of 3.0 is clamped to 2.0.
        return (float) Math.clamp(
                SAMPLE_SECONDS / DOWNSTROKE_SECONDS * capturedSpeed, 0.5, 2.0);
    }

    public static double swingSampleSeconds() { return SAMPLE_SECONDS; }

    /**
     * The value must be finite, positive and at most one second. A missing key makes get return
     * null, so getAsDouble throws NullPointerException, and a non-object root makes
     * getAsJsonObject throw.
     */
    private static double loadSampleSeconds() {
        try (InputStream input = SlamSoundTiming.class.getResourceAsStream(
                "/assets/carmen/roland/slam_sound.json")) {
            if (input == null) throw new IllegalStateException("Missing split slam sound timing");
            double seconds = JsonParser.parseReader(new InputStreamReader(
                            input, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("swingSampleSeconds").getAsDouble();
            if (!Double.isFinite(seconds) || seconds <= 0 || seconds > 1)
                throw new IllegalStateException("Invalid split slam swing duration");
            return seconds;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load slam sound timing", failure);
        }
    }

    private SlamSoundTiming() {}
}
