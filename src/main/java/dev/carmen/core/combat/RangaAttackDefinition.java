/*
 * Loads the Ranga thrust and backstab numbers from a bundled JSON resource into a validated
 * record, and builds two action definitions whose stage lengths and hit markers come from the
 * Crystal attack timings. The three-stage combo links its stages with transitions of transfer
 * length. The backstab reuses the combo's third stage as a one-stage action with its flag set
 * false and the same base speed. Static fields initialize top to bottom: INSTANCE loads first,
 * then D, then ACTION, and BACKSTAB reads ACTION, so BACKSTAB must stay declared after ACTION.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Thrust and backstab values; stage timing comes from CrystalAttackDefinition. */
public record RangaAttackDefinition(
        double thrustRange, double thrustRadius, double backstabRange,
        double backstabCooldownSeconds, float backstabDamage, double backstabFovDegrees) {
    public static final RangaAttackDefinition INSTANCE = load();
    private static final CrystalAttackDefinition D = CrystalAttackDefinition.INSTANCE;

    /**
     * The first two stages each last transfer plus return seconds and cut at the first hit time.
     * The thrust covers the rest of the Crystal animation after the transfer, so its cut marker is
     * moved back by transferSeconds to stay on the second-hit instant. For example, a 0.5 s
     * transfer and a 0.8 s second hit put the thrust's cut 0.3 s into its stage.
     */
    public static final ActionDefinition ACTION = new ActionDefinition(
            "carmen:ranga_slash",
            List.of(
                    ActionDefinition.Stage.attack("claw_swipe",
                            D.transferSeconds() + D.returnSeconds(), 0.0,
                            List.of(new ActionDefinition.Marker(
                                    "cut", D.firstHitSeconds()))),
                    ActionDefinition.Stage.attack("dagger_sweep",
                            D.transferSeconds() + D.returnSeconds(), 0.0,
                            List.of(new ActionDefinition.Marker(
                                    "cut", D.firstHitSeconds()))),
                    ActionDefinition.Stage.attack("dagger_thrust",
                            D.animationSeconds() - D.transferSeconds(), 0.0,
                            List.of(new ActionDefinition.Marker("cut",
                                    D.secondHitSeconds() - D.transferSeconds())))
            ),
            true,
            1.0,
            List.of(new ActionDefinition.Transition(
                            0.0, D.transferSeconds(), D.transferSeconds()),
                    new ActionDefinition.Transition(
                            0.0, D.transferSeconds(), D.transferSeconds())));

    /**
     * Shares the thrust stage object at index 2, so any change to the combo's third stage also
     * changes the backstab.
     */
    public static final ActionDefinition BACKSTAB = new ActionDefinition(
            "carmen:ranga_backstab",
            List.of(ACTION.stages().get(2)),
            false,
            ACTION.baseSpeed());

    /**
     * Rejects NaN, infinities, zero and negatives for every field, and caps the field of view at
     * 180 degrees, so a bad resource value throws while loading.
     */
    public RangaAttackDefinition {
        if (!Double.isFinite(thrustRange) || thrustRange <= 0
                || !Double.isFinite(thrustRadius) || thrustRadius <= 0)
            throw new IllegalArgumentException("Invalid Ranga thrust range");
        if (!Double.isFinite(backstabRange) || backstabRange <= 0
                || !Double.isFinite(backstabCooldownSeconds)
                || backstabCooldownSeconds <= 0
                || !Float.isFinite(backstabDamage) || backstabDamage <= 0
                || !Double.isFinite(backstabFovDegrees)
                || backstabFovDegrees <= 0 || backstabFovDegrees > 180)
            throw new IllegalArgumentException("Invalid Ranga backstab settings");
    }

    /**
     * A missing resource fails the inner requireNonNull, and an empty document makes fromJson
     * return null, which the outer requireNonNull rejects. Only IOException is wrapped as
     * IllegalStateException.
     */
    private static RangaAttackDefinition load() {
        try (InputStream stream = RangaAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/ranga_combat.json")) {
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(stream), StandardCharsets.UTF_8),
                    RangaAttackDefinition.class));
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot load Ranga combat configuration", exception);
        }
    }
}
