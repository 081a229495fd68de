/*
 * Registers the Mimicry weapon: a combo of stages 0 to 2 on the attack button, any of which can be
 * transformed under Red Mist, together with parry and other defensive actions. Each Execution
 * tracks which stage buttons are held, and the controller asks it for a decision at each stage's
 * windup point. If the button is still held and Red Mist and gauge allow it, the running action is
 * swapped for the binding whose bit mask includes that stage, and the stage pauses while the
 * transformation plays. Releasing during that pause sets the stage's charge, which later scales
 * damage and reach when the "strike" marker fires.
 */
package dev.carmen.combat;

import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MimicryWeaponActions {

    /**
     * The plain combo with no stage transformed; acceptsContinuation only lets this action
     * continue the combo.
     */
    public static final ActionDefinition ACTION = MimicryAttackDefinition.ACTION;
    /**
     * Plain stage geometry: stage 0 is a vertical swing, stage 1 sweeps a 120-degree arc of radius
     * 4, and stage 2 is a thrust of length 5 and radius 0.7.
     */
    public static final SwingRange VERTICAL = SwingRange.vertical(4.0, 2.0);
    public static final MeleeRange HORIZONTAL = new MeleeRange(4.0, CrystalWeaponActions.CUT.below(), CrystalWeaponActions.CUT.above(), 0.0, 120.0);
    public static final ThrustRange THRUST = new ThrustRange(5.0, 0.7);
    /**
     * Transformed geometry comes from the definition; onMarker multiplies these radii, and the
     * thrust's length and radius, by 1 plus the stage charge.
     */
    public static final MeleeRange TRANSFORM_VERTICAL = new MeleeRange(MimicryTransformDefinition.INSTANCE.verticalRadius(), 0.5, 2.5,
            MimicryTransformDefinition.INSTANCE.verticalOffset(), 360.0);
    public static final SwingRange TRANSFORM_VERTICAL_SWING = SwingRange.vertical(
            MimicryTransformDefinition.INSTANCE.verticalOffset(), 2.0);
    public static final MeleeRange TRANSFORM_HORIZONTAL = new MeleeRange(MimicryTransformDefinition.INSTANCE.horizontalRadius(), 0.5, 2.5,
            0.0, MimicryTransformDefinition.INSTANCE.horizontalDegrees());
    public static final ThrustRange TRANSFORM_THRUST = new ThrustRange(MimicryTransformDefinition.INSTANCE.thrustLength(),
            MimicryTransformDefinition.INSTANCE.thrustRadius());

    /**
     * The list index is the bit mask of transformed stages, as onDecision looks bindings up with
     * BINDINGS.get(mask): with stages 0 and 2 transformed the mask is 0b101, so entry 5 is used.
     * Only ACTION may start without Red Mist; on a server player, the other actions also need
     * eligibility and resolve.
     */
    private static final List<WeaponActionSet.Binding> BINDINGS = MimicryTransformDefinition.ACTIONS.stream().map(action ->
            new WeaponActionSet.Binding(action, player -> allowed(player) && (action == ACTION
                    || (RedMistTransformation.active(player)
                    && (!(player instanceof ServerPlayer server)
                    || (RedMistTransformation.eligible(server) && RedMistTransformation.hasResolve(server))))), new Execution())).toList();

    /**
     * Blocks the weapon while riding, gliding, swimming, using an item or sleeping.
     */
    private static boolean allowed(Player player) {
        return !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                && !player.isUsingItem() && !player.isSleeping();
    }

    /**
     * True only while Mimicry is in the main hand and the running action is one the transform
     * definition gives a non-negative mask.
     */
    static boolean lifeStealActive(ServerPlayer player) {
        ActionNetwork.State state = ActionController.snapshot(player);
        return player.getMainHandItem().is(ModItems.MIMICRY.get()) && state != null
                && MimicryTransformDefinition.mask(state.action()) >= 0;
    }

    /**
     * Attack starts the first binding and use starts the parry; the remaining bindings, the
     * defensive follow-ups and the IntoTheFray attacks are added as actions with no button of
     * their own.
     */
    public static void register() {
        WeaponActionRegistry.register(new WeaponActionSet("mimicry", ModItems.MIMICRY,
                Map.of(ActionInput.Button.ATTACK, BINDINGS.getFirst(),
                        ActionInput.Button.USE, MimicryDefense.PARRY),
                Map.of(),
                Stream.concat(BINDINGS.stream().skip(1),
                        Stream.concat(Stream.of(MimicryDefense.COUNTER, MimicryDefense.DEFLECT,
                                        MimicryDefense.BACKSTEP, MimicryDefense.GUARD, MimicryDefense.RECOVERY),
                                IntoTheFray.ATTACKS.stream())).toList()));
    }

    /**
     * Per-run state of one combo; held and decided are indexed by stage, and mask records which
     * stages have already been switched to their transformed version.
     */
    private static final class Execution implements ActionBehavior {
        private final boolean[] held = new boolean[3];
        private final boolean[] decided = new boolean[3];
        private int requestedStage;
        private int mask;
        /** Last stage whose transformation has already paid. */
        private int paidStage = -1;
        /** Stage whose windup decision is due next. */
        private int decisionStage = -1;
        private boolean finishing;
        /**
         * Charge per stage, taken from how long the button stayed held during the transformation
         * pause; 0 when never paused.
         */
        private final double[] charge = new double[3];

        /**
         * A fresh instance per run keeps the arrays and mask from leaking between combos.
         */
        @Override public ActionBehavior newExecution() { return new Execution(); }

        /**
         * The initial press holds stage 0; later stages are held through onContinuation.
         */
        @Override public void onPress(ServerPlayer player) { held[0] = true; }

        /**
         * A follow-up is accepted only after the button for the current stage has been released,
         * so holding the button never chains stages.
         */
        @Override public boolean acceptsContinuation(ActionDefinition active, ActionDefinition requested) {
            return requested == MimicryWeaponActions.ACTION && !held[requestedStage];
        }

        @Override public void onContinuation(ServerPlayer player, int stage, double tick) { requestedStage = stage; held[stage] = true; }

        /**
         * The release is matched to requestedStage, the stage most recently pressed.
         */
        @Override public void onRelease(ServerPlayer player, double tick, BooleanSupplier valid) {
            // Bring the action up to the release tick before reading its state.
            ActionController.advance(player, tick);
            held[requestedStage] = false;
            ActionNetwork.State state = ActionController.snapshot(player);
            // A pause exists only after a transformation was paid in onDecision, so only
            // transformed stages gain charge.
            if (state != null && state.pauseTick() >= 0) {
                // Time held during the pause determines the extra charge.
                charge[requestedStage] = MimicryTransformDefinition
                        .chargeProgress(tick - state.pauseTick());
                ActionController.resumeStage(player, tick);
            }
        }

        /**
         * Settles any gauge use still open for this run, so an action that ends early does not
         * leave it pending.
         */
        @Override public void onEnd(ServerPlayer player) {
            RedMistGauge.finishAttack(player, this);
            paidStage = -1;
        }

        /**
         * Returns the earliest pending tick before through, or NaN when nothing is due;
         * decisionStage and finishing tell onDecision which kind it was.
         */
        @Override public double nextDecisionTick(ActionTimeline timeline, double through) {
            // While paused, nothing is due until onRelease resumes the stage.
            if (timeline.pauseTick() >= 0) return Double.NaN;
            double next = Double.NaN;
            finishing = false;
            // The paid transformation finishes when its stage ends, or earlier if the next stage
            // has already started; duration is in seconds, so at speed 2 a 1-second stage spans 10
            // ticks.
            if (paidStage >= 0) {
                double end = timeline.stageStart(paidStage)
                        + timeline.definition().stages().get(paidStage).duration() * 20.0 / timeline.speed();
                if (paidStage + 1 < timeline.entryStage() + timeline.starts().size())
                    end = Math.min(end, timeline.stageStart(paidStage + 1));
                if (end <= through) { next = end; finishing = true; }
            }
            // Each started stage is due at its start plus its windup; with a 0.25-second windup at
            // speed 1 that is 5 ticks after the stage starts. Ties with the finishing tick keep
            // the finish first.
            for (int stage = timeline.entryStage(); stage < timeline.entryStage() + timeline.starts().size(); stage++) {
                double due = timeline.stageStart(stage)
                        + MimicryTransformDefinition.windup(stage) * 20.0 / timeline.speed();
                if (!decided[stage] && due < through && (!Double.isFinite(next) || due < next)) {
                    next = due;
                    decisionStage = stage;
                    finishing = false;
                }
            }
            return next;
        }

        /**
         * Decisions arrive in the order nextDecisionTick hands them out, and each stage is decided
         * at most once.
         */
        @Override public void onDecision(ServerPlayer player, double tick, BooleanSupplier valid) {
            if (finishing) {
                RedMistGauge.finishAttack(player, this);
                paidStage = -1;
                return;
            }
            int stage = decisionStage;
            decided[stage] = true;
            // A released button or a lapsed Red Mist state gives the plain attack, and the client
            // is told so.
            if (!held[stage] || !RedMistTransformation.eligible(player)
                    || !RedMistTransformation.active(player)
                    || !RedMistTransformation.hasResolve(player)) {
                ordinary(player, stage);
                return;
            }
            // The gauge is charged at the floored tick; if it cannot pay, the stage stays plain.
            if (!RedMistGauge.consumeForAttack(player, this,
                    MimicryTransformDefinition.INSTANCE.gaugeCost(), (long) Math.floor(tick))) {
                ordinary(player, stage);
                return;
            }
            // Adds this stage's bit to the stages already transformed, selecting the matching
            // binding.
            int enhanced = mask | (1 << stage);
            // If the controller refuses the swap, finishAttack settles the gauge that was just
            // consumed before falling back to the plain attack.
            if (!ActionController.reviseStage(player, BINDINGS.get(enhanced), stage, tick)) {
                RedMistGauge.finishAttack(player, this);
                ordinary(player, stage);
                return;
            }
            // mask and paidStage change only after the swap has succeeded, so a refused swap
            // leaves onMarker using plain geometry.
            mask = enhanced;
            paidStage = stage;
            ActionNetwork.State state = ActionController.snapshot(player);
            // Hold the stage while the transformation plays.
            ActionController.pauseStage(player, tick + MimicryTransformDefinition
                    .TRANSFORM_SECONDS * 20.0 / state.speed());
        }

        /**
         * Tells the client which stage of which action instance stays untransformed.
         */
        private static void ordinary(ServerPlayer player, int stage) {
            ActionNetwork.State state = ActionController.snapshot(player);
            if (state != null) PacketDistributor.sendToPlayer(player,
                    new ActionNetwork.MimicryDecision(state.instance(), stage));
        }

        /**
         * Only "strike" markers are expected; any other marker or stage number throws.
         */
        @Override public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier valid) {
            if (!event.marker().equals("strike")) throw new IllegalArgumentException("Unknown Mimicry marker");
            // Stages without their bit in mask use the fixed plain damages 30, 20 and 25.
            if ((mask & (1 << event.stage())) == 0) {
            switch (event.stage()) {
                case 0 -> {
                    List<Entity> targets = MeleeResolver.swingTargets(player, VERTICAL.aimed(player));
                    MeleeResolver.resolveTargets(player, targets, valid, 30f);
                }
                case 1 -> MeleeResolver.resolve(player, HORIZONTAL, valid, 20f);
                case 2 -> MeleeResolver.resolveTargets(player, MeleeResolver.thrustTargets(player, THRUST), valid, 25f);
                default -> throw new IllegalArgumentException("Unknown Mimicry stage");
            }
            WeaponSounds.mimicry(player, event.stage());
            return;
            }
            // A transformed strike needs the Red Mist state to still hold.
            if (!RedMistTransformation.eligible(player) || !RedMistTransformation.active(player)
                    || !RedMistTransformation.hasResolve(player)) {
                ActionController.cancel(player);
                return;
            }
            // With a charge of 0.5, damage is 1.25 times the base and reach 1.5 times; with no
            // charge both stay at the base values.
            float damage = (float) (MimicryTransformDefinition.damage(event.stage())
                    * (1.0 + 0.5 * charge[event.stage()]));
            double range = 1.0 + charge[event.stage()];
            switch (event.stage()) {
                case 0 -> {
                    // Only the radius is scaled; the height limits, offset and arc stay as
                    // defined.
                    MeleeRange actual = scaled(TRANSFORM_VERTICAL, range);
                    SweepVolume swing = TRANSFORM_VERTICAL_SWING.aimed(player);
                    Vec3 ground = SwingGroundContact.find(player, swing);
                    // The client effect gets the swing's own radius as reach and the scaled radius
                    // as width, plus the ground contact point.
                    strike(player, 0, true, swing.origin(), swing.forward(), swing.radius(),
                            actual.radius(), 0, swing.degrees(), ground);
                    // Damage uses the same ground contact as the strike effect.
                    MeleeResolver.resolveTargets(player,
                            MeleeResolver.swingTargets(player, swing, ground, actual), valid, damage);
                }
                case 1 -> {
                    // The effect and the hit test both use the player's current eye position and
                    // look direction.
                    MeleeRange actual = scaled(TRANSFORM_HORIZONTAL, range);
                    strike(player, 1, true, player.getEyePosition(), player.getLookAngle(),
                            actual.radius(), actual.radius(), actual.forwardOffset(), actual.arcDegrees());
                    MeleeResolver.resolve(player, actual, valid, damage);
                }
                case 2 -> {
                    // Both length and radius grow with charge; the length sent and hit-tested is
                    // the clipped one, so effect and damage stop at the same point.
                    ThrustRange actual = new ThrustRange(TRANSFORM_THRUST.length() * range,
                            TRANSFORM_THRUST.radius() * range);
                    Vec3 origin = player.getEyePosition();
                    Vec3 direction = player.getLookAngle().normalize();
                    double length = MeleeResolver.clippedThrustLength(player, actual, origin, direction);
                    strike(player, event.stage(), true, origin, direction, length, actual.radius(), 0, 360);
                    MeleeResolver.resolveTargets(player,
                            MeleeResolver.thrustTargets(player, actual, origin, direction, length),
                            valid, damage);
                }
                default -> throw new IllegalArgumentException("Unknown transformed Mimicry stage");
            }
            WeaponSounds.mimicry(player, event.stage());
        }
    }

    /**
     * Returns a copy with only the radius multiplied.
     */
    private static MeleeRange scaled(MeleeRange base, double scale) {
        return new MeleeRange(base.radius() * scale, base.below(), base.above(),
                base.forwardOffset(), base.arcDegrees());
    }

    /**
     * Variant with no ground contact point, used by the horizontal and thrust strikes.
     */
    private static void strike(ServerPlayer player, int stage, boolean enhanced, Vec3 origin,
                               Vec3 direction, double reach, double radius, double offset, double degrees) {
        strike(player, stage, enhanced, origin, direction, reach, radius, offset, degrees, null);
    }

    /**
     * Builds one strike packet with the geometry, the player's yaw and handedness, and a random
     * seed and game time drawn from the level.
     */
    private static void strike(ServerPlayer player, int stage, boolean enhanced, Vec3 origin,
                               Vec3 direction, double reach, double radius, double offset,
                               double degrees, Vec3 ground) {
        ServerLevel level = player.level();
        MimicryStrikeNetwork.Strike event = new MimicryStrikeNetwork.Strike(
                level.dimension().identifier(), origin, direction, player.getYRot(), stage, enhanced,
                player.getMainArm() == HumanoidArm.LEFT, reach, radius, offset, degrees,
                level.getRandom().nextLong(), level.getGameTime(), ground);
        // Only the transformed thrust carries the player's entity id, UUID and action instance;
        // the packet is sent without them if no action state is found.
        if (enhanced && stage == 2) {
            ActionNetwork.State state = ActionController.snapshot(player);
            if (state != null) event = event.withSource(player.getId(), player.getUUID(), state.instance());
        }
        // The player gets the packet directly; NeoForge's nearby broadcast takes the player as the
        // excluded one, so others within 64 blocks of the origin get it once.
        PacketDistributor.sendToPlayer(player, event);
        PacketDistributor.sendToPlayersNear(level, player, origin.x, origin.y, origin.z, 64, event);
    }

    private MimicryWeaponActions() {}
}
