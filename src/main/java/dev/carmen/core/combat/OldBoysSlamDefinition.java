/*
 * Holds the tuning for a chargeable slam, loaded once from a bundled JSON resource. It maps a
 * charge time to radius, damage and crater depth, and scales these up for launched slams. The
 * release and impact timings are offsets into OldBoysAttackDefinition's slam stage, so validating
 * this record first initializes that class. The action definitions read INSTANCE during class
 * initialization and must stay declared after it.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public record OldBoysSlamDefinition(
        double minimumChargeSeconds, double maximumChargeSeconds, double releaseStartSeconds,
        double holdSeconds, double landingRecoverySeconds,
        double forwardOffset, double minimumRadius, double maximumRadius,
        double minimumDamage, double maximumDamage, double aerialMultiplier,
        int minimumDepth, int maximumDepth, int minimumAerialExtraDepth,
        int maximumAerialExtraDepth, double blockDropChance) {
    public OldBoysSlamDefinition {
        for (double value : new double[] {minimumChargeSeconds, maximumChargeSeconds, releaseStartSeconds,
                holdSeconds, landingRecoverySeconds, forwardOffset, minimumRadius, maximumRadius,
                minimumDamage, maximumDamage, aerialMultiplier}) {
            if (!Double.isFinite(value) || value <= 0.0D)
                throw new IllegalArgumentException("Invalid charged slam configuration");
        }
        if (!Double.isFinite(blockDropChance) || blockDropChance < 0.0D || blockDropChance > 1.0D)
            throw new IllegalArgumentException("Invalid slam probability");
        // Capping maximumDepth plus maximumAerialExtraDepth at 16 keeps centerDepth within the
        // 1..16 range that OldBoysSlamPattern.depthAt accepts. releaseStartSeconds must precede
        // the slam hit so that impactSeconds stays positive.
        if (maximumChargeSeconds <= minimumChargeSeconds || maximumRadius < minimumRadius
                || maximumDamage < minimumDamage || minimumDepth < 1 || maximumDepth < minimumDepth
                || maximumDepth > 16 || minimumAerialExtraDepth < 0
                || maximumAerialExtraDepth < minimumAerialExtraDepth
                || maximumAerialExtraDepth > 16 - maximumDepth
                || releaseStartSeconds >= OldBoysAttackDefinition.INSTANCE.slamHitSeconds())
            throw new IllegalArgumentException("Unordered charged slam bounds");
    }

    public static final OldBoysSlamDefinition INSTANCE = load();
    public static final ActionDefinition CHARGE = new ActionDefinition("carmen:old_boys_slam_charge",
            List.of(ActionDefinition.Stage.attack("charge", INSTANCE.maximumChargeSeconds, 0.05D,
                    chargeMarkers())));
    public static final ActionDefinition AIR_CHARGE = ActionDefinition.sustained(
            "carmen:old_boys_slam_air_charge",
            ActionDefinition.Stage.attack("charge", INSTANCE.maximumChargeSeconds, 0.0D,
                    chargeMarkers()));
    public static final ActionDefinition AIR_HOLD = ActionDefinition.sustained(
            "carmen:old_boys_slam_air_hold",
            ActionDefinition.Stage.attack("hold", INSTANCE.holdSeconds, 0.0D, List.of()));
    public static final ActionDefinition RELEASE = new ActionDefinition(
            "carmen:old_boys_slam_release", List.of(ActionDefinition.Stage.attack("slam", INSTANCE.releaseSeconds(), 0.0D,
            SlamSoundTiming.markers("impact", INSTANCE.impactSeconds()),
            RolandStrokeTiming.timeMap("carmen:old_boys_slam_release", "slam"))));
    public static final ActionDefinition LAND = new ActionDefinition("carmen:old_boys_slam_land",
            List.of(ActionDefinition.Stage.attack("land", INSTANCE.landSeconds(), 0.0D,
                    List.of(new ActionDefinition.Marker("impact", 0.0D)))));

    /**
     * Shared by the ground and air charge actions, so both mark the same minimum and maximum
     * charge times.
     */
    private static List<ActionDefinition.Marker> chargeMarkers() {
        return List.of(new ActionDefinition.Marker("prepare", 0.0D),
                new ActionDefinition.Marker("minimum", INSTANCE.minimumChargeSeconds),
                new ActionDefinition.Marker("maximum", INSTANCE.maximumChargeSeconds));
    }

    public double fraction(double charge) {
        if (!Double.isFinite(charge)) throw new IllegalArgumentException("Nonfinite slam charge");
        // Example: with a minimum of 0.5 and a maximum of 1.5 seconds, a charge of 1.0 gives 0.5.
        // The ordering check keeps the divisor positive.
        return Math.clamp((charge - minimumChargeSeconds) / (maximumChargeSeconds - minimumChargeSeconds), 0.0D, 1.0D);
    }

    public double radius(double charge, boolean launched) {
        // Example: radii 2 and 4 at fraction 0.5 give 3, and a launched slam with aerialMultiplier
        // 1.5 gives 4.5.
        return (minimumRadius + (maximumRadius - minimumRadius) * fraction(charge))
                * (launched ? aerialMultiplier : 1.0D);
    }

    public float damage(double charge, boolean launched) {
        return (float) ((minimumDamage + (maximumDamage - minimumDamage) * fraction(charge))
                * (launched ? aerialMultiplier : 1.0D));
    }

    public int groundDepth(double charge) {
        // Rounds half up: depths 1 and 4 at fraction 0.5 give 2.5, which becomes 3.
        return (int) Math.round(minimumDepth + (maximumDepth - minimumDepth) * fraction(charge));
    }

    public int aerialExtraDepth(double charge) {
        return (int) Math.round(minimumAerialExtraDepth
                + (maximumAerialExtraDepth - minimumAerialExtraDepth) * fraction(charge));
    }

    /**
     * Because fraction is in 0..1, the sum stays between minimumDepth and maximumDepth plus
     * maximumAerialExtraDepth.
     */
    public int centerDepth(double charge, boolean launched) {
        return groundDepth(charge) + (launched ? aerialExtraDepth(charge) : 0);
    }

    /**
     * Gives the time from the release action's start to the impact. For example, a slam hit at 0.6
     * and a release start of 0.2 give 0.4.
     */
    public double impactSeconds() { return OldBoysAttackDefinition.INSTANCE.slamHitSeconds() - releaseStartSeconds; }
    public double releaseSeconds() {
        var old = OldBoysAttackDefinition.INSTANCE;
        // Gives the rest of the attack's slam stage after releaseStartSeconds. It is positive
        // because releaseStartSeconds precedes slamHitSeconds, which precedes transferSeconds.
        return old.transferSeconds() + old.soloRecoverySeconds() - releaseStartSeconds;
    }
    public double landSeconds() { return landingRecoverySeconds; }

    private static OldBoysSlamDefinition load() {
        // A missing resource fails at requireNonNull, and read errors become
        // IllegalStateException.
        try (InputStream input = OldBoysSlamDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/old_boys_slam.json")) {
            return Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8), OldBoysSlamDefinition.class));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load charged slam configuration", failure);
        }
    }
}
