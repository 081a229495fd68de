/*
 * Holds the boss fight's combat rules: per-attack damage, hit shapes, lunge distances, the attack
 * pools for each stage and girl, walking speeds, wait times and the timing of auxiliary rays and
 * swords. Callers supply all randomness, as integer draws used as list indexes or as samples in
 * [0, 1], so each result is fixed for the same inputs. The inherited flag multiplies damage by
 * 1.20 and divides durations by 1.30. AuxiliaryClock is the only mutable state: one deadline per
 * auxiliary source, set by restart, advanced by generated once ready, and cleared by stop. The
 * private helpers at the bottom validate inputs and throw IllegalArgumentException on bad values.
 */
package dev.carmen.core.boss;

import dev.carmen.core.combat.AttackLunge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.function.IntUnaryOperator;

public final class NihilCombatRules {
    /**
     * attackSeconds divides source durations by this when inherited, so inherited attacks run
     * faster; INHERITED_DAMAGE multiplies per-hit damage instead.
     */
    public static final double INHERITED_SPEED = 1.30;
    public static final double INHERITED_DAMAGE = 1.20;
    public static final double GIRL_HEIGHT = 1.8;
    public static final double JESTER_HEIGHT = 2.0;
    public static final double ARMOR = 0.0;
    public static final double GIRL_KNOCKBACK_RESISTANCE = 0.8;
    public static final double JESTER_KNOCKBACK_RESISTANCE = 1.0;
    public static final double JESTER_WALK_MULTIPLIER = 1.4;
    public static final double JESTER_PACING_DISTANCE = 3.0;
    public static final double QUEEN_RETREAT_DISTANCE = 6.0;
    public static final double BACKDRIFT_DISTANCE = 6.0;
    public static final double CHARGED_PUNCH_DISTANCE = 24.0;
    public static final double SWORD_TRAVEL_LIMIT = 32.0;
    public static final double SWORD_INTERVAL_SECONDS = 0.4;
    public static final double CANCEL_FADE_SECONDS = 0.2;

    /**
     * Sealed to exactly three shapes, so a switch over HitShape can be exhaustive without a
     * default branch.
     */
    public sealed interface HitShape permits Box, Cylinder, Sector {
    }

    public record Box(double length, double width, double height) implements HitShape {
    }

    public record Cylinder(double length, double diameter) implements HitShape {
    }

    public record Sector(double radius, double degrees, double height) implements HitShape {
    }

    public enum AimLock {
        EACH_STRIKE_RELEASE,
        RELEASE,
        RAY_FIRING,
        BACKDRIFT_START,
        EACH_SWORD_LAUNCH
    }

    /**
     * Each entry's damage list length is its hit count. A lungeMaximum of 0 marks the ray and
     * sword entries that have no forward lunge.
     */
    public enum Attack {
        /**
         * PUNCH_COMBO deals 8, 10 and 12 on its three hits; the PUNCH_FIRST to PUNCH_THIRD entries
         * below split those same hits so body combos can chain them one at a time.
         */
        PUNCH_COMBO(List.of(8f, 10f, 12f), new Box(3.5, 2.5, 2.5), AimLock.EACH_STRIKE_RELEASE, 3.0, 1.5),
        CHARGED_PUNCH(List.of(18f), new Box(3.5, 3.0, 2.5), AimLock.RELEASE, 24.0, -2.0),
        MAGIC_MARK_1(List.of(10f, 10f, 10f), new Cylinder(36.0, 1.2), AimLock.RAY_FIRING, 0.0, 0.0),
        MAGIC_MARK_2(List.of(10f), new Cylinder(36.0, 1.2), AimLock.BACKDRIFT_START, 0.0, 0.0),
        SWORD_VOLLEY(List.of(10f, 10f, 10f, 10f), new Box(1.5, 0.4, 0.4), AimLock.EACH_SWORD_LAUNCH, 0.0, 0.0),
        HAMMER_VERTICAL(List.of(18f), new Sector(3.0, 120.0, 2.5), AimLock.RELEASE, 3.0, 1.5),
        HAMMER_HORIZONTAL(List.of(14f), new Sector(3.0, 120.0, 2.5), AimLock.RELEASE, 3.0, 1.5),
        PUNCH_FIRST(List.of(8f), new Box(3.5, 2.5, 2.5), AimLock.EACH_STRIKE_RELEASE, 3.0, 1.5),
        PUNCH_SECOND(List.of(10f), new Box(3.5, 2.5, 2.5), AimLock.EACH_STRIKE_RELEASE, 3.0, 1.5),
        PUNCH_THIRD(List.of(12f), new Box(3.5, 2.5, 2.5), AimLock.EACH_STRIKE_RELEASE, 3.0, 1.5);

        private final List<Float> damages;
        private final HitShape shape;
        private final AimLock aimLock;
        private final double lungeMaximum;
        private final double stopDistance;

        Attack(List<Float> damages, HitShape shape, AimLock aimLock, double lungeMaximum, double stopDistance) {
            // List.copyOf gives an unmodifiable list and rejects null elements, so damage lookups
            // cannot hit a null.
            this.damages = List.copyOf(damages);
            this.shape = shape;
            this.aimLock = aimLock;
            this.lungeMaximum = lungeMaximum;
            this.stopDistance = stopDistance;
        }

        public int hitCount() {
            return damages.size();
        }

        /**
         * hit is zero-based. The product is computed in double, then cast, so PUNCH_COMBO hit 2
         * inherited gives 12 × 1.2 = 14.4f.
         */
        public float damage(int hit, boolean inherited) {
            if (hit < 0 || hit >= hitCount()) {
                throw new IllegalArgumentException("Invalid attack hit");
            }
            return (float) (damages.get(hit) * (inherited ? INHERITED_DAMAGE : 1.0));
        }

        public HitShape shape() {
            return shape;
        }

        /**
         * Only the two ray entries and the sword volley count as ranged; any new entry is melee
         * unless added here.
         */
        public boolean melee() {
            return this != MAGIC_MARK_1 && this != MAGIC_MARK_2 && this != SWORD_VOLLEY;
        }

        public AimLock aimLock() {
            return aimLock;
        }

        /**
         * Lunging attacks delegate to AttackLunge. The fallback assumes the only zero-lunge
         * entries are SWORD_VOLLEY (32) and the two Cylinder rays (36); a zero-lunge entry with
         * any other shape would fail the cast.
         */
        public double startingDistance() {
            if (lungeMaximum > 0.0) {
                return AttackLunge.startingDistance(lungeMaximum, stopDistance);
            }

            return this == SWORD_VOLLEY ? SWORD_TRAVEL_LIMIT : ((Cylinder) shape).length();
        }

        /**
         * Ray and sword entries throw here, so callers must check for a lunge before asking for
         * one.
         */
        public AttackLunge forwardLunge(double releaseSeconds, double endSeconds) {
            if (lungeMaximum == 0.0) {
                throw new IllegalStateException("This attack has no forward lunge");
            }

            return new AttackLunge(lungeMaximum, stopDistance, releaseSeconds, endSeconds);
        }
    }

    /**
     * Waits are interpolated by a caller sample, e.g. HATRED with sample 0.25 waits 2.0 + 2.0 ×
     * 0.25 = 2.5 seconds. The distance bounds are returned unchanged.
     */
    public enum Girl {
        GREED(1.2, 1.5, 2.0, 3.0, 3.0),
        HATRED(0.8, 2.0, 4.0, 10.0, 16.0),
        DESPAIR(0.8, 2.0, 4.0, 12.0, 18.0),
        WRATH(1.2, 1.0, 1.6, 3.0, 3.0);

        private final double walkMultiplier;
        private final double waitMinimum;
        private final double waitMaximum;
        private final double distanceMinimum;
        private final double distanceMaximum;

        Girl(double walkMultiplier,
             double waitMinimum,
             double waitMaximum,
             double distanceMinimum,
             double distanceMaximum) {
            this.walkMultiplier = walkMultiplier;
            this.waitMinimum = waitMinimum;
            this.waitMaximum = waitMaximum;
            this.distanceMinimum = distanceMinimum;
            this.distanceMaximum = distanceMaximum;
        }

        public double walkingSpeed(double playerWalkingSpeed) {
            return scaledWalkSpeed(playerWalkingSpeed, walkMultiplier);
        }

        public double waitSeconds(double randomSample) {
            return between(waitMinimum, waitMaximum, randomSample);
        }

        public double distanceMinimum() {
            return distanceMinimum;
        }

        public double distanceMaximum() {
            return distanceMaximum;
        }
    }

    /**
     * Pool order matters, because a uniform draw is used directly as an index into these lists.
     */
    private static final List<Attack> GREED_CHOICES = List.of(Attack.PUNCH_COMBO, Attack.CHARGED_PUNCH);
    private static final List<Attack> BODY_GREED_CHOICES = List.of(
            Attack.PUNCH_FIRST,
            Attack.PUNCH_SECOND,
            Attack.PUNCH_THIRD,
            Attack.CHARGED_PUNCH);
    private static final List<Attack> HATRED_CHOICES = List.of(
            Attack.PUNCH_FIRST,
            Attack.PUNCH_SECOND,
            Attack.PUNCH_THIRD,
            Attack.CHARGED_PUNCH,
            Attack.MAGIC_MARK_2);

    private static final List<Attack> WRATH_CHOICES = List.of(
            Attack.PUNCH_FIRST,
            Attack.PUNCH_SECOND,
            Attack.PUNCH_THIRD,
            Attack.CHARGED_PUNCH,
            Attack.MAGIC_MARK_2,
            Attack.HAMMER_VERTICAL,
            Attack.HAMMER_HORIZONTAL);

    private NihilCombatRules() {
    }

    /**
     * HATRED and DESPAIR share one pool; a null stage throws NullPointerException.
     */
    public static List<Attack> bodyChoices(NihilPhaseRules.Stage stage) {
        return switch (Objects.requireNonNull(stage)) {
            case GREED -> BODY_GREED_CHOICES;
            case HATRED, DESPAIR -> HATRED_CHOICES;
            case WRATH -> WRATH_CHOICES;
        };
    }

    public static Attack bodyAttack(NihilPhaseRules.Stage stage, int uniformDraw) {
        return choose(bodyChoices(stage), uniformDraw);
    }

    /**
     * Both this count and the combo minimum grow by one per position in the Stage enum's
     * declaration order, so reordering those constants changes them.
     */
    public static int parriesToStagger(NihilPhaseRules.Stage stage) {
        return 4 + Objects.requireNonNull(stage).ordinal();
    }

    public static int comboMinimum(NihilPhaseRules.Stage stage) {
        return 4 + Objects.requireNonNull(stage).ordinal();
    }

    /**
     * The combo range always spans five lengths, e.g. 4 to 8 for the first-declared stage.
     */
    public static int comboMaximum(NihilPhaseRules.Stage stage) {
        return comboMinimum(stage) + 4;
    }

    public static boolean comboFinisher(Attack attack) {
        return attack == Attack.PUNCH_THIRD
                || attack == Attack.HAMMER_HORIZONTAL
                || attack == Attack.CHARGED_PUNCH
                || attack == Attack.MAGIC_MARK_2;
    }

    /** Draws from the stage's pool without immediate repeats; the last attack is always a finisher. */
    public static List<Attack> bodyCombo(NihilPhaseRules.Stage stage,
                                         int length,
                                         IntUnaryOperator random,
                                         Attack previous) {
        // The length is checked before anything is drawn, so an out-of-range request consumes no
        // random draws.
        if (length < comboMinimum(stage) || length > comboMaximum(stage)) {
            throw new IllegalArgumentException("Invalid Nihil combo length for stage");
        }

        Objects.requireNonNull(random);
        ArrayList<Attack> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // The lambda needs an effectively final copy, because previous is reassigned each
            // step. On the first step a null previous excludes nothing.
            Attack prior = previous;
            boolean last = i == length - 1;
            // The pool is never empty, because each stage pool holds at least two finishers. For
            // example, GREED's last step after PUNCH_THIRD leaves only CHARGED_PUNCH.
            List<Attack> pool = bodyChoices(stage).stream()
                    .filter(a -> a != prior && (!last || comboFinisher(a)))
                    .toList();
            // The random function receives the filtered pool size and must return an index below
            // it; otherwise choose throws.
            previous = choose(pool, random.applyAsInt(pool.size()));
            result.add(previous);
        }

        return List.copyOf(result);
    }

    public static List<Attack> girlChoices(Girl girl, boolean queenRetreatPriority) {
        return switch (Objects.requireNonNull(girl)) {
            case GREED -> GREED_CHOICES;
            // HATRED and DESPAIR pools hold one attack each, so the only valid draw for them is 0.
            case HATRED -> List.of(queenRetreatPriority ? Attack.MAGIC_MARK_2 : Attack.MAGIC_MARK_1);
            case DESPAIR -> List.of(Attack.SWORD_VOLLEY);
            case WRATH -> List.of(Attack.HAMMER_VERTICAL, Attack.HAMMER_HORIZONTAL);
        };
    }

    public static Attack girlAttack(Girl girl, boolean queenRetreatPriority, int uniformDraw) {
        return choose(girlChoices(girl, queenRetreatPriority), uniformDraw);
    }

    /**
     * Body waits always fall between 0.5 and 1.0 seconds, e.g. sample 0.5 gives 0.75.
     */
    public static double bodyWaitSeconds(double randomSample) {
        return between(0.5, 1.0, randomSample);
    }

    public static double jesterWalkingSpeed(double playerWalkingSpeed) {
        return scaledWalkSpeed(playerWalkingSpeed, JESTER_WALK_MULTIPLIER);
    }

    /**
     * For example, the 0.4-second sword interval inherited becomes 0.4 / 1.3 ≈ 0.308 seconds.
     */
    public static double attackSeconds(double girlSourceSeconds, boolean inherited) {
        requireNonnegativeFinite(girlSourceSeconds, "source attack time");
        return girlSourceSeconds / (inherited ? INHERITED_SPEED : 1.0);
    }

    public static double swordIntervalSeconds(boolean inherited) {
        return attackSeconds(SWORD_INTERVAL_SECONDS, inherited);
    }

    /**
     * MAGIC_MARK_2 uses half of MAGIC_MARK_1's source times for both visibility and lifetime; each
     * lifetime runs slightly past its visible time.
     */
    public static double rayVisibleSeconds(Attack ray, boolean inherited) {
        requireRay(ray);
        double source = ray == Attack.MAGIC_MARK_1 ? 1.04 : 0.52;
        return attackSeconds(source, inherited);
    }

    public static double rayLifetimeSeconds(Attack ray, boolean inherited) {
        requireRay(ray);
        double source = ray == Attack.MAGIC_MARK_1 ? 1.10 : 0.55;
        return attackSeconds(source, inherited);
    }

    public record RayDamageNode(double secondsAfterEmission, boolean beforeBoundary) {
    }

    /**
     * Hits land at emission, halfway through and at the end of the visible time;
     * the third hit is flagged as falling before the boundary.
     */
    public static RayDamageNode rayDamageNode(Attack ray, int hit, boolean inherited) {
        // Because hit must be below hitCount, MAGIC_MARK_2 only accepts hit 0. MAGIC_MARK_1
        // uninherited lands at 0, 0.52 and 1.04 seconds.
        requireRay(ray);
        if (hit < 0 || hit >= ray.hitCount()) {
            throw new IllegalArgumentException("Invalid ray hit");
        }

        double visible = rayVisibleSeconds(ray, inherited);
        return new RayDamageNode(hit == 0 ? 0.0 : hit == 1 ? visible / 2.0 : visible, hit == 2);
    }

    /**
     * RAY unlocks in every stage except GREED; SWORDS unlocks only in DESPAIR and WRATH.
     */
    public enum Auxiliary {
        RAY(2.5, 6.0),
        SWORDS(3.0, 5.0);

        private final double minimum;
        private final double maximum;

        Auxiliary(double minimum, double maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public double periodSeconds(double randomSample) {
            return between(minimum, maximum, randomSample);
        }

        public boolean unlocked(NihilPhaseRules.Stage stage) {
            Objects.requireNonNull(stage);
            return this == RAY
                    ? stage != NihilPhaseRules.Stage.GREED
                    : stage == NihilPhaseRules.Stage.DESPAIR || stage == NihilPhaseRules.Stage.WRATH;
        }
    }

    /** Schedules the next generation of one auxiliary source; NaN means nothing is scheduled. */
    public static final class AuxiliaryClock {
        private final Auxiliary source;
        private double nextGeneration = Double.NaN;

        public AuxiliaryClock(Auxiliary source) {
            this.source = Objects.requireNonNull(source);
        }

        /**
         * The sample is validated even when the source is locked, because the period is computed
         * before the unlock check. A locked stage clears any pending deadline.
         */
        public void restart(NihilPhaseRules.Stage stage, double nowSeconds, double randomSample) {
            requireNonnegativeFinite(nowSeconds, "auxiliary clock");
            double period = source.periodSeconds(randomSample);
            nextGeneration = source.unlocked(stage) ? deadline(nowSeconds, period) : Double.NaN;
        }

        public OptionalDouble nextGenerationSeconds() {
            return Double.isNaN(nextGeneration) ? OptionalDouble.empty() : OptionalDouble.of(nextGeneration);
        }

        /**
         * A NaN deadline makes the comparison false, so a stopped or locked clock is never ready.
         */
        public boolean ready(double nowSeconds) {
            requireNonnegativeFinite(nowSeconds, "auxiliary clock");
            return !Double.isNaN(nextGeneration) && nowSeconds >= nextGeneration;
        }

        /**
         * The next deadline is measured from the actual generation time, not the old deadline, so
         * lateness is not carried over. For example, RAY due at 5.0, generated at 5.3 with sample
         * 0, next fires at 7.8.
         */
        public void generated(double nowSeconds, double randomSample) {
            if (!ready(nowSeconds)) {
                throw new IllegalStateException("Auxiliary generation is not due");
            }

            nextGeneration = deadline(nowSeconds, source.periodSeconds(randomSample));
        }

        public void stop() {
            nextGeneration = Double.NaN;
        }

    }

    /** A cancelled auxiliary stops dealing damage at once and fades out over {@code CANCEL_FADE_SECONDS}. */
    public record AuxiliaryCancellation(double atSeconds) {
        /**
         * The compact constructor rejects negative, NaN and infinite times before the record is
         * created.
         */
        public AuxiliaryCancellation {
            requireNonnegativeFinite(atSeconds, "cancellation time");
        }

        /**
         * Damage stops exactly at atSeconds: equal times already return false.
         */
        public boolean canDamage(double nowSeconds) {
            requireNonnegativeFinite(nowSeconds, "auxiliary clock");
            return nowSeconds < atSeconds;
        }

        public double opacity(double nowSeconds) {
            requireNonnegativeFinite(nowSeconds, "auxiliary clock");
            // Opacity stays 1 up to the cancel time, then falls linearly, e.g. 0.1 seconds after
            // cancelling it is 1 − 0.1 / 0.2 = 0.5. The clamp holds it at 0 afterwards.
            return Math.clamp(1.0 - (nowSeconds - atSeconds) / CANCEL_FADE_SECONDS, 0.0, 1.0);
        }

    }

    /**
     * Shared by all draw-based selections: an index outside the list throws
     * IllegalArgumentException instead of IndexOutOfBoundsException.
     */
    private static Attack choose(List<Attack> choices, int draw) {
        if (draw < 0 || draw >= choices.size()) {
            throw new IllegalArgumentException("Invalid uniform attack draw");
        }

        return choices.get(draw);
    }

    /**
     * Both ends are inclusive: sample 0 returns the minimum and sample 1 returns the maximum. NaN
     * and infinite samples are rejected.
     */
    private static double between(double minimum, double maximum, double sample) {
        if (!Double.isFinite(sample) || sample < 0.0 || sample > 1.0) {
            throw new IllegalArgumentException("Expected a random sample between zero and one");
        }

        return minimum + (maximum - minimum) * sample;
    }

    /**
     * For example, a player speed of 0.1 with the jester multiplier of 1.4 gives 0.14. A product
     * that overflows to infinity is rejected rather than returned.
     */
    private static double scaledWalkSpeed(double playerWalkingSpeed, double multiplier) {
        if (!Double.isFinite(playerWalkingSpeed) || playerWalkingSpeed <= 0.0) {
            throw new IllegalArgumentException("Expected positive actual player walking speed");
        }

        double result = playerWalkingSpeed * multiplier;
        if (!Double.isFinite(result)) {
            throw new IllegalArgumentException("Walking speed overflow");
        }

        return result;
    }

    /** Keeps a representable deadline strictly in the future despite large or subtly small finite values. */
    private static double deadline(double nowSeconds, double period) {
        // The second check catches a period absorbed by rounding: at now = 1e17 the spacing
        // between doubles is 16, so adding 2.5 returns now unchanged and throws.
        double result = nowSeconds + period;
        if (!Double.isFinite(result) || result <= nowSeconds) {
            throw new IllegalArgumentException("Auxiliary deadline overflow");
        }
        return result;
    }

    private static void requireRay(Attack attack) {
        if (attack != Attack.MAGIC_MARK_1 && attack != Attack.MAGIC_MARK_2) {
            throw new IllegalArgumentException("Expected a magic ray attack");
        }
    }

    /**
     * NaN fails Double.isFinite, so it is rejected along with infinities and negative values.
     */
    private static void requireNonnegativeFinite(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException("Invalid " + name);
        }
    }
}
