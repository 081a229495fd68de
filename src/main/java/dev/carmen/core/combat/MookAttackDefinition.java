/*
 * Loads Mook's draw timings from a JSON resource and builds two single-stage actions that share
 * its speed multiplier. One is the full draw with cut, followup and close markers; the other is a
 * shorter quick draw with only the cut. The compact constructor enforces the timing order, so a
 * bad resource stops class initialization.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Mook's draw: cut, followup, pause, close, then recovery. */
public record MookAttackDefinition(double hitSeconds, double pauseStartSeconds, double pauseEndSeconds,
        double closeSeconds, double attackSeconds, double range, double arcDegrees,
        double speedMultiplier) {
    public MookAttackDefinition {
        // Every value, including range, arc and speed, must be finite and positive.
        for (double value : new double[]{hitSeconds, pauseStartSeconds, pauseEndSeconds,
                closeSeconds, attackSeconds, range, arcDegrees, speedMultiplier}) {
            if (!Double.isFinite(value) || value <= 0.0) {
                throw new IllegalArgumentException("Invalid Mook configuration");
            }
        }
        // Requires the strict order hit < pause start < pause end < close < total length, with the
        // arc capped at 180 degrees.
        if (hitSeconds >= pauseStartSeconds || pauseStartSeconds >= pauseEndSeconds
                || pauseEndSeconds >= closeSeconds || closeSeconds >= attackSeconds
                || arcDegrees > 180.0) {
            throw new IllegalArgumentException("Mook requires cut, near-closed pause, accelerated close, then recovery");
        }
    }

    public double followupSeconds() {
        // The followup trails the cut by 0.09 seconds but never goes past the pause start. With
        // hit 0.3, a pause start of 0.5 gives 0.39 and a pause start of 0.35 gives 0.35.
        return Math.min(hitSeconds + 0.09, pauseStartSeconds);
    }

    public static final MookAttackDefinition INSTANCE = load();
    /**
     * Declared after INSTANCE because it reads the loaded timings.
     */
    public static final ActionDefinition ACTION = new ActionDefinition("carmen:mook_draw",
            List.of(ActionDefinition.Stage.attack("draw", INSTANCE.attackSeconds, 0.0, List.of(
                    new ActionDefinition.Marker("cut", INSTANCE.hitSeconds),
                    new ActionDefinition.Marker("followup", INSTANCE.followupSeconds()),
                    new ActionDefinition.Marker("close", INSTANCE.closeSeconds)))),
            false, INSTANCE.speedMultiplier);
    public static final double QUICK_SECONDS = 1.02;
    /**
     * Reuses the "draw" stage id with a fixed 1.02-second length.
     */
    public static final ActionDefinition QUICK = new ActionDefinition("carmen:mook_quick",
            List.of(ActionDefinition.Stage.attack("draw", QUICK_SECONDS, 0.0,
                    List.of(new ActionDefinition.Marker("cut", INSTANCE.hitSeconds)))),
            false, INSTANCE.speedMultiplier);

    private static MookAttackDefinition load() {
        try (InputStream input = MookAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/mook_combat.json")) {
            return java.util.Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    java.util.Objects.requireNonNull(input), StandardCharsets.UTF_8),
                    MookAttackDefinition.class));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Mook combat configuration", failure);
        }
    }
}
