/*
 * Encodes the Red Mist boss fight as pure rules with no world access. Immutable BattleState values
 * move health down through three phases, count melee parries toward a kneel, and defer phase
 * changes while an attack runs. Static helpers turn caller-supplied uniform samples in [0, 1] into
 * combo plans, charge times, pauses and dash choices, and give damage and lunge values per stroke.
 * Randomness always comes in as a DoubleSupplier or a sample argument, so the same samples give
 * the same outcome. OpeningPreparation is the mutable part: it records which planted weapons Fray
 * strikes destroy within a fixed tick window and reports a break kneel when strike 4 completes the
 * pattern.
 */
package dev.carmen.core.boss;

import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;

/**
 * Red Mist boss rules: phases, defenses, combos, charges, damage and the opening preparation.
 */
public final class RedMistBossRules {
    /**
     * Must equal Phase.ONE's ceiling, because BattleState.initial builds phase ONE with this
     * health and the constructor rejects health above the phase ceiling.
     */
    public static final double MAX_HEALTH = 1_200.0;
    public static final double ARMOR = 15.0;
    public static final double ARMOR_TOUGHNESS = 0.0;
    public static final float ARMOR_PENETRATION = 0.20f;

    /**
     * Used by replacesComboWithDash: in phase three a sample below 0.20 swaps the combo for a
     * dash.
     */
    public static final double PHASE_THREE_DASH_CHANCE = 0.20;
    /**
     * Kneel length that BattleState.defended returns when a melee parry reaches the phase's parry
     * count.
     */
    public static final int PARRY_KNEEL_TICKS = 60;
    /**
     * Length of the OpeningPreparation window, counted from its start tick.
     */
    public static final int PREPARATION_TICKS = 160;
    /**
     * Kneel ticks returned by frayHitsBoss when the opening preparation is countered.
     */
    public static final int BREAK_KNEEL_TICKS = 140;

    /**
     * Bounds for chargeSeconds; MAX_CHARGE_SECONDS also caps the charge that chargeProgress
     * accepts in every phase, phase three included.
     */
    public static final double MIN_CHARGE_SECONDS = 0.30;
    public static final double MAX_CHARGE_SECONDS = 1.50;
    public static final double PHASE_THREE_MAX_CHARGE_SECONDS = 1.00;

    /**
     * Uncharged lunges pass the windup and strike timings of the matching mimicry stroke index
     * straight through: 0 for vertical, 2 for thrust.
     */
    public static final AttackLunge VERTICAL_LUNGE = new AttackLunge(
            3.0,
            2.0,
            MimicryTransformDefinition.windup(0),
            MimicryAttackDefinition.INSTANCE.verticalStrikeSeconds());
    public static final AttackLunge THRUST_LUNGE = new AttackLunge(
            3.0,
            2.0,
            MimicryTransformDefinition.windup(2),
            MimicryAttackDefinition.INSTANCE.thrustStrikeSeconds());

    /**
     * Charged lunges add TRANSFORM_SECONDS to both timing arguments of the uncharged version; the
     * vertical one derives its second argument from the transform's vertical offset.
     */
    public static final AttackLunge CHARGED_VERTICAL_LUNGE = new AttackLunge(
            5.0,
            MimicryTransformDefinition.INSTANCE.verticalOffset() - 2.0,
            MimicryTransformDefinition.windup(0) + MimicryTransformDefinition.TRANSFORM_SECONDS,
            MimicryAttackDefinition.INSTANCE.verticalStrikeSeconds() + MimicryTransformDefinition.TRANSFORM_SECONDS);
    public static final AttackLunge CHARGED_THRUST_LUNGE = new AttackLunge(
            8.0,
            -1.0,
            MimicryTransformDefinition.windup(2) + MimicryTransformDefinition.TRANSFORM_SECONDS,
            MimicryAttackDefinition.INSTANCE.thrustStrikeSeconds() + MimicryTransformDefinition.TRANSFORM_SECONDS);

    private RedMistBossRules() {
    }

    /**
     * Horizontal strokes have no lunge in either mode, so callers must handle a null result;
     * charged strokes pick a CHARGED_ constant and uncharged ones defer to ordinaryLunge.
     */
    public static AttackLunge attackLunge(Stroke stroke, boolean charged) {
        if (!charged) {
            return ordinaryLunge(stroke);
        }
        return switch (stroke) {
            case VERTICAL -> CHARGED_VERTICAL_LUNGE;
            case HORIZONTAL -> null;
            case THRUST -> CHARGED_THRUST_LUNGE;
        };
    }

    public static AttackLunge ordinaryLunge(Stroke stroke) {
        return switch (stroke) {
            case VERTICAL -> VERTICAL_LUNGE;
            case HORIZONTAL -> null;
            case THRUST -> THRUST_LUNGE;
        };
    }

    public enum Stroke {
        VERTICAL,
        HORIZONTAL,
        THRUST
    }

    /**
     * Each phase covers health from its floor up to its ceiling, and neighbouring phases share a
     * boundary (800 and 400), so the health that ends one phase is a valid start for the next.
     */
    public enum Phase {
        ONE(1_200.0, 800.0),
        TWO(800.0, 400.0),
        THREE(400.0, 0.0);

        private final double ceiling;
        private final double floor;

        Phase(double ceiling, double floor) {
            this.ceiling = ceiling;
            this.floor = floor;
        }

        public double healthFloor() {
            return floor;
        }

        /**
         * Phase three needs six parries before a kneel; phases one and two need three.
         */
        public int parriesToKneel() {
            return this == THREE ? 6 : 3;
        }
    }

    public enum Defense {
        MELEE_PARRY,
        NORMAL_BLOCK,
        FLYING_WEAPON_DEFLECTION,
        BLAST_BACKSTEP
    }

    public enum Activity {
        ATTACKING,
        KNEELING,
        PURSUING,
        PACING
    }

    public enum TransitionRequest {
        NONE,
        AFTER_CURRENT_ATTACK,
        IMMEDIATE
    }

    public enum PlantedWeapon {
        GREATSWORD,
        SCYTHE,
        SPEAR
    }

    /**
     * kneelTicks is zero unless the defense triggered a kneel.
     */
    public record DefenseResult(BattleState state, int kneelTicks) {
    }

    /**
     * Checked on every construction: health must be finite and within the phase's [floor,
     * ceiling], and meleeParries must lie in [0, parriesToKneel - 1], so a state never holds a
     * full parry count.
     */
    public record BattleState(Phase phase, double health, int meleeParries) {
        public BattleState {
            Objects.requireNonNull(phase);
            if (!Double.isFinite(health) || health < phase.floor || health > phase.ceiling
                    || meleeParries < 0 || meleeParries >= phase.parriesToKneel()) {
                throw new IllegalArgumentException("Invalid Red Mist boss battle state");
            }
        }

        public static BattleState initial() {
            return new BattleState(Phase.ONE, MAX_HEALTH, 0);
        }

        /**
         * Clamps at the phase floor so one large hit never skips a phase: in phase one, 850 minus
         * 100 would be 750 but stays at 800, which leaves a transition pending. Zero damage
         * returns an equal state.
         */
        public BattleState damage(double amount) {
            if (!Double.isFinite(amount) || amount < 0.0) {
                throw new IllegalArgumentException("Boss damage must be finite and nonnegative");
            }
            return new BattleState(phase, Math.max(phase.floor, health - amount), meleeParries);
        }

        /**
         * Phase three has floor 0 and no next phase, so reaching 0 there is never a pending
         * transition.
         */
        public boolean transitionPending() {
            return phase != Phase.THREE && health == phase.floor;
        }

        /**
         * A boss in mid-attack finishes that attack before changing phase; in any other activity
         * the change is immediate, and NONE comes back whenever nothing is pending.
         */
        public TransitionRequest transitionRequest(Activity activity) {
            Objects.requireNonNull(activity);
            if (!transitionPending()) {
                return TransitionRequest.NONE;
            }
            return switch (activity) {
                case ATTACKING -> TransitionRequest.AFTER_CURRENT_ATTACK;
                case KNEELING, PURSUING, PACING -> TransitionRequest.IMMEDIATE;
            };
        }

        /**
         * Health carries over unchanged and sits exactly on the next phase's ceiling (800 or 400),
         * so the new state is valid; the parry counter restarts at zero.
         */
        public BattleState beginPendingPhase() {
            if (!transitionPending()) {
                throw new IllegalStateException("No pending boss phase transition");
            }
            return new BattleState(phase == Phase.ONE ? Phase.TWO : Phase.THREE, health, 0);
        }

        /**
         * Applies one successful defense.  Only a melee parry advances Red Mist's break counter;
         * every other defense returns no kneel duration.
         */
        public DefenseResult defended(Defense defense) {
            Objects.requireNonNull(defense);
            if (defense != Defense.MELEE_PARRY) {
                // Non-parry defenses return this same state unchanged.
                return new DefenseResult(this, 0);
            }
            // The parry that reaches the phase's count resets the counter to zero instead of
            // storing it, as the constructor requires. In phase one the first two parries store 1
            // and 2, and the third yields 0 parries plus PARRY_KNEEL_TICKS.
            int count = meleeParries + 1;
            boolean kneel = count == phase.parriesToKneel();
            return new DefenseResult(new BattleState(phase, health, kneel ? 0 : count),
                    kneel ? PARRY_KNEEL_TICKS : 0);
        }
    }

    /**
     * A chargeSeconds of 0.0 marks an uncharged stroke.
     */
    public record PlannedStroke(Stroke stroke, double chargeSeconds) {
    }

    /**
     * Builds one stroke of each kind in enum order: vertical, horizontal, thrust. Phase one draws
     * no samples. Otherwise each stroke draws one sample for chargesStroke and, only if it
     * charges, a second for chargeSeconds, so a combo consumes three to six samples.
     */
    public static List<PlannedStroke> regularCombo(Phase phase, DoubleSupplier uniformRandom) {
        Objects.requireNonNull(phase);
        Objects.requireNonNull(uniformRandom);
        return List.of(Stroke.values()).stream()
                .map(stroke -> new PlannedStroke(
                        stroke,
                        phase != Phase.ONE && chargesStroke(phase, uniformRandom.getAsDouble())
                                ? chargeSeconds(phase, uniformRandom.getAsDouble())
                                : 0.0))
                .toList();
    }

    /**
     * A stroke charges only when the sample is strictly below the phase probability, so a sample
     * of exactly 0.30 in phase two does not charge.
     */
    public static boolean chargesStroke(Phase phase, double sample) {
        Objects.requireNonNull(phase);
        requireUnitSample(sample);
        double probability = switch (phase) {
            case ONE -> 0.0;
            case TWO -> 0.30;
            case THREE -> 0.50;
        };
        return sample < probability;
    }

    /** Phase-three opening combo: every stroke charged for the phase-three maximum. */
    public static List<PlannedStroke> phaseThreeOpeningCombo() {
        // Draws no samples; the strokes come in enum order.
        return List.of(Stroke.values()).stream()
                .map(stroke -> new PlannedStroke(stroke, PHASE_THREE_MAX_CHARGE_SECONDS))
                .toList();
    }

    /** Uniform charge sample in [0.30 s, 1.50 s], capped at 1.00 s by phase three. */
    public static double chargeSeconds(Phase phase, double uniformSample) {
        Objects.requireNonNull(phase);
        requireUnitSample(uniformSample);
        // Maps the sample linearly onto [0.30, maximum]: a sample of 0.5 gives 0.90 s in phases
        // one and two and 0.65 s in phase three.
        double maximum = phase == Phase.THREE ? PHASE_THREE_MAX_CHARGE_SECONDS : MAX_CHARGE_SECONDS;
        return MIN_CHARGE_SECONDS
                + (maximum - MIN_CHARGE_SECONDS) * uniformSample;
    }

    /**
     * Base damage per stroke times 1.3, times another 1.3 outside phase one: a vertical stroke
     * deals 39.0 in phase one and 50.7 in phases two and three.
     */
    public static double ordinaryDamage(Phase phase, Stroke stroke) {
        Objects.requireNonNull(phase);
        Objects.requireNonNull(stroke);
        double base = switch (stroke) {
            case VERTICAL -> 30.0;
            case HORIZONTAL -> 20.0;
            case THRUST -> 25.0;
        };
        return base * 1.3 * (phase == Phase.ONE ? 1.0 : 1.3);
    }

    /**
     * Rejects phase one outright, then scales the mimicry damage for the stroke by 1.3 twice, by 1
     * plus half the charge progress, and finally halves it.
     */
    public static double chargedDamage(Phase phase, Stroke stroke, double chargeSeconds) {
        Objects.requireNonNull(phase);
        Objects.requireNonNull(stroke);
        if (phase == Phase.ONE) {
            throw new IllegalArgumentException("Phase one cannot use charged attacks");
        }
        // The Stroke ordinal doubles as the mimicry combat index, so reordering Stroke would
        // change which damage each stroke uses; the lunge indexes 0 and 2 follow the same order.
        int combatIndex = stroke.ordinal();
        return MimicryTransformDefinition.damage(combatIndex)
                * 1.3
                * 1.3
                * (1.0 + 0.5 * chargeProgress(chargeSeconds))
                * 0.5;
    }

    /**
     * Range grows from 1.0 with charge progress, under the same bounds check as chargedDamage.
     */
    public static double chargedRangeMultiplier(double chargeSeconds) {
        return 1.0 + chargeProgress(chargeSeconds);
    }

    /**
     * Rejects NaN, negatives and anything above 1.50 s whatever the phase, then passes the time
     * multiplied by 20 to MimicryTransformDefinition.chargeProgress.
     */
    private static double chargeProgress(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0 || seconds > MAX_CHARGE_SECONDS) {
            throw new IllegalArgumentException("Boss charge must be between zero and its maximum");
        }
        return MimicryTransformDefinition.chargeProgress(seconds * 20.0);
    }

    /**
     * The pause lies in [1, 3] s and is halved in phase three: a sample of 0.25 gives 1.5 s, or
     * 0.75 s in phase three.
     */
    public static double comboPauseSeconds(Phase phase, double sample) {
        Objects.requireNonNull(phase);
        requireUnitSample(sample);
        return (1.0 + 2.0 * sample) * (phase == Phase.THREE ? 0.5 : 1.0);
    }

    /**
     * Always false outside phase three.
     */
    public static boolean replacesComboWithDash(Phase phase, double sample) {
        Objects.requireNonNull(phase);
        requireUnitSample(sample);
        return phase == Phase.THREE && sample < PHASE_THREE_DASH_CHANCE;
    }

    /**
     * Both ends are inclusive, so 1.0 passes here but never satisfies the strict comparisons in
     * chargesStroke or replacesComboWithDash.
     */
    private static void requireUnitSample(double sample) {
        if (!Double.isFinite(sample) || sample < 0.0 || sample > 1.0) {
            throw new IllegalArgumentException("Random sample must be in [0, 1]");
        }
    }

    /**
     * Red Mist opening preparation. All three planted weapons must be destroyed by Fray strikes
     * 1-3 of one activation before strike 4 of the same activation hits the boss.
     */
    public static final class OpeningPreparation {
        /**
         * The window is the half-open tick range [startsAt, endsAt); addExact throws
         * ArithmeticException on overflow instead of wrapping.
         */
        private final long startsAt;
        private final long endsAt;

        private record FrayHit(UUID activation, int strike) {
        }

        /**
         * Each weapon keeps only its first destroying hit, so a hit from another activation or
         * strike stays recorded for the rest of this preparation.
         */
        private final EnumMap<PlantedWeapon, FrayHit> destroyed = new EnumMap<>(PlantedWeapon.class);
        /**
         * Set once the counter succeeds; it closes the window and empties remainingWeapons.
         */
        private boolean countered;

        public OpeningPreparation(long startsAt) {
            this.startsAt = startsAt;
            this.endsAt = Math.addExact(startsAt, (long) PREPARATION_TICKS);
        }

        public boolean windowOpen(long tick) {
            return !countered && tick >= startsAt && tick < endsAt;
        }

        public boolean countered() {
            return countered;
        }

        /**
         * Returns immutable snapshots, so callers cannot change the recorded state through them.
         */
        public Set<PlantedWeapon> destroyedWeapons() {
            return Set.copyOf(destroyed.keySet());
        }

        public Set<PlantedWeapon> remainingWeapons() {
            if (countered) {
                return Set.of();
            }

            EnumSet<PlantedWeapon> remaining = EnumSet.allOf(PlantedWeapon.class);
            remaining.removeAll(destroyed.keySet());
            return Set.copyOf(remaining);
        }

        /** Records a Fray strike destroying a still-standing weapon while the window is open. */
        public boolean frayHitsWeapon(long tick, UUID activation, int strike, PlantedWeapon weapon) {
            requireFrayHit(activation, strike);
            Objects.requireNonNull(weapon);
            // Returns false without recording anything when the window is closed or countered, or
            // the weapon is already down; the strike number is only required to be at least 1.
            if (!windowOpen(tick) || destroyed.containsKey(weapon)) {
                return false;
            }
            destroyed.put(weapon, new FrayHit(activation, strike));
            return true;
        }

        /**
         * Counters Red Mist when strike 4 follows the destruction of all three weapons by strikes
         * 1, 2 and 3 of the same activation; returns the kneel ticks, or zero otherwise.
         */
        public int frayHitsBoss(long tick, UUID activation, int strike) {
            requireFrayHit(activation, strike);
            // Each failing check returns 0 and leaves the state untouched, so later strikes can
            // still be tried while the window is open.
            if (!windowOpen(tick) || strike != 4 || destroyed.size() != PlantedWeapon.values().length) {
                return 0;
            }

            // With exactly three weapons, a strike set equal to {1, 2, 3} means each weapon fell
            // to a different strike among 1 to 3; strikes 1, 1 and 3 form {1, 3} and fail.
            HashSet<Integer> strikes = new HashSet<>();
            for (FrayHit hit : destroyed.values()) {
                if (!hit.activation.equals(activation) || hit.strike >= 4) {
                    return 0;
                }
                strikes.add(hit.strike);
            }
            if (!strikes.equals(Set.of(1, 2, 3))) {
                return 0;
            }

            // Marking countered closes the window, so a repeated strike-4 call afterwards returns
            // 0.
            countered = true;
            return RedMistBossRules.BREAK_KNEEL_TICKS;
        }

        /**
         * Only the lower bound of one is enforced, and the activation must not be null.
         */
        private static void requireFrayHit(UUID activation, int strike) {
            Objects.requireNonNull(activation);
            if (strike < 1) {
                throw new IllegalArgumentException("Fray strike numbers are one-based");
            }
        }
    }
}
