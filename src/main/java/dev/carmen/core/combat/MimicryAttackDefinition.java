/*
 * Reads the Mimicry combo's stroke timings from a bundled JSON resource when the class initializes
 * and builds a three-stage action: vertical, horizontal, then thrust. The compact constructor
 * rejects bad timings, so a broken resource stops class initialization. ACTION is built from
 * INSTANCE and must stay declared after it.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Mimicry combo timings loaded from JSON. */
public record MimicryAttackDefinition(double verticalSeconds, double verticalStrikeSeconds,
        double verticalTransferSeconds, double horizontalSeconds, double horizontalStrikeSeconds,
        double horizontalTransferSeconds, double thrustSeconds, double thrustStrikeSeconds) {
    public MimicryAttackDefinition {
        // Finiteness is checked first because a NaN makes every ordering comparison below false.
        for (double value : new double[]{verticalSeconds, verticalStrikeSeconds, verticalTransferSeconds,
                horizontalSeconds, horizontalStrikeSeconds, horizontalTransferSeconds, thrustSeconds, thrustStrikeSeconds}) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite Mimicry timing");
        }
        // Vertical and horizontal each need 0 < strike < transfer < length. The thrust ends the
        // combo, so it has no transfer and only needs 0 < strike < length.
        if (verticalStrikeSeconds <= 0.0 || verticalStrikeSeconds >= verticalTransferSeconds
                || verticalTransferSeconds >= verticalSeconds || horizontalStrikeSeconds <= 0.0
                || horizontalStrikeSeconds >= horizontalTransferSeconds
                || horizontalTransferSeconds >= horizontalSeconds || thrustStrikeSeconds <= 0.0
                || thrustStrikeSeconds >= thrustSeconds) {
            throw new IllegalArgumentException("Mimicry strikes must precede branching and natural recovery");
        }
    }

    private ActionDefinition action() {
        // Base speed is 1.0. There are two transitions, one leaving each of the first two strokes.
        // Each opens input at 0.0 and closes and executes at that stroke's transfer time.
        return new ActionDefinition("carmen:mimicry_combo", List.of(
                stroke("vertical", verticalSeconds, verticalStrikeSeconds),
                stroke("horizontal", horizontalSeconds, horizontalStrikeSeconds),
                stroke("thrust", thrustSeconds, thrustStrikeSeconds)), false,
                1.0, List.of(
                new ActionDefinition.Transition(0.0, verticalTransferSeconds, verticalTransferSeconds),
                new ActionDefinition.Transition(0.0, horizontalTransferSeconds, horizontalTransferSeconds)));
    }

    /**
     * Every stage has a return time of zero and a single "strike" marker.
     */
    private static ActionDefinition.Stage stroke(String id, double seconds, double strike) {
        return ActionDefinition.Stage.attack(id, seconds, 0.0,
                List.of(new ActionDefinition.Marker("strike", strike)));
    }

    public static final MimicryAttackDefinition INSTANCE = load();
    public static final ActionDefinition ACTION = INSTANCE.action();

    private static MimicryAttackDefinition load() {
        try (InputStream input = MimicryAttackDefinition.class
                .getResourceAsStream("/assets/carmen/kali/mimicry_combat.json")) {
            // A missing resource or a parse that yields null throws NullPointerException; only I/O
            // errors become IllegalStateException.
            return java.util.Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    java.util.Objects.requireNonNull(input), StandardCharsets.UTF_8),
                    MimicryAttackDefinition.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Mimicry action configuration", e);
        }
    }
}
