/*
 * Builds the two weapon presentations of the Allas lance: a normal one with thrust attack clips
 * and trails, registered under the attack action id, and a charging one without trails or attack
 * clips. `select` switches to the charging one when no attack plays and the player is moving in a
 * charge. `extract` then stores in the render state whether vanilla legs are used and the sampled
 * braking pose, which the charging presentation's pose callback reads to choose between the held
 * and stop clips. `validate` checks both charge clips against the segmented animation contract
 * when resources load.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.combat.AllasCharge;
import dev.carmen.core.combat.AllasAttackDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;

/** Weapon presentation and charge pose data of the Allas lance. */
public final class AllasPresentation {
    public static final double THIRD_PERSON_CHARGE_SECONDS = 0.29;
    public static final double FIRST_PERSON_CHARGE_SECONDS = 0.37;

    private static final WeaponPresentation.Clip HELD = clip("allas_charge", "charge");
    private static final WeaponPresentation.Clip STOP = clip("allas_charge", "stop");
    private static final WeaponPresentation.Clip ATTACK = clip("allas_attack", "thrust");
    private static final WeaponPresentation.Clip VIEW =
            clip("allas_first_person", "thrust");

    public static void register() {
        WeaponPresentation.register(AllasAttackDefinition.ACTION.id(), presentation(false));
    }

    static WeaponPresentation select(LivingEntity player, ActionPlayback.Playing attack,
            WeaponPresentation current) {
        // The charging presentation is a single shared instance, so `isCharge` can compare by
        // identity.
        return attack == null && AllasCharge.isMoving(player) ? CHARGE : current;
    }

    static boolean isCharge(WeaponPresentation presentation) {
        return presentation == CHARGE;
    }

    /**
     * Declared after the clip fields because construction reads ATTACK and VIEW, which would still
     * be null above them; BRAKING is only read later, at render time.
     */
    private static final WeaponPresentation CHARGE = presentation(true);

    private static final ContextKey<AllasBrakePose> BRAKING =
            new ContextKey<>(id("allas_braking_pose"));
    private static final ContextKey<Boolean> VANILLA_LEGS =
            new ContextKey<>(id("allas_vanilla_legs"));

    static boolean usesVanillaLegs(HumanoidRenderState state) {
        return Boolean.TRUE.equals(state.getRenderData(VANILLA_LEGS));
    }

    static void extract(LivingEntity player, HumanoidRenderState state,
            double tick, WeaponPresentation presentation) {
        // Vanilla legs are used only by the charging presentation while the player is actually
        // charging.
        state.setRenderData(VANILLA_LEGS, isCharge(presentation) && AllasCharge.isCharging(player));
        // Outside the charging presentation no pose is stored, so the pose callback reads recovery
        // as 0.
        state.setRenderData(BRAKING, isCharge(presentation) ? brakingPose(player, tick) : null);
    }

    static AllasBrakePose brakingPose(LivingEntity player, double tick) {
        return AllasBrakePose.sample(AllasCharge.brakingProgress(player, tick),
                AllasCharge.brakingStrength(player));
    }

    private static WeaponPresentation presentation(boolean charging) {
        return new WeaponPresentation(ATTACK, VIEW, Map.of(),
                List.of(new WeaponPresentation.Part("lance", "weapon", false, null,
                        new TrailProfile.Point(0, -2, 2),
                        id("models/item/allas_workshop.json"),
                        charging ? null : id("roland/allas_trail.json"),
                        charging ? null : id("roland/allas_first_person_trail.json"))),
                (model, state) -> {
                    // The normal presentation leaves the model pose unchanged.
                    if (!charging) return;
                    AllasBrakePose braking = state.getRenderData(BRAKING);
                    double recovery = braking == null ? 0 : braking.recovery();
                    // Any positive recovery switches from the held clip to the stop clip, and the
                    // recovery value is passed on as the frame position.
                    var animation = (recovery > 0 ? STOP : HELD).animation();
                    if (animation != null) HumanoidActions.useRestingFrame(state, animation, recovery);
                },
                state -> state instanceof AvatarRenderState avatar
                        && !avatar.isSpectator
                        && !state.isFallFlying && state.swimAmount <= 0 && !state.isPassenger
                        && (charging || !state.isUsingItem),
                time -> time, charging ? Map.of() : Map.of("thrust",
                        new WeaponPresentation.AttackClips(ATTACK, VIEW)),
                false, false, true);
    }

    public static void validate(ResourceManager manager) {
        for (var clip : List.of(HELD, STOP)) {
            // Each charge clip must animate only the weapon part, with an expected length of 1.0.
            Set<String> parts = Set.of("weapon");
            var animation = AnimationTracks.validate(manager, clip,
                    SegmentedAnimationContract.bones(parts),
                    SegmentedAnimationContract.positions(parts), 1.0);
            SegmentedAnimationContract.validate(
                    animation, clip.toString(), 1.0, parts);
        }
    }

    private static WeaponPresentation.Clip clip(String file, String stage) {
        // For example `clip("allas_charge", "stop")` names file carmen:roland/allas_charge and
        // animation animation.roland.allas_charge.stop.
        return new WeaponPresentation.Clip(id("roland/" + file), "animation.roland." + file + "." + stage);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private AllasPresentation() {
    }
}
