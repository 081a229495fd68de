package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Durandal's parry and its three responses, loaded from JSON. The parry window and timings are
 * shared by the Mimicry, Yang Sword and Long Sheng Jiu Zi defenses.
 */
public record DurandalParryDefinition(
        double activeSeconds,
        double recoverySeconds,
        double counterSeconds,
        double counterHitSeconds,
        double deflectSeconds,
        double backstepSeconds,
        double backstepDistance
) {
    /**
     * Must come before the actions, because static fields initialise in textual order and they
     * read this instance.
     */
    public static final DurandalParryDefinition INSTANCE = load();

    /** Active window followed by recovery, in one stage without markers. */
    public static final ActionDefinition PARRY = passive("carmen:durandal_parry", "parry",
            INSTANCE.activeSeconds + INSTANCE.recoverySeconds);
    /** The successful melee response: one outward stroke whose "cut" lands at counterHitSeconds. */
    public static final ActionDefinition COUNTER = new ActionDefinition("carmen:durandal_counter",
            List.of(ActionDefinition.Stage.attack("counter", INSTANCE.counterSeconds, 0.0,
                    List.of(new ActionDefinition.Marker("cut", INSTANCE.counterHitSeconds)))));
    public static final ActionDefinition DEFLECT = passive("carmen:durandal_deflect", "deflect",
            INSTANCE.deflectSeconds);
    public static final ActionDefinition BACKSTEP = passive("carmen:durandal_backstep", "backstep",
            INSTANCE.backstepSeconds);

    public DurandalParryDefinition {
        // Every value must be finite and strictly positive.
        if (Stream.of(activeSeconds, recoverySeconds, counterSeconds, counterHitSeconds,
                deflectSeconds, backstepSeconds, backstepDistance)
                .anyMatch(value -> !Double.isFinite(value) || value <= 0)) {
            throw new IllegalArgumentException("Invalid Durandal parry configuration");
        }
        // The counter's contact must land inside the counter.
        if (counterHitSeconds >= counterSeconds) {
            throw new IllegalArgumentException("Durandal counter must strike before it recovers");
        }
    }

    /**
     * The parry window is half-open: it covers elapsed seconds in [0, activeSeconds).
     */
    public boolean active(double elapsedSeconds) {
        return elapsedSeconds >= 0 && elapsedSeconds < activeSeconds;
    }

    private static ActionDefinition passive(String id, String stage, double seconds) {
        return new ActionDefinition(id, List.of(ActionDefinition.Stage.attack(stage, seconds, 0.0, List.of())));
    }

    /**
     * A missing resource or a JSON body that parses to null throws NullPointerException, which
     * fails class initialisation.
     */
    private static DurandalParryDefinition load() {
        try (InputStream input = DurandalParryDefinition.class
                .getResourceAsStream("/assets/carmen/roland/durandal_parry.json")) {
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8), DurandalParryDefinition.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Durandal parry configuration", exception);
        }
    }
}
