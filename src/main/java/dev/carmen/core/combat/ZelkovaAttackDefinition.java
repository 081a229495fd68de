/*
 * Reads Zelkova's double chop timing, cooldown and damage from a bundled JSON resource into
 * INSTANCE during class initialization. It then builds ACTION, a one-stage action whose length and
 * chop marker come from that data. INSTANCE is declared first, so it is set before ACTION reads
 * it.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Zelkova double chop settings, loaded from JSON. */
public record ZelkovaAttackDefinition(
        double animationSeconds,
        double hitSeconds,
        double cooldownSeconds,
        float damage
) {
    public static final ZelkovaAttackDefinition INSTANCE = load();

    /** Single-stage double chop timeline with its hit marker. */
    public static final ActionDefinition ACTION = new ActionDefinition(
            "carmen:zelkova_double_chop",
            List.of(ActionDefinition.Stage.attack("double_chop", INSTANCE.animationSeconds(), 0,
                    List.of(new ActionDefinition.Marker("chop", INSTANCE.hitSeconds())))),
            false, 1);

    public ZelkovaAttackDefinition {
        // The chop must fall strictly inside the animation: 0.4 s within 0.8 s is accepted, but
        // 0.8 s is not.
        if (!Double.isFinite(animationSeconds) || animationSeconds <= 0
                || !Double.isFinite(hitSeconds) || hitSeconds <= 0 || hitSeconds >= animationSeconds
                || !Double.isFinite(cooldownSeconds) || cooldownSeconds <= 0
                || !Float.isFinite(damage) || damage <= 0)
            throw new IllegalArgumentException("Invalid Zelkova double chop settings");
    }

    private static ZelkovaAttackDefinition load() {
        try (var stream = ZelkovaAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/zelkova_combat.json")) {
            // A missing resource or an empty document fails requireNonNull without a message, and
            // an IOException from closing the stream becomes an IllegalStateException.
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8),
                    ZelkovaAttackDefinition.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Zelkova combat configuration", e);
        }
    }
}
