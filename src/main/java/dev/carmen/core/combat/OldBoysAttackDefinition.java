/*
 * Holds the timing and reach tuning for a two-stage slam-then-rise attack, loaded once from a
 * bundled JSON resource. ACTION is built from INSTANCE during class initialization, so it must
 * stay declared after INSTANCE. OldBoysSlamDefinition reads slamHitSeconds, transferSeconds and
 * soloRecoverySeconds from this INSTANCE to time its own release.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public record OldBoysAttackDefinition(
        double slamHitSeconds, double transferSeconds, double soloRecoverySeconds,
        double riseHitSeconds, double riseSeconds, double speedMultiplier,
        double slamForwardOffset, double slamRadius, double heightBelow, double heightAbove,
        double riseRange, double riseRadius, double launchHeight, double launchDistance) {
    public OldBoysAttackDefinition {
        // heightBelow is left out of this loop because zero is allowed for it; it is checked
        // separately below.
        for (double value : new double[] {slamHitSeconds, transferSeconds, soloRecoverySeconds, riseHitSeconds,
                riseSeconds, speedMultiplier, slamForwardOffset, slamRadius, heightAbove, riseRange,
                riseRadius, launchHeight, launchDistance})
            if (!Double.isFinite(value) || value <= 0.0D)
                throw new IllegalArgumentException("Invalid Old Boys configuration");
        if (!Double.isFinite(heightBelow) || heightBelow < 0.0D)
            throw new IllegalArgumentException("Invalid Old Boys lower height");
        // Each hit must land before its stage ends: slamHitSeconds before transferSeconds, and
        // riseHitSeconds before riseSeconds.
        if (slamHitSeconds >= transferSeconds || riseHitSeconds >= riseSeconds)
            throw new IllegalArgumentException("Old Boys impacts must precede transition and recovery");
    }

    public static final OldBoysAttackDefinition INSTANCE = load();
    /**
     * The slam stage lasts transferSeconds plus soloRecoverySeconds and places its markers at
     * slamHitSeconds. The rise stage lasts riseSeconds and places its marker at riseHitSeconds.
     * For example, transfer 0.5 and recovery 0.3 give a 0.8-second slam stage.
     */
    public static final ActionDefinition ACTION = new ActionDefinition("carmen:old_boys_attack",
            List.of(ActionDefinition.Stage.attack("slam",
                    INSTANCE.transferSeconds + INSTANCE.soloRecoverySeconds, 0.0D,
                    SlamSoundTiming.markers("slam", INSTANCE.slamHitSeconds),
                    RolandStrokeTiming.timeMap("carmen:old_boys_attack", "slam")),
                    ActionDefinition.Stage.attack("rise", INSTANCE.riseSeconds, 0.0D,
                            List.of(new ActionDefinition.Marker("rise", INSTANCE.riseHitSeconds)),
                            RolandStrokeTiming.timeMap("carmen:old_boys_attack", "rise"))),
            false, INSTANCE.speedMultiplier,
            List.of(new ActionDefinition.Transition(0.0D, INSTANCE.transferSeconds, INSTANCE.transferSeconds)));

    private static OldBoysAttackDefinition load() {
        // A missing resource fails at requireNonNull, and read errors are rethrown as
        // IllegalStateException.
        try (InputStream input = OldBoysAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/old_boys_combat.json")) {
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8),
                    OldBoysAttackDefinition.class));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Old Boys timing", failure);
        }
    }
}
