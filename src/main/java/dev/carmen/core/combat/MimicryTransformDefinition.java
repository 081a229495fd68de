/*
 * Loads Mimicry's transformation settings from JSON and builds eight actions, one per subset of
 * the three combo strokes, in which each chosen stroke is delayed by the transform time. Callers
 * map an action id to its mask, test stage ids for the "_transform" suffix, and read windups,
 * charge progress and per-stroke damage. ACTIONS reads TRANSFORM_SECONDS, which reads INSTANCE, so
 * the fields must keep this order or create would see 0.0.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/** Transformed variants of Mimicry's three attack strokes, one action per stage mask. */
public final class MimicryTransformDefinition {
    public static final String SKILL = "carmen:resolve_to_protect";
    public static final Config INSTANCE = load();
    public static final double TRANSFORM_SECONDS = INSTANCE.transformSeconds();
    /**
     * Masks 0 through 7 cover every subset of the three strokes; mask 0 is the plain combo.
     */
    public static final List<ActionDefinition> ACTIONS = IntStream.range(0, 8).mapToObj(MimicryTransformDefinition::create).toList();

    public record Config(double transformSeconds, int gaugeCost, double damageMultiplier,
            List<Double> windupSeconds, double verticalOffset, double verticalRadius,
            double horizontalRadius, double horizontalDegrees, double thrustLength, double thrustRadius) {
        /**
         * windupSeconds is copied before its size check, so a null list throws
         * NullPointerException. gaugeCost must be 1 to 100.
         */
        public Config { windupSeconds = List.copyOf(windupSeconds); if (windupSeconds.size() != 3
                || gaugeCost <= 0 || gaugeCost > 100 || !Double.isFinite(transformSeconds) || transformSeconds <= 0.0
                || !Double.isFinite(damageMultiplier) || damageMultiplier <= 0.0) {
            throw new IllegalArgumentException("Invalid Mimicry transformation timing/cost"); }
            if (windupSeconds.stream().anyMatch(value -> !Double.isFinite(value) || value <= 0.0)) {
                throw new IllegalArgumentException("Invalid Mimicry windup"); }
            if (!Double.isFinite(verticalOffset) || verticalOffset <= 0.0
                    || !Double.isFinite(verticalRadius) || verticalRadius <= 0.0
                    || !Double.isFinite(horizontalRadius) || horizontalRadius <= 0.0
                    || !Double.isFinite(horizontalDegrees) || horizontalDegrees <= 0.0
                    || !Double.isFinite(thrustLength) || thrustLength <= 0.0
                    || !Double.isFinite(thrustRadius) || thrustRadius <= 0.0) {
                throw new IllegalArgumentException("Invalid Mimicry transformed range"); }
            if (horizontalDegrees > 180.0) throw new IllegalArgumentException(
                    "Mimicry horizontal arc must be convex");
        }
    }

    public static ActionDefinition action(int mask) { if (mask < 0 || mask >= ACTIONS.size()) {
        throw new IllegalArgumentException("Invalid Mimicry transformation mask"); } return ACTIONS.get(mask); }

    public static boolean enhancedStage(String stage) { return stage != null && stage.endsWith("_transform"); }

    public static double windup(int stage) { return INSTANCE.windupSeconds().get(stage); }

    public static int mask(String action) {
        if (MimicryAttackDefinition.ACTION.id().equals(action)) return 0;
        // The plain combo id, which create returns unchanged for mask 0, maps to 0, so the loop
        // starts at 1. Unknown ids give -1.
        for (int mask = 1; mask < ACTIONS.size(); mask++) if (ACTIONS.get(mask).id().equals(action)) return mask;
        return -1;
    }

    public static double chargeProgress(double fullTicks) { return Math.clamp(fullTicks / 20.0, 0.0, 1.0); }

    public static float damage(int stage) {
        // Base damage is 30, 20 and 25 for vertical, horizontal and thrust, times the configured
        // multiplier; a multiplier of 1.5 on stage 1 gives 30. Stages outside 0..2 throw.
        return (float) (new double[]{30.0, 20.0, 25.0}[stage] * INSTANCE.damageMultiplier());
    }

    private static ActionDefinition create(int mask) {
        ActionDefinition base = MimicryAttackDefinition.ACTION;
        if (mask == 0) return base;
        List<ActionDefinition.Stage> stages = new ArrayList<>();
        List<ActionDefinition.Transition> transitions = new ArrayList<>();
        for (int stage = 0; stage < base.stages().size(); stage++) {
            ActionDefinition.Stage original = base.stages().get(stage);
            // Bit i of the mask picks stroke i, so mask 2 transforms only the horizontal stroke.
            double offset = (mask & (1 << stage)) == 0 ? 0.0 : TRANSFORM_SECONDS;
            // A transformed stage grows by the transform time and every marker moves later by the
            // same amount, so the strike lands after the added time. The return time is kept.
            stages.add(offset == 0.0 ? original : ActionDefinition.Stage.attack(original.id() + "_transform",
                    original.duration() + offset, original.returnSeconds(), original.markers().stream()
                    .map(marker -> new ActionDefinition.Marker(marker.id(), marker.seconds() + offset)).toList()));
            // The transition leaving a stroke closes and executes later by that stroke's offset
            // but still opens at the same time. The thrust has no outgoing transition.
            if (stage < base.transitions().size()) { ActionDefinition.Transition source = base.transitions().get(stage);
                transitions.add(new ActionDefinition.Transition(source.inputOpenSeconds(),
                        source.inputCloseSeconds() + offset, source.executeSeconds() + offset)); }
        }
        return new ActionDefinition("carmen:mimicry_combo_" + mask, stages, false, base.baseSpeed(), transitions);
    }

    private static Config load() {
        // A missing resource or a parse that yields null throws NullPointerException; only I/O
        // errors are rewrapped.
        try (InputStream input = MimicryTransformDefinition.class.getResourceAsStream("/assets/carmen/kali/mimicry_transform.json")) {
            return java.util.Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    java.util.Objects.requireNonNull(input), StandardCharsets.UTF_8), Config.class));
        } catch (IOException error) { throw new IllegalStateException("Cannot load Mimicry transformation configuration", error); }
    }

    private MimicryTransformDefinition() {}
}
