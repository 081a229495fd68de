/*
 * Reads timing, range and speed tuning for the Logic revolver and shotgun from a bundled JSON
 * resource at class initialization. From it, three action definitions are derived: a single
 * revolver shot, a single shotgun shot and a three-shot shotgun burst.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public record LogicAttackDefinition(
        double revolverHitSeconds, double revolverSeconds,
        double shotgunHitSeconds, double shotgunSeconds,
        double shotgunRange, double shotgunArcDegrees,
        double revolverSpeedMultiplier, double shotgunSpeedMultiplier,
        double burstSpeedMultiplier, double burstCooldownSeconds) {

    /**
     * Must stay declared before REVOLVER, SHOTGUN and BURST, because static fields initialize in
     * order and those three call methods on INSTANCE.
     */
    public static final LogicAttackDefinition INSTANCE = load();
    public static final ActionDefinition REVOLVER = INSTANCE.shot(
            "revolver", INSTANCE.revolverSeconds, INSTANCE.revolverHitSeconds);
    public static final ActionDefinition SHOTGUN = INSTANCE.shot(
            "shotgun", INSTANCE.shotgunSeconds, INSTANCE.shotgunHitSeconds);
    public static final ActionDefinition BURST = INSTANCE.burst();

    /**
     * Runs on every construction. Durations, range, arc, speed multipliers and cooldown must be
     * finite and positive, each hit time must fall in [0, duration) of its shot, and the arc may
     * not exceed 180 degrees.
     */
    public LogicAttackDefinition {
        for (double value : new double[] {
                revolverSeconds, shotgunSeconds, shotgunRange, shotgunArcDegrees,
                revolverSpeedMultiplier, shotgunSpeedMultiplier, burstSpeedMultiplier, burstCooldownSeconds
        }) if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException("Invalid Logic configuration");
        }
        if (!Double.isFinite(revolverHitSeconds) || !Double.isFinite(shotgunHitSeconds)
                || revolverHitSeconds < 0.0 || shotgunHitSeconds < 0.0
                || revolverHitSeconds >= revolverSeconds || shotgunHitSeconds >= shotgunSeconds
                || shotgunArcDegrees > 180.0) {
            throw new IllegalArgumentException("Invalid Logic timing or cone");
        }
    }

    /**
     * One attack stage of the given duration with a fire marker at the hit time; any name other
     * than revolver takes the shotgun speed multiplier.
     */
    private ActionDefinition shot(String name, double duration, double hit) {
        return new ActionDefinition("carmen:logic_" + name, List.of(ActionDefinition.Stage.attack(name,
                duration, 0.0, List.of(new ActionDefinition.Marker("fire", hit)))), false,
                name.equals("revolver") ? revolverSpeedMultiplier : shotgunSpeedMultiplier);
    }

    /**
     * Chains three shotgun cycles into one stage with a marker at the hit offset in each cycle.
     * With shotgunSeconds 0.8 and a hit at 0.3, markers fall at 0.3, 1.1 and 1.9 of a 2.4-second
     * stage. The hit-before-duration rule keeps each marker inside its own cycle.
     */
    private ActionDefinition burst() {
        return new ActionDefinition("carmen:logic_shotgun_burst", List.of(ActionDefinition.Stage.attack("shotgun",
                shotgunSeconds * 3.0, 0.0, List.of(
                new ActionDefinition.Marker("fire_1", shotgunHitSeconds),
                new ActionDefinition.Marker("fire_2", shotgunSeconds + shotgunHitSeconds),
                new ActionDefinition.Marker("fire_3", shotgunSeconds * 2.0 + shotgunHitSeconds)))), false,
                burstSpeedMultiplier);
    }

    private static LogicAttackDefinition load() {
        try (InputStream stream = LogicAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/logic_combat.json")) {
            // A missing resource or a null parse result fails with NullPointerException, so
            // INSTANCE is never left null.
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(stream), StandardCharsets.UTF_8), LogicAttackDefinition.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Logic combat configuration", e);
        }
    }
}
