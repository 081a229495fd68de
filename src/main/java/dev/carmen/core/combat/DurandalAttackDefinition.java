package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Durandal's three-stroke sword combo (slash, reverse, thrust) and thrust reach, loaded from JSON. */
public record DurandalAttackDefinition(double slashSeconds, double slashHitSeconds,
        double slashTransferSeconds, double reverseSeconds, double reverseHitSeconds,
        double reverseTransferSeconds, double thrustSeconds, double thrustHitSeconds,
        double thrustRange) {
    /**
     * NaN is rejected first, since it would slip through every ordering comparison below.
     */
    public DurandalAttackDefinition {
        for (double value : new double[]{slashSeconds, slashHitSeconds, slashTransferSeconds,
                reverseSeconds, reverseHitSeconds, reverseTransferSeconds, thrustSeconds,
                thrustHitSeconds, thrustRange}) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite Durandal timing");
        }
        // Slash and reverse need 0 < hit < transfer < seconds. The thrust is last and has no
        // transfer, so only 0 < hit < seconds applies.
        if (slashHitSeconds <= 0.0 || slashHitSeconds >= slashTransferSeconds
                || slashTransferSeconds >= slashSeconds || reverseHitSeconds <= 0.0
                || reverseHitSeconds >= reverseTransferSeconds
                || reverseTransferSeconds >= reverseSeconds || thrustHitSeconds <= 0.0
                || thrustHitSeconds >= thrustSeconds || thrustRange <= 0.0) {
            throw new IllegalArgumentException("Durandal cuts must precede branching and recovery");
        }
    }

    /**
     * Three stages, each with one "cut" marker. Each transfer time is both the input close and
     * the execute time of its transition.
     */
    private ActionDefinition action() {
        return new ActionDefinition("carmen:durandal_slash", List.of(
                stroke("slash", slashSeconds, slashHitSeconds),
                stroke("reverse", reverseSeconds, reverseHitSeconds),
                stroke("thrust", thrustSeconds, thrustHitSeconds)), false,
                1.0, List.of(
                new ActionDefinition.Transition(0.0, slashTransferSeconds, slashTransferSeconds),
                new ActionDefinition.Transition(0.0, reverseTransferSeconds, reverseTransferSeconds)));
    }

    private static ActionDefinition.Stage stroke(String id, double seconds, double hit) {
        return ActionDefinition.Stage.attack(id, seconds, 0.0,
                List.of(new ActionDefinition.Marker("cut", hit)));
    }

    /**
     * INSTANCE must stay above ACTION, because static fields initialise in order.
     */
    public static final DurandalAttackDefinition INSTANCE = load();
    public static final ActionDefinition ACTION = INSTANCE.action();

    /**
     * A missing resource or a null parse result throws NullPointerException.
     */
    private static DurandalAttackDefinition load() {
        try (InputStream input = DurandalAttackDefinition.class
                .getResourceAsStream("/assets/carmen/roland/durandal_combat.json")) {
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8),
                    DurandalAttackDefinition.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Durandal combat configuration", e);
        }
    }
}
