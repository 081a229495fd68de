/*
 * Loads the Crystal dash charge window, recovery time, impact delay and hit-box sizes from a
 * bundled JSON resource when the class is first initialized, and validates them. It derives a
 * charge action and a dash action. distance maps how long the charge was held onto a dash length,
 * linearly between minimumDistance and maximumDistance. INSTANCE must precede CHARGE and ACTION,
 * which both read its fields.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public record CrystalDashDefinition(
        double minimumChargeSeconds,
        double maximumChargeSeconds,
        double recoverySeconds,
        double impactDelaySeconds,
        double minimumDistance,
        double maximumDistance,
        double width,
        double heightBelow,
        double heightAbove
) {
    public static final CrystalDashDefinition INSTANCE = load();
    public static final ActionDefinition CHARGE = INSTANCE.chargeAction();
    public static final ActionDefinition ACTION = INSTANCE.action();

    public CrystalDashDefinition {
        // First every value must be finite and nonnegative. Then the stricter rules apply: maximum
        // charge must exceed minimum charge, and the impact delay must lie in (0,
        // recoverySeconds]. maximumDistance may equal minimumDistance, and heightBelow may be
        // zero.
        if (Stream.of(minimumChargeSeconds, maximumChargeSeconds, recoverySeconds,
                impactDelaySeconds, minimumDistance, maximumDistance, width,
                heightBelow, heightAbove).anyMatch(value -> !Double.isFinite(value) || value < 0)) {
            throw new IllegalArgumentException("Invalid Crystal dash configuration");
        }
        if (minimumChargeSeconds <= 0 || maximumChargeSeconds <= minimumChargeSeconds
                || recoverySeconds <= 0 || impactDelaySeconds <= 0
                || impactDelaySeconds > recoverySeconds || minimumDistance <= 0
                || maximumDistance < minimumDistance || width <= 0 || heightAbove <= 0) {
            throw new IllegalArgumentException("Crystal dash requires bounded charge and positive recovery/range");
        }
    }

    /**
     * The dash stage length is the recovery time, which the constructor keeps at or above
     * impactDelaySeconds.
     */
    public double animationSeconds() {
        return recoverySeconds;
    }

    public double distance(double chargeSeconds) {
        if (!Double.isFinite(chargeSeconds)) {
            throw new IllegalArgumentException("Nonfinite Crystal charge time");
        }
        // The divisor is positive because maximumChargeSeconds > minimumChargeSeconds. For
        // example, a charge of 0.5 to 1.5 s mapped onto 4 to 10 blocks gives 7 for 1.0 s. Anything
        // under 0.5 s, including negative times, gives 4, and anything over 1.5 s gives 10.
        double progress = Math.clamp((chargeSeconds - minimumChargeSeconds)
                / (maximumChargeSeconds - minimumChargeSeconds), 0, 1);
        return minimumDistance + (maximumDistance - minimumDistance) * progress;
    }

    private ActionDefinition chargeAction() {
        // A single charge stage lasting maximumChargeSeconds, with 0.05 as its third argument. Its
        // markers sit at 0, minimumChargeSeconds and maximumChargeSeconds, all inside the stage.
        return new ActionDefinition("carmen:crystal_dash_charge", List.of(
                ActionDefinition.Stage.attack("charge", maximumChargeSeconds, 0.05, List.of(
                        new ActionDefinition.Marker("prepare", 0),
                        new ActionDefinition.Marker("minimum", minimumChargeSeconds),
                        new ActionDefinition.Marker("maximum", maximumChargeSeconds)))));
    }

    private ActionDefinition action() {
        // The release marker sits at 0 and the impact marker at impactDelaySeconds. The impact
        // always falls inside the stage, because the constructor rejects a delay longer than the
        // recovery time.
        return new ActionDefinition("carmen:crystal_dash", List.of(ActionDefinition.Stage.attack(
                "dash", animationSeconds(), 0, List.of(
                        new ActionDefinition.Marker("release", 0),
                        new ActionDefinition.Marker("impact", impactDelaySeconds)))));
    }

    private static CrystalDashDefinition load() {
        try (var input = CrystalDashDefinition.class
                .getResourceAsStream("/assets/carmen/roland/crystal_dash.json")) {
            // A missing resource or a null parse result surfaces as NullPointerException, not as
            // the wrapped IllegalStateException.
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8), CrystalDashDefinition.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Crystal dash configuration", exception);
        }
    }
}
