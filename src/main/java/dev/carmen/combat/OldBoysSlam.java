/*
 * Runs a charged hammer slam. A Charge tracks a held charge from its "prepare" marker and turns
 * elapsed ticks into charge seconds. On release it hands a grounded player to a RELEASE slam, or
 * moves an airborne player into AIR_HOLD, where they fall until land() starts the LAND slam. The
 * static CHARGING map ties each player to the Charge in progress, and tick() cancels any charge
 * that no longer matches the player's state. The OldBoysSlam instances handle the impact marker:
 * they hit targets in a radius scaled by charge seconds and aerial state, emit effects, break
 * ground and record whether a real target died.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.vfx.GroundImpacts;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class OldBoysSlam implements ActionBehavior {
    private static final OldBoysSlamDefinition D = OldBoysSlamDefinition.INSTANCE;
    /**
     * Each binding holds a prototype behavior. newExecution returns a fresh object with the same
     * parameters, so the mutable fields below start clean in each copy.
     */
    public static final WeaponActionSet.Binding CHARGE = new WeaponActionSet.Binding(OldBoysSlamDefinition.CHARGE, OldBoysSlam::allowed, new Charge(), false);
    public static final WeaponActionSet.Binding AIR_CHARGE = new WeaponActionSet.Binding(OldBoysSlamDefinition.AIR_CHARGE, OldBoysSlam::allowed, new Charge(), false);
    public static final WeaponActionSet.Binding AIR_HOLD = new WeaponActionSet.Binding(OldBoysSlamDefinition.AIR_HOLD, OldBoysSlam::allowed, new Charge(), false);
    public static final WeaponActionSet.Binding RELEASE = new WeaponActionSet.Binding(OldBoysSlamDefinition.RELEASE, OldBoysSlam::allowed, new OldBoysSlam(.5, false), false);
    public static final WeaponActionSet.Binding LAND = new WeaponActionSet.Binding(OldBoysSlamDefinition.LAND, OldBoysSlam::allowed, new OldBoysSlam(.5, true), false);
    /**
     * At most one Charge per player. Entries are removed on grounded release, landing, cancel or
     * clear(), and valid() rejects any Charge that is no longer the mapped one.
     */
    private static final Map<ServerPlayer, Charge> CHARGING = new HashMap<>();
    private final double chargeSeconds;
    private final boolean aerial;
    /**
     * Set only by this instance's impact marker and read by land() after the LAND transition.
     */
    private boolean killed;

    private OldBoysSlam(double chargeSeconds, boolean aerial) {
        this.chargeSeconds = chargeSeconds;
        this.aerial = aerial;
    }

    @Override
    public ActionBehavior newExecution() {
        return new OldBoysSlam(chargeSeconds, aerial);
    }

    public static boolean allowed(Player player) {
        return CrystalDash.allowed(player);
    }

    /**
     * Builds an execution that skips charging. The aerial case gives a Charge already locked at
     * maximum and in AIR_HOLD from the given tick; the grounded case gives a slam at maximum
     * seconds. A NaN, infinite or negative tick is rejected.
     */
    public static ActionBehavior maximumChargeExecution(boolean aerial, double tick) {
        if (!Double.isFinite(tick) || tick < 0) {
            throw new IllegalArgumentException("Invalid maximum slam start");
        }
        return aerial ? new Charge(tick) : new OldBoysSlam(D.maximumChargeSeconds(), false);
    }

    private static final class Charge implements ActionBehavior {
        /**
         * Set to 2 in onStart while FuriosoBuff is active, which halves the ticks needed for each
         * charge threshold.
         */
        private double chargeRate = 1;
        final double immediateStart;
        /**
         * NaN marks "not yet set". Once locked is finite, the power is fixed and later release
         * calls return early.
         */
        double start = Double.NaN;
        double locked = Double.NaN;
        double releasedAt = Double.NaN;
        boolean released;
        boolean aerial;
        ItemStack stack;
        Level level;
        String action = OldBoysSlamDefinition.CHARGE.id();

        Charge() {
            this.immediateStart = Double.NaN;
        }

        /**
         * Used for an immediate aerial hold: already started, released and locked, so the markers
         * and onRelease have nothing left to do.
         */
        Charge(double tick) {
            this.immediateStart = tick;
            this.start = tick;
            this.locked = D.maximumChargeSeconds();
            this.released = true;
            this.aerial = true;
            this.action = OldBoysSlamDefinition.AIR_HOLD.id();
        }

        @Override
        public ActionBehavior newExecution() {
            return Double.isFinite(immediateStart) ? new Charge(immediateStart) : new Charge();
        }

        @Override
        public boolean onStart(ServerPlayer player) {
            chargeRate = FuriosoBuff.active(player) ? 2 : 1;
            // An immediate hold never sets start in "prepare" because start is already finite.
            // Registration and the fall therefore have to begin here.
            if (Double.isFinite(immediateStart)) {
                stack = player.getMainHandItem();
                level = player.level();
                CHARGING.put(player, this);
                OldBoysSlamFall.start(player);
            }
            return true;
        }

        /**
         * The snapshot comparison means the controller must still be running this Charge's current
         * action id. action is updated before each transition, so the two stay in step.
         */
        boolean valid(ServerPlayer player) {
            ActionNetwork.State snapshot = ActionController.snapshot(player);
            return CHARGING.get(player) == this && player.getMainHandItem() == stack && player.level() == level
                    && allowed(player) && snapshot != null && snapshot.action().equals(action);
        }

        /**
         * Example: start 100, tick 130, rate 1 gives 30/20 = 1.5 seconds; at rate 2 it gives 3.0.
         * Either result is then clamped to the definition's minimum and maximum.
         */
        double power(double tick) {
            return Double.isFinite(locked) ? locked
                    : Math.clamp((tick - start) * chargeRate / 20.0, D.minimumChargeSeconds(), D.maximumChargeSeconds());
        }

        @Override
        public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier valid) {
            switch (event.marker()) {
                case "prepare" -> {
                    // Only the first prepare marker records the start and registers the charge.
                    if (Double.isNaN(start)) {
                        start = event.tick();
                        stack = player.getMainHandItem();
                        level = player.level();
                        CHARGING.put(player, this);
                        if (!player.onGround()) {
                            becomeAirborne(player, event.tick());
                        }
                    }
                }
                // onRelease defers a grounded release that comes before the minimum threshold;
                // this marker carries it out. An aerial release never waits for the minimum.
                case "minimum" -> {
                    if (released && !aerial) {
                        release(player, event.tick());
                    }
                }
                // Reaching the maximum releases even while the button is still held.
                case "maximum" -> release(player, event.tick());
                default -> throw new IllegalArgumentException("Unknown charged hammer marker: " + event.marker());
            }
        }

        void becomeAirborne(ServerPlayer player, double tick) {
            // Already aerial, or the charge is stale, so there is nothing to switch.
            if (aerial || !valid(player)) {
                return;
            }
            aerial = true;
            String previous = action;
            action = OldBoysSlamDefinition.AIR_CHARGE.id();
            // If the controller refuses the AIR_CHARGE transition, the else branch restores action
            // and aerial so valid() still matches the running action.
            if (ActionController.transition(player, previous, AIR_CHARGE, start, this)) {
                if (!Double.isFinite(locked)) {
                    // Keep the player aloft until the charge would reach its maximum.
                    PlayerAirSupport.start(player, Math.max(1, (int) Math.ceil(start + D.maximumChargeSeconds() * 20
                            / chargeRate - tick) + 2));
                    // A release deferred while grounded fires at once after going airborne.
                    if (released) {
                        release(player, tick);
                    }
                }
            } else {
                action = previous;
                aerial = false;
            }
        }

        @Override
        public void onRelease(ServerPlayer player, double tick, BooleanSupplier valid) {
            if (!valid(player) || Double.isFinite(locked)) {
                return;
            }
            released = true;
            releasedAt = tick;
            if (!player.onGround()) {
                becomeAirborne(player, tick);
            }
            // Grounded threshold example: minimum 0.5 s at rate 1 is tick start+10. A release
            // before that waits for the "minimum" marker.
            if (aerial || tick >= start + D.minimumChargeSeconds() * 20 / chargeRate) {
                release(player, tick);
            }
        }

        void release(ServerPlayer player, double tick) {
            if (!valid(player) || Double.isFinite(locked)) {
                return;
            }
            if (!player.onGround()) {
                becomeAirborne(player, tick);
            }
            // becomeAirborne can call release itself and lock the charge, so this check stops a
            // second lock and transition.
            if (Double.isFinite(locked)) {
                return;
            }
            // Uses the button-release tick when known, so a release that fires later at the
            // minimum marker still gets the power from the moment the button was let go.
            locked = power(Double.isFinite(releasedAt) ? releasedAt : tick);
            String previous = action;
            if (aerial) {
                action = OldBoysSlamDefinition.AIR_HOLD.id();
                if (ActionController.transition(player, previous, AIR_HOLD, tick, this)) {
                    OldBoysSlamFall.start(player);
                } else {
                    action = previous;
                }
            } else {
                // The mapping is removed before the transition so the grounded slam no longer
                // counts as a charge in tick() or airborne().
                CHARGING.remove(player);
                ActionController.transition(player, previous, RELEASE, tick, new OldBoysSlam(locked, false));
            }
        }
    }

    /**
     * Called per player. It cancels charges that became invalid and catches a player leaving the
     * ground mid-charge without a marker or release.
     */
    public static void tick(ServerPlayer player) {
        Charge charge = CHARGING.get(player);
        if (charge == null) {
            return;
        }
        if (!charge.valid(player)) {
            cancel(player);
        } else if (!player.onGround() && !charge.aerial) {
            charge.becomeAirborne(player, player.level().getGameTime());
        }
    }

    public static boolean airborne(Player player) {
        if (player instanceof ServerPlayer server) {
            Charge charge = CHARGING.get(server);
            return charge != null && charge.aerial && charge.valid(server);
        }
        return false;
    }

    public static boolean land(ServerPlayer player) {
        return land(player, player.level().getGameTime());
    }

    public static boolean land(ServerPlayer player, double tick) {
        Charge charge = CHARGING.get(player);
        if (charge == null || !charge.aerial || !charge.valid(player)) {
            return false;
        }

        // A locked charge keeps its locked power; an unlocked one takes its power from the landing
        // tick.
        OldBoysSlam impact = new OldBoysSlam(charge.power(tick), true);
        // Removed before the transition, so the old Charge fails valid() from here on.
        CHARGING.remove(player);
        PlayerAirSupport.stop(player);
        boolean transitioned = ActionController.transition(player, charge.action, LAND, tick, impact);
        OldBoysSlamFall.stop(player);
        // killed is set only in this instance's onMarker, so this is true only if the impact ran
        // before transition returned. checkLanding uses the result to grant fall immunity.
        return transitioned && impact.killed;
    }

    public static void cancel(ServerPlayer player) {
        if (CHARGING.remove(player) != null) {
            PlayerAirSupport.stop(player);
        }
        OldBoysSlamFall.stop(player);
    }

    public static void clear() {
        CHARGING.clear();
    }

    @Override
    public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier valid) {
        // Skips every effect once the execution is no longer valid.
        if (!valid.getAsBoolean()) {
            return;
        }
        if (event.marker().equals("slam_swing")) {
            WeaponSounds.groundSwing(player, event);
            return;
        }
        if (!event.marker().equals("impact")) {
            throw new IllegalArgumentException("Unknown hammer release marker");
        }

        OldBoysAttackDefinition ordinary = OldBoysAttackDefinition.INSTANCE;
        // The radius grows with charge seconds and aerial state; the vertical extents come from
        // the ordinary attack definition.
        MeleeRange range = new MeleeRange(D.radius(chargeSeconds, aerial), ordinary.heightBelow(), ordinary.heightAbove(),
                D.forwardOffset(), true);
        Vec3 forward = MeleeRange.forward(player.getYRot());
        Vec3 center = range.center(player.position(), forward);
        WeaponSounds.groundImpact(player, center);
        ServerLevel level = player.level();
        List<Entity> targets = MeleeResolver.targets(player, range.bounds(center),
                target -> range.contains(target.getBoundingBox(), center, forward) && player.hasLineOfSight(target));
        LinkedHashSet<LivingEntity> landed = new LinkedHashSet<>();
        MeleeResolver.resolveTargets(player, targets, valid, player.getAttackStrengthScale(.5f), null, landed::add,
                D.damage(chargeSeconds, aerial));
        // Armor stands are excluded, so breaking one never counts as a kill.
        killed = landed.stream().anyMatch(target -> !(target instanceof ArmorStand) && !target.isAlive());
        GroundImpacts.emit(level, OldBoysWeaponActions.SLAM_IMPACT, center,
                player.position().add(0, 0.75, 0), player.getYRot(), range.radius());
        // Checked again because resolving hits may have ended the execution.
        if (valid.getAsBoolean()) {
            OldBoysSlamTerrain.breakGround(player, center, range.radius(), aerial, chargeSeconds);
        }
    }

    private OldBoysSlam() {
        this(.5, false);
    }
}
