/*
 * Builds the attack, charge and defense bindings for the LONG_SHENG_JIU_ZI item and resolves each
 * strike. An Execution per action run chooses, at each stage's windup point, whether that stage
 * stays ordinary or is enhanced. Enhancement needs the button held, an eligible and active
 * transformation, and gauge paid. An enhanced stage is swapped to the binding whose index is the
 * bitmask of enhanced stages and paused until release, and the hold length becomes its charge. On
 * the strike marker, strike builds the stage geometry, hits entities inside it, then hands the
 * same geometry to the terrain pass.
 */
package dev.carmen.combat;

import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.LongShengJiuZiNetwork;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LongShengJiuZiWeaponActions {

    private static final LongShengJiuZiAttackDefinition CONFIG =
        LongShengJiuZiAttackDefinition.INSTANCE;

    public static final MeleeRange SWEEP = new MeleeRange(
        CONFIG.sweepRadius(),
        CONFIG.sweepBelow(),
        CONFIG.sweepAbove(),
        0.0,
        CONFIG.sweepDegrees()
    );

    public static final SwingRange CLEAVE = new SwingRange(
        CONFIG.cleaveLength(),
        CONFIG.cleaveDegrees(),
        CONFIG.cleaveWidth(),
        90.0
    );

    public static final ThrustRange THRUST = new ThrustRange(
        CONFIG.thrustLength(),
        CONFIG.thrustRadius()
    );

    /**
     * Ground impact reaches all the way round, from 0.5 below to 2.5 above the contact point.
     */
    public static final MeleeRange IMPACT = new MeleeRange(
        CONFIG.impactRadius(),
        0.5,
        2.5,
        0.0,
        360.0
    );

    /**
     * Holds a swing or a thrust, plus an optional ground impact that applies only when
     * groundContact is set; impact must be set whenever groundContact is.
     */
    public record AttackGeometry(
        Vec3 origin,
        Vec3 forward,
        SweepVolume swing,
        ThrustRange.Volume thrust,
        double length,
        double radius,
        Vec3 groundContact,
        MeleeRange impact
    ) {

        public AABB bounds() {
            // With neither shape the box shrinks to the origin point, so an entity box usually
            // cannot pass contains either.
            AABB bounds = swing != null
                ? swing.bounds()
                : thrust != null
                    ? thrust.bounds()
                    : new AABB(origin, origin);
            return groundContact == null ? bounds
                : bounds.minmax(impact.bounds(groundContact));
        }

        /**
         * A box counts if any present part accepts it; all parts null means false.
         */
        public boolean contains(AABB box) {
            return swing != null && swing.contains(box)
                || thrust != null && thrust.contains(box)
                || groundContact != null
                    && impact.contains(box, groundContact, forward);
        }
    }

    public static final WeaponActionSet.Binding GUARD = new WeaponActionSet.Binding(
        LongShengJiuZiDefenseDefinition.GUARD,
        DurandalWeaponActions::allowed,
        MimicryDefense.GUARD.behavior(),
        false
    );

    public static final WeaponActionSet.Binding RECOVERY = DurandalWeaponActions.passive(
        LongShengJiuZiDefenseDefinition.RECOVERY
    );

    public static final WeaponActionSet.Binding COUNTER = DurandalWeaponActions.cut(
        LongShengJiuZiDefenseDefinition.COUNTER
    );

    public static final WeaponActionSet.Binding DEFLECT = DurandalWeaponActions.passive(
        LongShengJiuZiDefenseDefinition.DEFLECT
    );

    public static final WeaponActionSet.Binding BACKSTEP = DurandalWeaponActions.passive(
        LongShengJiuZiDefenseDefinition.BACKSTEP
    );

    /**
     * GUARD and RECOVERY reach the held defense through suppliers rather than as direct values.
     */
    public static final WeaponActionSet.Binding PARRY = new WeaponActionSet.Binding(
        LongShengJiuZiDefenseDefinition.PARRY,
        DurandalWeaponActions::allowed,
        MimicryDefense.heldDefense(
            LongShengJiuZiDefenseDefinition.PARRY,
            () -> GUARD,
            () -> RECOVERY
        ),
        false
    );

    private static final ActionDefinition ACTION =
        LongShengJiuZiAttackDefinition.ACTION;

    /**
     * One binding per charge action, each with its own Execution; Execution.reviseStage looks them
     * up by index, so an action's index must equal its bitmask of enhanced stages, and index 0 is
     * the plain attack.
     */
    private static final List<WeaponActionSet.Binding> BINDINGS =
        LongShengJiuZiChargeDefinition.ACTIONS.stream()
            .map(action -> new WeaponActionSet.Binding(
                action,
                player -> !player.isPassenger()
                    && !player.isFallFlying()
                    && !player.isSwimming()
                    && !player.isUsingItem()
                    && !player.isSleeping()
                    && (action == ACTION
                        || XiaoEgoTransformation.active(player)
                            && (
                                !(player instanceof ServerPlayer server)
                                    || XiaoEgoTransformation.eligible(server)
                            )),
                new Execution()
            ))
            .toList();
    /**
     * Set only while an enhanced strike resolves its targets, so code run from there can ask
     * chargedContact whether the hit is charged.
     */
    private static final ThreadLocal<ServerPlayer> CHARGED_CONTACT =
        new ThreadLocal<>();

    public static boolean chargedContact(ServerPlayer player) {
        return CHARGED_CONTACT.get() == player;
    }

    public static void register() {
        // ATTACK starts the plain action and USE parries; enhanced variants, ReverseScaleCounter
        // bindings and the remaining defenses are registered only as further actions.
        WeaponActionRegistry.register(new WeaponActionSet(
            "long_sheng_jiu_zi",
            ModItems.LONG_SHENG_JIU_ZI,
            Map.of(
                ActionInput.Button.ATTACK,
                BINDINGS.getFirst(),
                ActionInput.Button.USE,
                PARRY
            ),
            Map.of(),
            Stream.of(
                BINDINGS.stream().skip(1),
                ReverseScaleCounter.BINDINGS.stream(),
                java.util.stream.Stream.of(
                    GUARD,
                    RECOVERY,
                    COUNTER,
                    DEFLECT,
                    BACKSTEP
                )
            ).flatMap(value -> value).toList()
        ));
    }

    private static final class Execution implements ActionBehavior {

        /**
         * held marks stages whose button is still down; decided marks stages whose windup decision
         * has run, so each stage is decided once.
         */
        private final boolean[] held =
            new boolean[LongShengJiuZiChargeDefinition.STAGES];
        private final boolean[] decided =
            new boolean[LongShengJiuZiChargeDefinition.STAGES];
        /**
         * The stage of the latest continuation press; release clears its held flag.
         */
        private int requestedStage;
        /**
         * Bit n set means stage n was enhanced; it indexes BINDINGS and tells onMarker which
         * strikes are charged.
         */
        private int mask;
        /**
         * The stage whose gauge payment is still open, or -1 when none is.
         */
        private int paidStage = -1;
        /**
         * Set by nextDecisionTick to tell onDecision what it scheduled: the stage to decide, and
         * whether the tick instead closes the paid stage.
         */
        private int decisionStage = -1;
        private boolean finishing;
        /**
         * Charge progress per stage, filled when the button is released during the pause.
         */
        private final double[] charge =
            new double[LongShengJiuZiChargeDefinition.STAGES];

        @Override
        public ActionBehavior newExecution() {
            return new Execution();
        }

        @Override
        public void onPress(ServerPlayer player) {
            // The first press always opens stage 0.
            held[0] = true;
        }

        @Override
        public boolean acceptsContinuation(
            ActionDefinition active,
            ActionDefinition requested
        ) {
            // A new press is accepted only after the last requested stage's button was let go.
            return requested == ACTION && !held[requestedStage];
        }

        @Override
        public void onContinuation(
            ServerPlayer player,
            int stage,
            double tick
        ) {
            requestedStage = stage;
            held[stage] = true;
        }

        @Override
        public void onRelease(
            ServerPlayer player,
            double tick,
            BooleanSupplier valid
        ) {
            // Brings the timeline up to the release tick first so the snapshot's pause tick is
            // current.
            ActionController.advance(player, tick);
            held[requestedStage] = false;
            ActionNetwork.State state = ActionController.snapshot(player);
            // Works only while a stage is paused; the negated comparison also rejects a NaN pause
            // tick.
            if (state == null || !(state.pauseTick() >= 0.0)) {
                return;
            }
            // The hold time in ticks counts from the pause, e.g. paused at 40 and released at 55
            // gives progress(15).
            charge[requestedStage] = LongShengJiuZiChargeDefinition
                .progress(tick - state.pauseTick());
            ActionController.resumeStage(player, tick);
        }

        @Override
        public void onEnd(ServerPlayer player) {
            XiaoEgoGauge.finishAttack(player, this);
            paidStage = -1;
        }

        @Override
        public double nextDecisionTick(
            ActionTimeline timeline,
            double through
        ) {
            // While paused, nothing is due until release resumes the stage.
            if (timeline.pauseTick() >= 0.0) {
                return Double.NaN;
            }
            double next = Double.NaN;
            finishing = false;
            if (paidStage >= 0) {
                // Stage durations are in seconds, so times 20 gives ticks; dividing by speed
                // scales them, e.g. start 10, duration 0.5 s, speed 1 ends at 20.
                double end = timeline.stageStart(paidStage)
                    + timeline.definition().stages().get(paidStage)
                        .duration() * 20.0 / timeline.speed();
                // If the next stage has already started, payment closes at that start, e.g. 18
                // rather than 20.
                if (paidStage + 1
                    < timeline.entryStage() + timeline.starts().size()) {
                    end = Math.min(
                        end,
                        timeline.stageStart(paidStage + 1)
                    );
                }
                if (end <= through) {
                    next = end;
                    finishing = true;
                }
            }
            // Among started stages, picks the earliest undecided one whose windup point lies
            // before through; it must be strictly earlier than a due payment close, so a tie goes
            // to closing.
            for (
                int stage = timeline.entryStage();
                stage < timeline.entryStage() + timeline.starts().size();
                stage++
            ) {
                double due = timeline.stageStart(stage)
                    + LongShengJiuZiChargeDefinition.windup(stage) * 20.0
                        / timeline.speed();
                if (!decided[stage]
                    && due < through
                    && (!Double.isFinite(next) || due < next)) {
                    next = due;
                    decisionStage = stage;
                    finishing = false;
                }
            }
            return next;
        }

        @Override
        public void onDecision(
            ServerPlayer player,
            double tick,
            BooleanSupplier valid
        ) {
            if (finishing) {
                XiaoEgoGauge.finishAttack(player, this);
                paidStage = -1;
                return;
            }
            int stage = decisionStage;
            decided[stage] = true;
            // A released button, or a missing or ineligible transformation, leaves the stage
            // ordinary.
            if (!held[stage]
                || !XiaoEgoTransformation.eligible(player)
                || !XiaoEgoTransformation.active(player)) {
                ordinary(player, stage);
                return;
            }
            // The decision tick is floored to a whole game tick for the gauge.
            if (!XiaoEgoGauge.consumeForAttack(
                player,
                this,
                LongShengJiuZiChargeDefinition.GAUGE_COST,
                (long) Math.floor(tick)
            )) {
                ordinary(player, stage);
                return;
            }
            // Adds this stage's bit to the mask, e.g. mask 0b01 and stage 1 give index 3.
            int enhanced = mask | 1 << stage;
            if (!ActionController.reviseStage(
                player,
                BINDINGS.get(enhanced),
                stage,
                tick
            )) {
                // If swapping the binding fails, the gauge attack is closed and the stage runs
                // ordinary.
                XiaoEgoGauge.finishAttack(player, this);
                ordinary(player, stage);
                return;
            }
            mask = enhanced;
            paidStage = stage;
            // The pause holds the stage until release, which records the charge and resumes it.
            ActionController.pauseStage(player, tick);
        }

        private static void ordinary(ServerPlayer player, int stage) {
            ActionNetwork.State state = ActionController.snapshot(player);
            // Sent only on the paths where the stage stays ordinary, carrying the action instance
            // and stage; no packet goes out without an active action.
            if (state != null) PacketDistributor.sendToPlayer(
                player,
                new LongShengJiuZiNetwork.Decision(
                    state.instance(),
                    stage
                )
            );
        }

        @Override
        public void onMarker(
            ServerPlayer player,
            ActionTimeline.Event event,
            BooleanSupplier valid
        ) {
            if (!event.marker().equals("strike")) {
                // strike is the only marker these actions define.
                throw new IllegalArgumentException("Unknown guandao marker");
            }
            boolean enhanced = (mask & 1 << event.stage()) != 0;
            strike(
                player,
                event.stage(),
                enhanced,
                charge[event.stage()],
                valid
            );
        }
    }

    static void strike(
        ServerPlayer player,
        int stage,
        boolean enhanced,
        double progress,
        BooleanSupplier valid
    ) {
        // Enhanced strikes scale reach and damage from charge progress; ordinary strikes use a
        // factor of 1.0.
        double scale = enhanced
            ? LongShengJiuZiChargeDefinition.radiusMultiplier(progress)
            : 1.0;
        float damage = (float) (CONFIG.strokes().get(stage).damage()
            * (enhanced
                ? LongShengJiuZiChargeDefinition.damageMultiplier(progress)
                : 1.0));
        AttackGeometry geometry = geometry(
            player,
            stage,
            scale,
            enhanced
        );
        LongShengJiuZiNetwork.strike(
            player,
            stage,
            enhanced,
            geometry
        );
        // The previous value is restored afterwards so a nested strike on this thread does not
        // clear an outer one's marker.
        ServerPlayer previous = CHARGED_CONTACT.get();
        try {
            if (enhanced) CHARGED_CONTACT.set(player);
            // Candidates come from the geometry's bounds, then must pass contains and have line of
            // sight.
            List<Entity> targets = MeleeResolver.targets(
                player,
                geometry.bounds(),
                target -> geometry.contains(target.getBoundingBox())
                    && player.hasLineOfSight(target)
            );
            MeleeResolver.resolveTargets(
                player,
                targets,
                valid,
                damage
            );
        } finally {
            if (previous == null) {
                CHARGED_CONTACT.remove();
            } else {
                CHARGED_CONTACT.set(previous);
            }
        }
        // Terrain is touched only if the action is still valid after the hits; enhanced strikes
        // convert, ordinary ones only ignite, and ignition always needs FerventEmotions.
        if (valid.getAsBoolean()) {
            if (enhanced) {
                LongShengJiuZiTerrain.apply(
                    player,
                    geometry,
                    FerventEmotions.active(player)
                );
            } else if (FerventEmotions.active(player)) {
                LongShengJiuZiTerrain.ignite(player, geometry);
            }
        }
        // The sound plays even when the terrain pass is skipped.
        WeaponSounds.longShengJiuZi(player, stage, enhanced);
    }

    public static SweepVolume volume(
        ServerPlayer player,
        int stage,
        double scale,
        boolean enhanced
    ) {
        // Stage 2 is a thrust and has no swing volume.
        if (stage != 0 && stage != 1 && stage != 3) {
            throw new IllegalArgumentException("Not a guandao swing stage");
        }
        SweepVolume base = stage < 2
            ? sweep(player).aimed(player)
            : cleave(player).aimed(player);
        return new SweepVolume(
            base.origin(),
            base.forward(),
            base.right(),
            base.normal(),
            base.radius() * (stage < 2 ? scale : 1.0),
            enhanced && stage < 2 ? LongShengJiuZiChargeDefinition.ARC_DEGREES : base.degrees(),
            base.halfThickness()
        );
    }

    public static AttackGeometry geometry(
        ServerPlayer player,
        int stage,
        double scale,
        boolean enhanced
    ) {
        // Scale must be finite and within [1, 2]; ordinary attacks must use exactly 1.
        if (stage < 0
            || stage >= LongShengJiuZiChargeDefinition.STAGES
            || !Double.isFinite(scale)
            || scale < 1.0
            || scale > 2.0) {
            throw new IllegalArgumentException("Invalid guandao attack geometry");
        }
        if (!enhanced && scale != 1.0) {
            throw new IllegalArgumentException(
                "Ordinary guandao cannot have a charge scale"
            );
        }
        if (stage == 2) {
            ThrustRange base = thrust(player);
            ThrustRange actual = new ThrustRange(
                base.length() * scale,
                (enhanced ? LongShengJiuZiChargeDefinition.THRUST_RADIUS : base.radius()) * scale
            );
            Vec3 origin = player.getEyePosition();
            Vec3 forward = player.getLookAngle().normalize();
            // Thrust length is cut short where it meets blocks; a length of at most 1.0E-6 leaves
            // no thrust volume.
            double length = MeleeResolver.clippedThrustLength(
                player,
                actual,
                origin,
                forward
            );
            ThrustRange.Volume volume = length <= 1.0E-6
                ? null
                : actual.at(origin, forward, length);
            return new AttackGeometry(
                origin,
                forward,
                null,
                volume,
                length,
                actual.radius(),
                null,
                null
            );
        }
        SweepVolume swing = volume(
            player,
            stage,
            scale,
            enhanced
        );
        // Stage 3 adds a ground impact; if no ground contact is found, the impact is ignored by
        // bounds and contains.
        MeleeRange impact = stage == 3 ? impact(player, scale) : null;
        Vec3 ground = stage == 3
            ? SwingGroundContact.find(player, swing)
            : null;
        return new AttackGeometry(
            swing.origin(),
            swing.forward(),
            swing,
            null,
            swing.radius(),
            impact == null ? swing.radius() : impact.radius(),
            ground,
            impact
        );
    }

    public static MeleeRange sweep(ServerPlayer player) {
        // FerventEmotions adds one block of reach to the sweep, and likewise to cleave and thrust
        // below.
        return FerventEmotions.active(player)
            ? new MeleeRange(
                SWEEP.radius() + 1.0,
                SWEEP.below(),
                SWEEP.above(),
                0.0,
                SWEEP.arcDegrees()
            )
            : SWEEP;
    }

    public static SwingRange cleave(ServerPlayer player) {
        return FerventEmotions.active(player)
            ? new SwingRange(
                CLEAVE.radius() + 1.0,
                CLEAVE.degrees(),
                CLEAVE.thickness(),
                CLEAVE.rollDegrees()
            )
            : CLEAVE;
    }

    public static ThrustRange thrust(ServerPlayer player) {
        return FerventEmotions.active(player)
            ? new ThrustRange(THRUST.length() + 1.0, THRUST.radius())
            : THRUST;
    }

    public static MeleeRange impact(
        ServerPlayer player,
        double scale
    ) {
        // Example: a radius of 3 with FerventEmotions and scale 1.5 gives (3 + 1) * 1.5 = 6.
        return new MeleeRange(
            (IMPACT.radius()
                + (FerventEmotions.active(player) ? 1 : 0)) * scale,
            IMPACT.below(),
            IMPACT.above(),
            0.0,
            360.0
        );
    }

    public static void igniteBlocks(
        ServerPlayer player,
        int stage
    ) {
        // Only runs with FerventEmotions active and the item held in the main hand, and uses
        // ordinary, unscaled geometry.
        if (!FerventEmotions.active(player)
            || !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())) {
            return;
        }
        LongShengJiuZiTerrain.ignite(
            player,
            geometry(
                player,
                stage,
                1.0,
                false
            )
        );
    }

    private LongShengJiuZiWeaponActions() {
    }
}
