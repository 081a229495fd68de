/*
 * Registers the Wheels Industry action set: the ATTACK button runs WheelsAttackDefinition.ACTION,
 * allowed only when the player is not riding, gliding, swimming, using an item or sleeping. The
 * handler reacts to timeline markers. "slam_support" keeps an airborne player aloft until the slam
 * lands, and "slam_swing" plays the swing sound. "sweep" and "slam" deal damage through different
 * ranges, then apply air effects to each target hit and end the player's air support. The ranges
 * are built once from the definition's parameters, so each marker reuses the same instances.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;
import dev.carmen.vfx.GroundImpacts;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class WheelsWeaponActions {
    private static final WheelsAttackDefinition D = WheelsAttackDefinition.INSTANCE;
    /**
     * SWEEP sits on the player with no forward offset; SLAM shares the same radius and heights but
     * is pushed forward by slamForwardOffset.
     */
    public static final MeleeRange SWEEP = new MeleeRange(
            D.radius(), D.heightBelow(), D.heightAbove(), 0.0, false);
    public static final MeleeRange SLAM = new MeleeRange(
            D.radius(), D.heightBelow(), D.heightAbove(),
            D.slamForwardOffset(), true);
    /**
     * The slam swing uses the same forward offset as SLAM, with 3.0 as its second parameter.
     */
    public static final SwingRange SLAM_SWING =
            SwingRange.vertical(D.slamForwardOffset(), 3.0);

    public static void register() {
        WeaponActionRegistry.register(new WeaponActionSet(
                "wheels_industry", ModItems.WHEELS_INDUSTRY, Map.of(
                        ActionInput.Button.ATTACK, new WeaponActionSet.Binding(
                                WheelsAttackDefinition.ACTION,
                                player -> !player.isPassenger()
                                        && !player.isFallFlying()
                                        && !player.isSwimming()
                                        && !player.isUsingItem()
                                        && !player.isSleeping(),
                                (player, event, valid) -> {
                                    if (event.marker().equals("slam_support")) {
                                        // Support is only needed while airborne, and only when the
                                        // action is still valid.
                                        if (!player.onGround() && valid.getAsBoolean()) {
                                            ActionNetwork.State state =
                                                    ActionController.snapshot(player);
                                            // Without a snapshot the action is taken to run at
                                            // normal speed 1.0.
                                            double speed = state == null ? 1.0 : state.speed();
                                            // Reads the time of the "slam" marker; if the
                                            // definition has none, orElseThrow fails with
                                            // NoSuchElementException.
                                            double hit =
                                                    WheelsAttackDefinition.SLAM.markers().stream()
                                                            .filter(marker -> marker.id()
                                                                    .equals("slam"))
                                                            .findFirst()
                                                            .orElseThrow()
                                                            .seconds();
                                            // The time map turns the marker time into real elapsed
                                            // seconds from the start of the action.
                                            double elapsed = WheelsAttackDefinition.SLAM
                                                    .timeMap()
                                                    .elapsedSeconds(hit);
                                            // Ticks are elapsed seconds times 20, divided by
                                            // speed, rounded up, plus one, clamped to
                                            // 1..MAX_DURATION_TICKS. With 0.5 seconds at speed
                                            // 1.25 that is ceil(8) + 1 = 9 ticks, so the support
                                            // lasts one tick past the hit.
                                            PlayerAirSupport.start(
                                                    player,
                                                    (int) Math.clamp(
                                                            Math.ceil(elapsed * 20.0 / speed)
                                                                    + 1.0,
                                                            1.0, PlayerAirSupport.MAX_DURATION_TICKS));
                                        }
                                        // Returning here keeps the support marker out of the range
                                        // switch, which would throw on it.
                                        return;
                                    }
                                    if (event.marker().equals("slam_swing")) {
                                        WeaponSounds.groundSwing(player, event);
                                        return;
                                    }
                                    // Only "sweep" and "slam" deal damage; any other unhandled
                                    // marker throws.
                                    MeleeRange range = switch (event.marker()) {
                                        case "sweep" -> SWEEP;
                                        case "slam" -> SLAM;
                                        default -> throw new IllegalArgumentException(
                                                "Unknown Wheels marker: " + event.marker());
                                    };
                                    // Collects every target that damage landed on, for the air
                                    // effects applied after resolving.
                                    ArrayList<LivingEntity> landed = new ArrayList<>();
                                    // Base damage depends on the event's stage as well as the
                                    // weapon id.
                                    float damage =
                                            RolandWeaponDamage.base("wheels_industry", event.stage());
                                    // Identity check against the shared SLAM instance picks the
                                    // slam branch.
                                    if (range == SLAM) {
                                        SweepVolume swing = SLAM_SWING.aimed(player);
                                        // The ground contact point may be null when the swing
                                        // meets no ground; targets are still resolved with it.
                                        Vec3 ground =
                                                SwingGroundContact.find(player, swing);
                                        MeleeResolver.resolveTargets(
                                                player,
                                                MeleeResolver.swingTargets(
                                                        player, swing, ground, SLAM),
                                                valid,
                                                player.getAttackStrengthScale(0.5F),
                                                null,
                                                landed::add,
                                                damage);
                                        // Impact sound and ground effect need both a contact point
                                        // and a still-valid action; the effect is sized by the
                                        // slam radius.
                                        if (ground != null && valid.getAsBoolean()) {
                                            WeaponSounds.groundImpact(player, ground);
                                            GroundImpacts.emitContact(
                                                    player.level(),
                                                    Identifier.parse("carmen:wheels_slam"),
                                                    ground,
                                                    player.getYRot(),
                                                    range.radius());
                                        }
                                    } else {
                                        // The sweep path plays the heavy swing and resolves hits
                                        // over the plain range with no ground contact.
                                        WeaponSounds.heavySwing(player);
                                        MeleeResolver.resolve(
                                                player, range, valid, damage, landed::add);
                                    }
                                    // Slam targets are driven downward, sweep targets only get a
                                    // light hit.
                                    for (LivingEntity target : landed) {
                                        if (range == SLAM) {
                                            EnemyAirSuspension.slamDown(target);
                                        } else {
                                            EnemyAirSuspension.applyLightHit(target);
                                        }
                                    }
                                    // After a valid hit marker the player's air support ends and
                                    // LightAirStep is applied.
                                    if (valid.getAsBoolean()) {
                                        PlayerAirSupport.stop(player);
                                        LightAirStep.apply(player);
                                    }
                                }))));
    }

    private WheelsWeaponActions() {
    }
}
