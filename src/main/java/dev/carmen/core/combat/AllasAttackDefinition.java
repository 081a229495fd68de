/*
 * Loads the Allas thrust timings and hit geometry from a bundled JSON resource with Gson when the
 * class is first initialized, and builds a one-stage thrust action from them. The compact
 * constructor validates every value. A missing resource, an empty document or a rejected value
 * fails class initialization. INSTANCE must be set before ACTION, because ACTION reads INSTANCE's
 * fields.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public record AllasAttackDefinition(
        double hitSeconds,
        double attackSeconds,
        double repeatOpenSeconds,
        double range,
        double radius,
        double speedMultiplier
) {
    /**
     * Static fields initialize top to bottom, so this has to stay above ACTION; if it were moved
     * below, ACTION would read a null INSTANCE.
     */
    public static final AllasAttackDefinition INSTANCE = load();
    /**
     * Builds a single "thrust" stage lasting attackSeconds, with a "thrust" marker at hitSeconds.
     * speedMultiplier and repeatOpenSeconds are passed straight through from the JSON.
     */
    public static final ActionDefinition ACTION = new ActionDefinition("carmen:allas_thrust",
            List.of(ActionDefinition.Stage.attack(
                    "thrust", INSTANCE.attackSeconds, 0,
                    List.of(new ActionDefinition.Marker("thrust", INSTANCE.hitSeconds)))),
            true, INSTANCE.speedMultiplier, List.of(), INSTANCE.repeatOpenSeconds);

    public AllasAttackDefinition {
        // Each of the six values must be finite and strictly positive. NaN and infinities fail the
        // isFinite test.
        if (Stream.of(hitSeconds, attackSeconds, repeatOpenSeconds, range, radius, speedMultiplier)
                .anyMatch(value -> !Double.isFinite(value) || value <= 0)) {
            throw new IllegalArgumentException("Invalid Allas configuration");
        }
        // Requires strict order hitSeconds < repeatOpenSeconds < attackSeconds. For example, 0.3,
        // 0.5 and 0.8 pass, while equal values are rejected.
        if (hitSeconds >= repeatOpenSeconds || repeatOpenSeconds >= attackSeconds) {
            throw new IllegalArgumentException("Allas requires impact before recovery input and completion");
        }
    }

    private static AllasAttackDefinition load() {
        try (var input = AllasAttackDefinition.class
                .getResourceAsStream("/assets/carmen/roland/allas_combat.json")) {
            // A missing resource or a null parse result throws NullPointerException here. That
            // exception is not an IOException, so the catch below does not wrap it.
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8), AllasAttackDefinition.class));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Allas combat configuration", failure);
        }
    }
}
