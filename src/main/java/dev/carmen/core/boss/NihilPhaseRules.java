/*
 * Pure state machine for the Nihil boss fight. The arena driver feeds observed health, elapsed
 * ticks and verified interruptions into immutable State values, then applies the State, allowed
 * damage and remaining health that come back. Each stage owns a slice of health that ends at its
 * floor. Damage is clamped at that floor, and reaching it sends the boss to the center for a timed
 * mechanism; interrupting the mechanism lands the boss and advances the stage. In the final stage
 * the mechanism cannot be interrupted and resolves either into the finishing sequence or into
 * defeat.
 */
package dev.carmen.core.boss;

import java.util.Objects;

/**
 * Deterministic phase arithmetic for the Nihil encounter.
 *
 * <p>The arena driver supplies observed actor health, verified interruptions, and elapsed
 * ticks. This class decides every phase progression and numeric limit.</p>
 */
public final class NihilPhaseRules {
    /**
     * Equals the sum of the four stage budgets, 450 + 600 + 900 + 1050 = 3000.
     */
    public static final float MAX_HEALTH = 3000F;
    public static final float GIRL_MAX_HEALTH = 500F;
    public static final int MECHANISM_TICKS = 200;
    public static final int CENTER_RETURN_TICKS = 40;
    public static final int LANDING_TICKS = 20;
    public static final int STAGGER_TICKS = 60;
    public static final int ARRIVAL_START_TICKS = 86;
    public static final int ARRIVAL_TICKS = 80;
    public static final int ARRIVAL_FADE_TICKS = 12;
    public static final double ARRIVAL_HEIGHT = 8D;
    public static final int FINAL_BURST_TICKS = 26;
    public static final int FINAL_DESCENT_TICKS = 80;

    /**
     * Each floor is the previous floor minus this stage's budget, starting from MAX_HEALTH: 3000 −
     * 450 = 2550, 2550 − 600 = 1950, 1950 − 900 = 1050. WRATH's floor is 1, not 0, so ordinary
     * damage cannot empty health outside AWAITING_FINAL_STRIKE.
     */
    public enum Stage {
        GREED(450F, 2550F, false),
        HATRED(600F, 1950F, true),
        DESPAIR(900F, 1050F, true),
        WRATH(1050F, 1F, true);

        private final float healthBudget;
        private final float healthFloor;
        private final boolean airborne;

        Stage(float healthBudget, float healthFloor, boolean airborne) {
            this.healthBudget = healthBudget;
            this.healthFloor = healthFloor;
            this.airborne = airborne;
        }

        public float healthBudget() {
            return healthBudget;
        }

        public float healthFloor() {
            return healthFloor;
        }

        public boolean airborneMechanism() {
            return airborne;
        }
    }

    public enum Phase {
        COMBAT,
        RETURNING_TO_CENTER,
        MECHANISM,
        LANDING,
        STAGGER,
        PARRY_STAGGER,
        FINAL_BURST,
        FINAL_DESCENT,
        AWAITING_FINAL_STRIKE,
        VICTORY,
        DEFEAT
    }

    /**
     * Immutable snapshot. nextMechanismPending records that the floor was reached during a
     * stagger, so the return to center waits until the stagger ends.
     */
    public record State(Stage stage, Phase phase, boolean nextMechanismPending) {
        private boolean staggered() {
            return phase == Phase.STAGGER || phase == Phase.PARRY_STAGGER;
        }

        /**
         * Rejects combinations no transition produces: finishing-sequence phases outside WRATH,
         * LANDING in WRATH, and a pending mechanism outside the two stagger phases.
         */
        public State {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(phase, "phase");
            if ((phase == Phase.VICTORY || phase == Phase.FINAL_BURST
                    || phase == Phase.FINAL_DESCENT
                    || phase == Phase.AWAITING_FINAL_STRIKE) && stage != Stage.WRATH) {
                throw new IllegalArgumentException("Only the final stage can enter the finishing sequence");
            }
            if (phase == Phase.LANDING && stage == Stage.WRATH) {
                throw new IllegalArgumentException("The final charge cannot land after a successful interruption");
            }
            if (nextMechanismPending && phase != Phase.STAGGER && phase != Phase.PARRY_STAGGER) {
                throw new IllegalArgumentException("Only stagger can defer the next mechanism");
            }
        }

        public State(Stage stage, Phase phase) {
            this(stage, phase, false);
        }

        public boolean ordinaryAttacksAllowed() {
            return phase == Phase.COMBAT;
        }

        /**
         * A parry stagger still permits auxiliary attacks, unlike the stagger that follows a
         * landing.
         */
        public boolean auxiliaryAttacksAllowed() {
            return phase == Phase.COMBAT || phase == Phase.PARRY_STAGGER;
        }

        /**
         * Damage is blocked during the return, mechanism, landing and finishing animations.
         */
        public boolean ordinaryDamageAllowed() {
            return phase == Phase.COMBAT || staggered() || phase == Phase.AWAITING_FINAL_STRIKE;
        }

        public float healthFloor() {
            return phase == Phase.AWAITING_FINAL_STRIKE ? 0F : stage.healthFloor();
        }

        /**
         * Only COMBAT can be parried; a parry in any other phase is ignored.
         */
        public State parryStagger() {
            return phase == Phase.COMBAT
                    ? new State(this.stage, Phase.PARRY_STAGGER)
                    : this;
        }

        /**
         * Worked example in GREED with 2600 health and 100 damage: allowed = min(100, 2600 − 2550)
         * = 50 and remaining = 2550. That equals the floor, so COMBAT becomes RETURNING_TO_CENTER,
         * while a stagger keeps its phase and sets the pending flag.
         */
        public DamageDecision ordinaryDamage(float currentHealth, float damage) {
            requireHealth(currentHealth);
            if (!Float.isFinite(damage) || damage < 0F) {
                throw new IllegalArgumentException("Expected nonnegative finite health damage");
            }
            // Blocked phases swallow the hit: nothing is allowed and health is unchanged.
            if (!ordinaryDamageAllowed()) return new DamageDecision(this, 0F, currentHealth);
            // Any positive hit ends the fight, counting the whole current health as allowed and
            // leaving 0; a zero hit changes nothing.
            if (phase == Phase.AWAITING_FINAL_STRIKE) {
                return damage > 0F
                        ? new DamageDecision(new State(this.stage, Phase.VICTORY), currentHealth, 0F)
                        : new DamageDecision(this, 0F, currentHealth);
            }
            // Below the floor, the clamp would yield a negative allowed amount, so this input is
            // rejected.
            if (currentHealth < stage.healthFloor()) {
                throw new IllegalArgumentException("Combat health is below the current stage floor");
            }
            float allowed = Math.min(damage, currentHealth - stage.healthFloor());
            float remaining = currentHealth - allowed;
            State next = remaining != stage.healthFloor()
                    ? this
                    : staggered()
                    ? new State(this.stage, this.phase, true)
                    : new State(this.stage, Phase.RETURNING_TO_CENTER);
            return new DamageDecision(next, allowed, remaining);
        }

        public State arrivedAtCenter() {
            return phase == Phase.RETURNING_TO_CENTER
                    ? new State(this.stage, Phase.MECHANISM)
                    : this;
        }

        /**
         * The verified stage must match the current one, so an interruption meant for another
         * stage is ignored, and a WRATH mechanism is never interrupted.
         */
        public State interrupted(Stage verifiedStage) {
            Objects.requireNonNull(verifiedStage, "verifiedStage");
            return phase == Phase.MECHANISM && stage == verifiedStage && stage != Stage.WRATH
                    ? new State(this.stage, Phase.LANDING)
                    : this;
        }

        /**
         * After 20 ticks of LANDING, the boss moves to the next stage and staggers. Its health
         * already sits at the old floor, which is the top of the new stage, for example 2550 =
         * 1950 + 600.
         */
        public State landed(long landingTicks) {
            requireElapsed(landingTicks);
            if (phase != Phase.LANDING || landingTicks < LANDING_TICKS) return this;
            Stage next = switch (stage) {
                case GREED -> Stage.HATRED;
                case HATRED -> Stage.DESPAIR;
                case DESPAIR -> Stage.WRATH;
                // The constructor rejects LANDING in WRATH, so this arm only completes the switch.
                case WRATH -> throw new IllegalStateException("Final mechanism cannot be interrupted");
            };
            return new State(next, Phase.STAGGER);
        }

        /**
         * The new State drops the pending flag and heads for the center if it was set.
         */
        public State finishStagger(long staggerTicks) {
            requireElapsed(staggerTicks);
            return staggered() && staggerTicks >= STAGGER_TICKS
                    ? new State(this.stage, nextMechanismPending ? Phase.RETURNING_TO_CENTER : Phase.COMBAT)
                    : this;
        }

        public State finishFinalBurst(long finalBurstTicks) {
            requireElapsed(finalBurstTicks);
            return phase == Phase.FINAL_BURST && finalBurstTicks >= FINAL_BURST_TICKS
                    ? new State(this.stage, Phase.FINAL_DESCENT)
                    : this;
        }

        public State finishFinalDescent(long finalDescentTicks) {
            requireElapsed(finalDescentTicks);
            return phase == Phase.FINAL_DESCENT && finalDescentTicks >= FINAL_DESCENT_TICKS
                    ? new State(this.stage, Phase.AWAITING_FINAL_STRIKE)
                    : this;
        }

        /**
         * Ticks are validated before the phase check, so negative input throws even outside
         * MECHANISM. A mechanism that runs its full 200 ticks means DEFEAT, except in WRATH with
         * dedicatedCourageHeart set.
         */
        public State resolveMechanism(long mechanismTicks, boolean dedicatedCourageHeart) {
            int remaining = mechanismRemainingTicks(mechanismTicks);
            if (phase != Phase.MECHANISM || remaining != 0) return this;
            return new State(this.stage,
                    stage == Stage.WRATH && dedicatedCourageHeart
                            ? Phase.FINAL_BURST
                            : Phase.DEFEAT);
        }
    }

    public record DamageDecision(State state, float allowedDamage, float remainingHealth) {
        /**
         * True only for a COMBAT-to-return transition. A return released by finishStagger after a
         * deferred floor is not reported here.
         */
        public boolean startsCenterReturn(State previous) {
            return previous.phase() == Phase.COMBAT
                    && state.phase() == Phase.RETURNING_TO_CENTER;
        }
    }

    public static State initial() {
        return new State(Stage.GREED, Phase.COMBAT);
    }

    /**
     * For example, 150 ticks leaves 50. At 200 or more the result is 0, so the int cast only sees
     * values below 200.
     */
    public static int mechanismRemainingTicks(long mechanismTicks) {
        requireElapsed(mechanismTicks);
        return mechanismTicks >= MECHANISM_TICKS
                ? 0
                : MECHANISM_TICKS - (int) mechanismTicks;
    }

    /**
     * The sum must be strictly below 500, so 300 + 199 joins but 300 + 200 does not.
     */
    public static boolean secondPairShouldJoin(float greedHealth, float hatredHealth) {
        requireGirlHealth(greedHealth);
        requireGirlHealth(hatredHealth);
        return greedHealth + hatredHealth < GIRL_MAX_HEALTH;
    }

    /**
     * Smoothstep over the 80-tick descent: 20 ticks gives t = 0.25 and 0.15625, and 40 ticks gives
     * t = 0.5 and 0.5. Inputs outside 0..80 clamp to the ends.
     */
    public static double finalDescentProgress(double elapsedTicks) {
        double value = Math.clamp(elapsedTicks / FINAL_DESCENT_TICKS, 0D, 1D);
        return value * value * (3D - 2D * value);
    }

    /**
     * Falls from 8 to 0 along the same eased 80-tick curve, for example 4 at 40 ticks.
     */
    public static double arrivalHeight(double elapsedTicks) {
        return ARRIVAL_HEIGHT * (1D - finalDescentProgress(elapsedTicks));
    }

    /**
     * A linear fade over 12 ticks, so 6 ticks gives 0.5.
     */
    public static float arrivalAlpha(double elapsedTicks) {
        return (float) Math.clamp(elapsedTicks / ARRIVAL_FADE_TICKS, 0D, 1D);
    }

    private static void requireElapsed(long ticks) {
        if (ticks < 0L) throw new IllegalArgumentException("Phase elapsed time cannot be negative");
    }

    private static void requireHealth(float health) {
        if (!Float.isFinite(health) || health <= 0F) {
            throw new IllegalArgumentException("Expected positive finite actor health");
        }
    }

    private static void requireGirlHealth(float health) {
        if (!Float.isFinite(health) || health < 0F || health > GIRL_MAX_HEALTH) {
            throw new IllegalArgumentException("Expected girl health between zero and five hundred");
        }
    }

    private NihilPhaseRules() {
    }
}
