/*
 * Holds the guandao combo's four strokes and hit-shape sizes, reads them from a bundled JSON
 * resource when the class initializes, and turns them into one four-stage ActionDefinition. The
 * compact constructor checks stroke order, timing and sizes, so a bad resource stops the class
 * from initializing. ACTION is built from INSTANCE, so INSTANCE must stay declared first.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Guandao combo: two sweeps, a thrust, then a cleave.
 */
public record LongShengJiuZiAttackDefinition(List<Stroke> strokes, double sweepRadius,
        double sweepDegrees, double sweepBelow, double sweepAbove, double cleaveLength,
        double cleaveWidth, double cleaveDegrees, double thrustLength, double thrustRadius,
        double impactRadius) {
    public LongShengJiuZiAttackDefinition {
        // List.copyOf makes the list immutable and throws on a null list or element, so every
        // later step sees one fixed sequence.
        strokes = List.copyOf(strokes);
        // Comparing the whole id list fixes both count and order, so a missing, extra or
        // duplicated stroke fails here.
        if (!strokes.stream().map(Stroke::id).toList().equals(List.of(
                "sweep_left", "sweep_right", "thrust", "cleave"))) {
            throw new IllegalArgumentException("Guandao needs two sweeps, a thrust and a cleave");
        }
        for (int index = 0; index < strokes.size(); index++) {
            Stroke stroke = strokes.get(index);
            // Finiteness is checked first because a NaN makes every later comparison false and
            // would pass.
            for (double value : new double[]{stroke.seconds, stroke.windupSeconds,
                    stroke.strikeSeconds, stroke.transferSeconds, stroke.damage,
                    stroke.counterReferenceSeconds}) {
                if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite guandao stroke");
            }
            // Every stroke needs 0 < windup < strike < seconds and positive damage. Strokes that
            // lead into another also need strike < transfer < seconds, while the last one must
            // carry transfer 0.0. Example: windup 0.2, strike 0.4, transfer 0.6, seconds 0.8
            // passes.
            if (stroke.windupSeconds <= 0.0 || stroke.windupSeconds >= stroke.strikeSeconds
                    || stroke.strikeSeconds >= stroke.seconds || stroke.damage <= 0.0F
                    || (index < strokes.size() - 1
                        ? stroke.strikeSeconds >= stroke.transferSeconds
                        || stroke.transferSeconds >= stroke.seconds
                        : stroke.transferSeconds != 0.0)) {
                throw new IllegalArgumentException("Guandao strike must precede transfer and recovery");
            }
            if (stroke.counterReferenceSeconds < stroke.seconds) {
                throw new IllegalArgumentException(
                        "Guandao counter reference cannot be shorter than its published stroke");
            }
        }
        for (double value : new double[]{sweepRadius, sweepDegrees, sweepAbove,
                cleaveLength, cleaveWidth, cleaveDegrees, thrustLength, thrustRadius,
                impactRadius}) {
            if (!Double.isFinite(value) || value <= 0.0) {
                throw new IllegalArgumentException("Invalid guandao dimensions");
            }
        }
        // sweepBelow alone may be zero, and both arcs are capped at 180 degrees.
        if (sweepDegrees > 180.0 || cleaveDegrees > 180.0
                || !Double.isFinite(sweepBelow) || sweepBelow < 0.0) {
            throw new IllegalArgumentException("Invalid guandao sector");
        }
    }

    private ActionDefinition action() {
        // Each stroke becomes a stage of its own length with a "strike" marker. Only the first
        // three strokes yield transitions, which open input at 0.0 and close and execute at that
        // stroke's transfer time. Base speed is 1.2.
        return new ActionDefinition("carmen:long_sheng_jiu_zi_combo",
                strokes.stream().map(stroke -> ActionDefinition.Stage.attack(stroke.id, stroke.seconds, 0.0,
                        List.of(new ActionDefinition.Marker("strike", stroke.strikeSeconds)))).toList(),
                false, 1.2, strokes.subList(0, strokes.size() - 1)
                .stream().map(stroke -> new ActionDefinition.Transition(0.0,
                        stroke.transferSeconds, stroke.transferSeconds)).toList());
    }

    public static final LongShengJiuZiAttackDefinition INSTANCE = load();
    public static final ActionDefinition ACTION = INSTANCE.action();

    private static LongShengJiuZiAttackDefinition load() {
        try (InputStream input = LongShengJiuZiAttackDefinition.class
                .getResourceAsStream("/assets/carmen/weapons/long_sheng_jiu_zi_combat.json")) {
            // A missing resource or a parse that yields null throws NullPointerException; only I/O
            // errors are rewrapped.
            return java.util.Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    java.util.Objects.requireNonNull(input), StandardCharsets.UTF_8),
                    LongShengJiuZiAttackDefinition.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load guandao combat", e);
        }
    }

    /** One guandao stroke with its timing and damage. */
    public record Stroke(String id, double seconds, double windupSeconds, double strikeSeconds,
            double transferSeconds, float damage, double counterReferenceSeconds) {}
}
