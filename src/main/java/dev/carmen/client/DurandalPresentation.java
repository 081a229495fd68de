/*
 * Builds and registers the client-side presentations for the Durandal weapon: one for its attack
 * action and four parry variants that reuse its clips, resting pose and allowed-state predicate.
 * Each variant carries a sword part that may have trails and a sheath part without trails. The
 * results are kept in static state so that correctHandOrigin applies only to Durandal
 * presentations. There it shifts the hand origin for slim-skinned avatars by the half-pixel
 * shoulder offset, rotated through the current body and arm pose.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DurandalPresentation {

    /**
     * Null until register runs; registerParry copies its clips, resting pose and allowed
     * predicate, so it must be assigned before any parry variant is built.
     */
    private static WeaponPresentation presentation;
    /**
     * Collects every parry variant built by registerParry, so that correctHandOrigin treats them
     * the same as the main presentation.
     */
    private static final Set<WeaponPresentation> parryPresentations = new HashSet<>();

    public static void register() {
        WeaponPresentation.Clip thirdPerson = clip("durandal_slash", "slash");
        WeaponPresentation.Clip firstPerson = clip("durandal_first_person", "slash");
                // Allowed only for a non-spectator avatar that is not fall flying, not swimming at
                // all, not a passenger and not using an item. Progress passes through unchanged,
                // and slash, reverse and thrust each take their third- and first-person clips from
                // the same two animation files.
                presentation = new WeaponPresentation(
                        thirdPerson, firstPerson,
                Map.of(),
                List.of(
                        new WeaponPresentation.Part("sword", "main_blade", false, null,
                                new TrailProfile.Point(0.0, -2.0, 1.0), id("models/item/durandal.json"),
                                id("roland/durandal_trail.json"), id("roland/durandal_first_person_trail.json")),
                        new WeaponPresentation.Part("sheath", "free_blade", true, id("durandal_sheath"),
                                new TrailProfile.Point(0.0, -2.0, 1.0), id("models/item/durandal_sheath.json"),
                                null, null)),
                (model, state) -> HumanoidActions.useRestingFrame(state, thirdPerson.animation()),
                state -> state instanceof AvatarRenderState avatar
                        && !avatar.isSpectator
                        && !state.isFallFlying
                        && state.swimAmount <= 0.0f
                        && !state.isPassenger
                        && !state.isUsingItem,
                progress -> progress,
                Map.of(
                        "slash", attack("slash"),
                        "reverse", attack("reverse"),
                        "thrust", attack("thrust")),
                false,
                false,
                true);
        // The attack presentation is registered first because each registerParry call below reads
        // fields from it.
        WeaponPresentation.register(DurandalAttackDefinition.ACTION.id(), presentation);
        registerParry(DurandalParryDefinition.PARRY, "parry", false);
        registerParry(DurandalParryDefinition.COUNTER, "counter", true);
        registerParry(DurandalParryDefinition.DEFLECT, "deflect", true);
        registerParry(DurandalParryDefinition.BACKSTEP, "backstep", false);
    }

    private static void registerParry(
            ActionDefinition action, String stage, boolean showTrail) {
        // Only the sword gets trails, and only when showTrail is set; for example, stage counter
        // yields roland/durandal_counter_trail.json and
        // roland/durandal_counter_first_person_trail.json. The single stage maps to clips from the
        // parry animation files.
        WeaponPresentation parry = new WeaponPresentation(
                presentation.thirdPerson(),
                presentation.firstPerson(),
                Map.of(),
                List.of(
                        new WeaponPresentation.Part("sword", "main_blade", false, null,
                                new TrailProfile.Point(0.0, -2.0, 1.0), id("models/item/durandal.json"),
                                showTrail ? id("roland/durandal_" + stage + "_trail.json") : null,
                                showTrail ? id("roland/durandal_" + stage + "_first_person_trail.json") : null),
                        new WeaponPresentation.Part("sheath", "free_blade", true, id("durandal_sheath"),
                                new TrailProfile.Point(0.0, -2.0, 1.0), id("models/item/durandal_sheath.json"),
                                null, null)),
                presentation.restingPose(),
                presentation.allowed(),
                progress -> progress,
                Map.of(stage, parry(stage)),
                false,
                false,
                true);
        parryPresentations.add(parry);
        WeaponPresentation.register(action.id(), parry);
    }

    static void correctHandOrigin(
            HumanoidRenderState state, HumanoidArm arm,
            PoseStack pose, WeaponPresentation current) {
        // Skips every presentation that is not Durandal's, and every avatar whose skin model is
        // not named SLIM.
        if ((current != presentation && !parryPresentations.contains(current))
                || !(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) {
            return;
        }
        // Slim arms pivot half a pixel off the wide-arm origin; undo that offset
        // after rotating it through the body and arm pose.
        Vector3f body = HumanoidActions.poseRotation(state, "body");
        Vector3f hand = HumanoidActions.poseRotation(
                state, arm == state.mainArm ? "main_arm" : "free_arm");
        // The conjugate of the combined body-then-arm rotation, which for these unit quaternions
        // is its inverse.
        Quaternionf inverse = new Quaternionf()
                .rotationZYX(body.z, body.y, body.x)
                .mul(new Quaternionf().rotationZYX(hand.z, hand.y, hand.x))
                .conjugate();
        // Worked case: with no body or arm rotation the inverse is the identity, so origin is
        // (-0.5 + 0.5, 0, 0), which is zero, and the pose is not moved.
        float shoulder = arm == HumanoidArm.RIGHT ? 0.5f : -0.5f;
        Vector3f origin = new Vector3f(-shoulder, 0.0f, 0.0f)
                .rotate(inverse)
                .add(shoulder, 0.0f, 0.0f);
        // Components are passed in x, z, y order, each negated and divided by 16 to scale pixels
        // down to pose units.
        pose.translate(-origin.x / 16.0f, -origin.z / 16.0f, -origin.y / 16.0f);
    }

    /**
     * Attack stages share the slash file for third person and the first-person file, and pick the
     * animation inside each file by stage name.
     */
    private static WeaponPresentation.AttackClips attack(String stage) {
        return new WeaponPresentation.AttackClips(
                clip("durandal_slash", stage),
                clip("durandal_first_person", stage));
    }

    private static WeaponPresentation.AttackClips parry(String stage) {
        return new WeaponPresentation.AttackClips(
                clip("durandal_parry", stage),
                clip("durandal_parry_first_person", stage));
    }

    /**
     * For example, clip("durandal_slash", "reverse") gives file carmen:roland/durandal_slash and
     * animation animation.roland.durandal_slash.reverse.
     */
    private static WeaponPresentation.Clip clip(String fileStem, String clip) {
        return new WeaponPresentation.Clip(
                id("roland/" + fileStem),
                "animation.roland." + fileStem + "." + clip);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private DurandalPresentation() {
    }
}
