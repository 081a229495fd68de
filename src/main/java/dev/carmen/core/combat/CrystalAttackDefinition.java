/*
 * Loads the Crystal two-cut timings and hit-area sizes from a bundled JSON resource with Gson when
 * the class is first initialized, validates them, and turns them into action definitions.
 * flowAction builds two attack stages linked by a Transition. action builds the same two cuts
 * through the full Stage constructor. ACTION is the flow form with the JSON's
 * crystalSpeedMultiplier as base speed, while the public builders use base speed 1. INSTANCE must
 * stay above ACTION, which calls into it.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public record CrystalAttackDefinition(
        double firstHitSeconds,
        double transferSeconds,
        double secondHitSeconds,
        double animationSeconds,
        double continueSeconds,
        double returnSeconds,
        double radius,
        double arcDegrees,
        double heightBelow,
        double heightAbove,
        double crystalSpeedMultiplier
) {
    public static final CrystalAttackDefinition INSTANCE = load();
    public static final ActionDefinition ACTION = INSTANCE.flowAction(
            "carmen:crystal_slash", INSTANCE.crystalSpeedMultiplier);

    /**
     * Finiteness is checked first, then the timeline must be strictly ordered: firstHit < transfer
     * < secondHit < animation, for example 0.2, 0.4, 0.6, 0.9. arcDegrees must lie in (0, 180].
     * continueSeconds and heightBelow may be zero.
     */
    public CrystalAttackDefinition {
        if (Stream.of(firstHitSeconds, transferSeconds, secondHitSeconds, animationSeconds,
                continueSeconds, returnSeconds, radius, arcDegrees, heightBelow, heightAbove,
                crystalSpeedMultiplier).anyMatch(value -> !Double.isFinite(value))) {
            throw new IllegalArgumentException("Nonfinite Crystal configuration");
        }
        if (firstHitSeconds <= 0 || firstHitSeconds >= transferSeconds
                || transferSeconds >= secondHitSeconds || secondHitSeconds >= animationSeconds
                || continueSeconds < 0 || returnSeconds <= 0
                || radius <= 0 || arcDegrees <= 0 || arcDegrees > 180
                || heightBelow < 0 || heightAbove <= 0 || crystalSpeedMultiplier <= 0) {
            throw new IllegalArgumentException("Invalid Crystal timing or range");
        }
    }

    public ActionDefinition action(String id) {
        return action(id, 1);
    }

    public ActionDefinition flowAction(String id) {
        return flowAction(id, 1);
    }

    /**
     * main_cut lasts transferSeconds + returnSeconds, with its cut at firstHitSeconds. free_cut
     * lasts the rest of the animation, and its marker is rebased to the stage start. For example,
     * transfer 0.4, secondHit 0.6 and animation 0.9 give a 0.5 s stage with a cut at 0.2.
     */
    private ActionDefinition flowAction(String id, double baseSpeed) {
        return new ActionDefinition(id, List.of(
                ActionDefinition.Stage.attack("main_cut", transferSeconds + returnSeconds, 0,
                        List.of(new ActionDefinition.Marker("cut", firstHitSeconds))),
                ActionDefinition.Stage.attack("free_cut", animationSeconds - transferSeconds, 0,
                        List.of(new ActionDefinition.Marker("cut", secondHitSeconds - transferSeconds)))),
                true, baseSpeed, List.of(new ActionDefinition.Transition(0, transferSeconds, transferSeconds)));
    }

    /**
     * Passes the same two cuts to the six-argument Stage constructor. main_cut gets 0,
     * transferSeconds, continueSeconds and returnSeconds. free_cut gets transferSeconds,
     * animationSeconds and two zeros, with its cut again rebased by transferSeconds. No transition
     * list is passed.
     */
    private ActionDefinition action(String id, double baseSpeed) {
        return new ActionDefinition(id, List.of(
                new ActionDefinition.Stage("main_cut", 0, transferSeconds,
                        continueSeconds, returnSeconds,
                        List.of(new ActionDefinition.Marker("cut", firstHitSeconds))),
                new ActionDefinition.Stage("free_cut", transferSeconds, animationSeconds, 0, 0,
                        List.of(new ActionDefinition.Marker(
                                "cut", secondHitSeconds - transferSeconds)))),
                true, baseSpeed);
    }

    private static CrystalAttackDefinition load() {
        try (var input = CrystalAttackDefinition.class
                .getResourceAsStream("/assets/carmen/roland/crystal_combat.json")) {
            // A missing resource or a null parse result throws NullPointerException, which the
            // IOException handler does not wrap.
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8), CrystalAttackDefinition.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Crystal combat configuration", exception);
        }
    }
}
