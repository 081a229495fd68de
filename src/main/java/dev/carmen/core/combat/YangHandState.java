/*
 * Holds one immutable, validated snapshot of Yang's hand pose and attack. From it the record
 * derives the base clip name and playback position, attack clip time, phase lengths, and slam
 * damage and radius scaled by charge. Ticks become seconds at 20 per second, and charge limits and
 * SLAM timing come from YangHandMotion.INSTANCE.
 */
package dev.carmen.core.combat;

import java.util.Locale;
import java.util.Objects;

/** Compact pose/attack state for Yang's hands. */
public record YangHandState(
        boolean active,
        Mode mode,
        Mode previousMode,
        Phase phase,
        double phaseTick,
        Attack attack,
        double attackTick,
        double attackSpeed,
        double chargeTicks,
        int targetId,
        long revision) {

    public enum Mode {
        FIST, CLAW, PALM;
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Phase {
        IDLE, SWITCH, CHARGE, SLAM,
        GUARD_ENTER, GUARD_HOLD, GUARD_EXIT,
        CAPTURE_ENTER, CAPTURE_HOLD, CAPTURE_EXIT
    }

    /** Attack clip ids with their duration and unscaled contact time in seconds. */
    public enum Attack {
        NONE("", 0.0, 0.0),
        FIST_LEFT("fist_L", 1.1333333333333333, 0.625), FIST_RIGHT("fist_R", 1.1333333333333333, 0.625),
        CLAW_LEFT("claw_L", 1.2333333333333334, 0.665), CLAW_RIGHT("claw_R", 1.2333333333333334, 0.665),
        PALM_LEFT("palm_L", 1.2333333333333334, 0.665), PALM_RIGHT("palm_R", 1.2333333333333334, 0.665),
        GUARD_RIGHT("guard_attack", 2.466666666666667, 1.33),
        CAPTURE_RIGHT("capture_attack", 2.466666666666667, 1.33);

        public final String clip;
        public final double duration, contact;

        Attack(String clip, double duration, double contact) {
            this.clip = clip;
            this.duration = duration;
            this.contact = contact;
        }

        public boolean held() { return this == GUARD_RIGHT || this == CAPTURE_RIGHT; }
        public boolean fist() { return this == FIST_LEFT || this == FIST_RIGHT; }
    }

    /**
     * Static fields initialize in textual order, so this state is validated while MAX_CHARGE_TICKS
     * still holds 0.0; its zero chargeTicks passes that check. targetId -1 is the lowest value
     * accepted.
     */
    public static final YangHandState INACTIVE = new YangHandState(
            false, Mode.FIST, Mode.FIST, Phase.IDLE, 0, Attack.NONE, 0, 1, 0, -1, 0L);
    public static final double MIN_CHARGE_TICKS = YangHandMotion.INSTANCE.minimumChargeSeconds() * 20.0;
    public static final double MAX_CHARGE_TICKS = YangHandMotion.INSTANCE.maximumChargeSeconds() * 20.0;

    public YangHandState {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(previousMode);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(attack);
        if (!Double.isFinite(phaseTick) || phaseTick < 0 || !Double.isFinite(attackTick) || attackTick < 0
                || !Double.isFinite(attackSpeed) || attackSpeed <= 0
                || !Double.isFinite(chargeTicks) || chargeTicks < 0 || chargeTicks > MAX_CHARGE_TICKS
                || targetId < -1 || revision < 0)
            throw new IllegalArgumentException("Invalid giant hand state");
    }

    /** Attack clip seconds, scaled by the attack speed. */
    public double attackSeconds(double tick) {
        // For example, attackTick 100, tick 120 and speed 1.5 give 20 × 1.5 / 20 = 1.5 clip
        // seconds; ticks before attackTick give 0.
        return Math.max(0, tick - attackTick) * attackSpeed / 20.0;
    }

    public boolean holding() {
        // Exit phases are excluded, so holding ends as soon as an exit starts.
        return phase == Phase.GUARD_ENTER || phase == Phase.GUARD_HOLD
                || phase == Phase.CAPTURE_ENTER || phase == Phase.CAPTURE_HOLD;
    }

    public double phaseDuration() {
        return phaseDuration(phase);
    }

    /** Phase length in seconds; open-ended phases are infinite. */
    public static double phaseDuration(Phase phase) {
        // IDLE, CHARGE, GUARD_HOLD and CAPTURE_HOLD fall to the default and never end on their
        // own.
        return switch (phase) {
            case SWITCH, GUARD_ENTER, GUARD_EXIT -> 0.7;
            case SLAM -> YangHandMotion.INSTANCE.slamDuration();
            case CAPTURE_ENTER -> 1.2;
            case CAPTURE_EXIT -> 0.8;
            default -> Double.POSITIVE_INFINITY;
        };
    }

    public String baseClip() {
        return switch (phase) {
            case IDLE -> mode.id() + "_idle";
            // A backward switch names the clip the other way round, and baseSeconds plays it in
            // reverse. Previous PALM to FIST is forward and uses switch_palm_fist, while previous
            // CLAW to FIST is backward and uses switch_fist_claw.
            case SWITCH -> "switch_" + (forwardSwitch() ? previousMode.id() + "_" + mode.id()
                    : mode.id() + "_" + previousMode.id());
            case CHARGE, SLAM -> "slam";
            // The enter and exit phases use their lowercase names, such as guard_enter, and CHARGE
            // and SLAM share one clip.
            default -> phase.name().toLowerCase(Locale.ROOT);
        };
    }

    public boolean forwardSwitch() {
        // Forward means one step along FIST, CLAW, PALM, wrapping from PALM back to FIST.
        return (previousMode.ordinal() + 1) % 3 == mode.ordinal();
    }

    /** Source-animation seconds for the current base clip. */
    public double baseSeconds(double tick) {
        double elapsed = Math.max(0, tick - phaseTick) / 20.0;
        return switch (phase) {
            case IDLE, GUARD_HOLD, CAPTURE_HOLD -> elapsed % 1.2;
            case SWITCH -> forwardSwitch() ? Math.min(0.7, elapsed) : Math.max(0, 0.7 - elapsed);
            // The charge pose is approached linearly over the minimum charge time and then held.
            case CHARGE -> YangHandMotion.INSTANCE.chargePoseSeconds()
                    * Math.min(1.0, elapsed / YangHandMotion.INSTANCE.minimumChargeSeconds());
            case SLAM -> YangHandMotion.INSTANCE.slamSourceSeconds(elapsed);
            // Only the guard and capture enter and exit phases reach here, each clamped to its
            // finite length.
            default -> Math.min(phaseDuration(), elapsed);
        };
    }

    /** 0 at the minimum charge, 1 at the maximum. */
    public static double chargeFraction(double ticks) {
        // For example, with limits of 20 and 60 ticks, 40 ticks gives 0.5, so slamDamage returns
        // 55 and slamRadius 5.5.
        return Math.clamp((ticks - MIN_CHARGE_TICKS) / (MAX_CHARGE_TICKS - MIN_CHARGE_TICKS), 0, 1);
    }

    /** 40 damage at the minimum charge up to 70 at the maximum. */
    public static float slamDamage(double ticks) {
        return (float) (40 + 30 * chargeFraction(ticks));
    }

    /** 4 blocks at the minimum charge up to 7 at the maximum. */
    public static double slamRadius(double ticks) {
        return 4 + 3 * chargeFraction(ticks);
    }

    /** The guard's +-135 degree cone. */
    public static boolean guardDirection(double forwardDot, double horizontalDistance) {
        // Near-zero distances count as outside. Otherwise, when forwardDot comes from a unit
        // forward vector, the ratio is the cosine of the angle to the target, so a target directly
        // beside passes (0 ≥ about -0.707) and one straight behind fails (-1).
        return horizontalDistance > 1.0E-7 && forwardDot / horizontalDistance
                >= Math.cos(Math.toRadians(135)) - 1.0E-7;
    }
}
