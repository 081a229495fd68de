/*
 * Builds the guandao's weapon presentations and registers each one under combat action ids. The
 * charge actions share one main presentation. Each reverse-scale and defense action gets its own
 * presentation, which reuses the main part's grip and model but carries only its first stage's
 * clip. Every presentation built here uses the same segmented body clip and first-person hold
 * clip, so they share one resting animation. register() fills the static `presentation` and the
 * identity set `DEFENSE`, and correctHandOrigin compares against both by reference, so the
 * slim-arm offset only applies after register() has run. validate checks the body and view clips
 * against loaded resources.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Binds the guandao's hold pose and its attack and defense clips. */
public final class LongShengJiuZiPresentation {
    /**
     * Resolves through attackClip to resource carmen:weapons/long_sheng_jiu_zi_segmented with
     * animation name animation.weapons.long_sheng_jiu_zi_segmented.hold. isRestingAnimation and
     * the resting pose both depend on this exact animation instance.
     */
    private static final WeaponPresentation.Clip BODY = attackClip("segmented", "hold");
    /**
     * Resolves to carmen:weapons/long_sheng_jiu_zi_hold with animation
     * animation.weapons.long_sheng_jiu_zi_hold.first_person.
     */
    private static final WeaponPresentation.Clip VIEW = clip("first_person");
    private static WeaponPresentation presentation;
    /**
     * Backed by an IdentityHashMap, so contains() matches only the exact instances built in
     * register(), the same reference test that correctHandOrigin uses for `presentation`.
     */
    private static final Set<WeaponPresentation> DEFENSE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public static void register() {
        // Main presentation with one blade part and its trail point. Its resting pose is the first
        // frame logic of the body clip. It is allowed only for segmented avatars that are not
        // elytra-flying, swimming, riding or using an item. Clip time passes through unchanged. It
        // has four attack stages, each with third- and first-person clips.
        presentation = new WeaponPresentation(BODY, VIEW, Map.of(), List.of(
                new WeaponPresentation.Part("guandao", "main_blade", false, null,
                        new TrailProfile.Point(0, -0.6, 1),
                        id("models/item/long_sheng_jiu_zi.json"),
                        id("weapons/long_sheng_jiu_zi_trail.json"),
                        id("weapons/long_sheng_jiu_zi_first_person_trail.json"))),
                (model, state) -> HumanoidActions.useRestingFrame(state, BODY.animation()),
                state -> SegmentedAvatar.enabled(state) && !state.isFallFlying
                        && state.swimAmount <= 0 && !state.isPassenger && !state.isUsingItem,
                seconds -> seconds,
                Map.of("sweep_left", attack("sweep_left"), "sweep_right", attack("sweep_right"),
                        "thrust", attack("thrust"), "cleave", attack("cleave")),
                false, false, true);
        // Every charge action maps to the same shared instance.
        for (ActionDefinition action : LongShengJiuZiChargeDefinition.ACTIONS) {
            WeaponPresentation.register(action.id(), presentation);
        }
        for (ActionDefinition action : ReverseScaleDefinition.ACTIONS) {
            // Only the first stage's id is used; it is both the attack map key and the suffix of
            // the clip names in the attack and first_person files.
            String stage = action.stages().getFirst().id();
            WeaponPresentation.Part part = presentation.parts().getFirst();
            // Copies the main part field by field, keeping both trails, and passes the stage id as
            // the part's final argument.
            WeaponPresentation counter = new WeaponPresentation(BODY, VIEW, Map.of(), List.of(
                    new WeaponPresentation.Part(part.id(), part.bone(), false, null, part.grip(),
                            part.model(), part.thirdPersonTrail(),
                            part.firstPersonTrail(), null, null, stage)), presentation.restingPose(),
                    presentation.allowed(), seconds -> seconds,
                    Map.of(stage, attack(stage)), false, false, true);
            // Added to DEFENSE so correctHandOrigin still recognises this instance as a guandao.
            DEFENSE.add(counter);
            WeaponPresentation.register(action.id(), counter);
        }
        for (ActionDefinition action : LongShengJiuZiDefenseDefinition.ACTIONS) {
            String stage = action.stages().getFirst().id();
            WeaponPresentation.Part part = presentation.parts().getFirst();
            // Defense presentations pass null for both trails and take their clips from the
            // defense and defense_first_person files instead of the attack files.
            WeaponPresentation defense = new WeaponPresentation(BODY, VIEW, Map.of(), List.of(
                    new WeaponPresentation.Part(part.id(), part.bone(), false, null, part.grip(),
                            part.model(), null, null)), presentation.restingPose(),
                    presentation.allowed(), seconds -> seconds, Map.of(stage, new WeaponPresentation
                            .AttackClips(attackClip("defense", stage),
                                    attackClip("defense_first_person", stage))),
                    false, false, true);
            DEFENSE.add(defense);
            WeaponPresentation.register(action.id(), defense);
        }
    }

    /**
     * Shifts the main hand by half a pixel for slim-armed avatars holding the guandao,
     * so the weapon sits on the narrower arm.
     */
    static void correctHandOrigin(HumanoidRenderState state, HumanoidArm arm, PoseStack pose,
            WeaponPresentation current) {
        // Returns without changing the pose unless all of these hold: the presentation is one of
        // this weapon's (or the guandao check in FieryAwakeningCamera accepts it), the arm is the
        // main arm, and the avatar uses the SLIM skin model.
        if ((current != presentation && !DEFENSE.contains(current)
                && !FieryAwakeningCamera.guandao(current))
                || arm != state.mainArm
                || !(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) {
            return;
        }
        // Builds the inverse of the combined arm rotation and joint rotation (joint index 2 for
        // the right arm, 3 for the left), so the offset is expressed in the hand's local frame.
        Quaternionf inverse = HumanoidActions.appliedArmRotation(state, arm)
                .mul(SegmentedAvatar.jointRotation(state, arm == HumanoidArm.RIGHT ? 2 : 3))
                .conjugate();
        // Example: for the right arm, half is 0.5, so the offset starts as (-0.5, 0, 0). With an
        // identity rotation the translation is (0.5/16, 0, 0) = 0.03125 blocks; the left arm
        // mirrors this to -0.03125.
        float half = arm == HumanoidArm.RIGHT ? 0.5F : -0.5F;
        Vector3f offset = new Vector3f(-half, 0, 0).rotate(inverse);
        // Divides by 16 to turn pixels into blocks, and passes the rotated components in x, z, y
        // order, negated.
        pose.translate(-offset.x / 16F, -offset.z / 16F, -offset.y / 16F);
    }

    public static void validate(ResourceManager manager) {
        // The body clip must carry the segmented contract's bones and position tracks before the
        // contract check itself runs on the returned animation.
        Animation animation = AnimationTracks.validate(manager, BODY, SegmentedAnimationContract.BONES,
                SegmentedAnimationContract.POSITIONS, 1);
        SegmentedAnimationContract.validate(animation, BODY.toString(), 1);
        // The first-person clip only needs a main_blade track, since that is the one part bone.
        AnimationTracks.validate(manager, VIEW, Set.of("main_blade"), Set.of("main_blade"), 1);
    }

    static boolean isRestingAnimation(Animation animation) {
        // Reference comparison against the cached body animation, not a name match.
        return animation == BODY.animation();
    }

    /** Stance weight derived from the walking animation speed. */
    static float stanceWeight(HumanoidRenderState state) {
        return HumanoidAnimationTracks.stanceWeight(state.walkAnimationSpeed);
    }

    private static WeaponPresentation.Clip clip(String view) {
        return new WeaponPresentation.Clip(id("weapons/long_sheng_jiu_zi_hold"),
                "animation.weapons.long_sheng_jiu_zi_hold." + view);
    }

    /**
     * Example: attack("cleave") yields the clip animation.weapons.long_sheng_jiu_zi_attack.cleave
     * and the first-person clip animation.weapons.long_sheng_jiu_zi_first_person.cleave.
     */
    private static WeaponPresentation.AttackClips attack(String stage) {
        return new WeaponPresentation.AttackClips(attackClip("attack", stage),
                attackClip("first_person", stage));
    }

    private static WeaponPresentation.Clip attackClip(String file, String stage) {
        String path = "weapons/long_sheng_jiu_zi_" + file;
        // The resource path with slashes turned into dots becomes the animation name prefix, so
        // the file and the animation name always stay paired.
        return new WeaponPresentation.Clip(id(path), "animation." + path.replace('/', '.') + "." + stage);
    }

    /**
     * All resources live in the carmen namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("carmen", path); }

    private LongShengJiuZiPresentation() {}
}
