/*
 * Provides one guard presentation that replaces the current weapon presentation while WheelsGuard
 * reports guarding and no attack is playing. It also checks at resource load that the guard clips
 * have the expected weapon bones. For slim skins it shifts the hand origin in this guard pose and
 * in Mimicry's defense pose. select and isGuard identify the presentation by reference, so only
 * this shared instance counts as the guard.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.core.combat.SegmentedAnimationContract;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Guard presentation shown while Wheels of Industry is guarding and no attack is playing. */
public final class WheelsGuardPresentation {
    private static final WeaponPresentation.Clip BODY = clip("wheels_guard");
    private static final WeaponPresentation.Clip VIEW = clip("wheels_guard_first_person");
    /**
     * Shows the resting frame of the body clip, only for non-spectator avatars, with time passed
     * through unchanged.
     */
    private static final WeaponPresentation PRESENTATION = new WeaponPresentation(BODY, VIEW, Map.of(),
            List.of(new WeaponPresentation.Part("blade", "weapon", false, null,
                    new TrailProfile.Point(0.0, -2.0, 2.0), id("models/item/wheels_industry.json"),
                    null, null)),
            (model, state) -> HumanoidActions.useRestingFrame(state, BODY.animation()),
            state -> state instanceof AvatarRenderState avatar && !avatar.isSpectator, seconds -> seconds);

    /**
     * An active attack always wins over the guard pose.
     */
    static WeaponPresentation select(LivingEntity player, ActionPlayback.Playing attack,
            WeaponPresentation current) {
        return attack == null && WheelsGuard.isGuarding(player) ? PRESENTATION : current;
    }

    static boolean isGuard(WeaponPresentation presentation) {
        return presentation == PRESENTATION;
    }

    /**
     * The body clip must carry segmented weapon tracks; the view clip is checked for a weapon bone
     * and position track.
     */
    public static void validate(ResourceManager manager) {
        Set<String> parts = Set.of("weapon");
        Animation animation = AnimationTracks.validate(manager, BODY,
                SegmentedAnimationContract.bones(parts), SegmentedAnimationContract.positions(parts), 1);
        SegmentedAnimationContract.validate(animation, BODY.toString(), 1, parts);
        AnimationTracks.validate(manager, VIEW, Set.of("weapon"), Set.of("weapon"), 1);
    }

    /**
     * Builds the combined body and arm rotation from the pose angles and inverts it. It rotates a
     * half-unit shoulder offset, negative for the right arm, into that frame and translates back
     * by it in sixteenths of a block, with y and z swapped.
     */
    static void correctHandOrigin(HumanoidRenderState state, HumanoidArm arm, PoseStack pose,
            WeaponPresentation current) {
        if ((current != PRESENTATION && !MimicryPresentation.isDefense(current))
                || !(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) return;
        Vector3f body = HumanoidActions.poseRotation(state, "body");
        Vector3f hand = HumanoidActions.poseRotation(state,
                arm == state.mainArm ? "main_arm" : "free_arm");
        Quaternionf inverse = new Quaternionf().rotationZYX(body.z, body.y, body.x)
                .mul(new Quaternionf().rotationZYX(hand.z, hand.y, hand.x)).conjugate();
        Vector3f shoulder = new Vector3f(arm == HumanoidArm.RIGHT ? -0.5F : 0.5F, 0, 0).rotate(inverse);
        pose.translate(-shoulder.x / 16F, -shoulder.z / 16F, -shoulder.y / 16F);
    }

    private static WeaponPresentation.Clip clip(String file) {
        return new WeaponPresentation.Clip(id("roland/" + file), "animation.roland." + file + ".guard");
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private WheelsGuardPresentation() {}
}
