/*
 * Sets up how the Yang sword is shown while attacking or defending, plus a back-carry placement
 * while it is held idle. register builds one attack presentation with third and first person clips
 * per stroke, then one presentation per defense action that reuses the attack's sword part without
 * trail files; each is registered under its action id. For the idle pose, extract flags the render
 * state and clears the held-item arm pose, captureHand then stores a torso correction matrix, and
 * backCarry multiplies it onto the hand item pose. So the correction only applies when that order
 * holds within a frame. validate checks every clip's bones and durations.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.core.model.TorsoItemAttachment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Weapon presentations for the Yang sword's attack and defense actions, plus the back-carry
 * pose used while the sword is held without acting.
 */
public final class YangSwordPresentation {
    /**
     * Idle hold clip; its file also holds the per-stroke and per-phase clips under the prefix
     * animation.weapons.yang_sword_segmented.
     */
    private static final WeaponPresentation.Clip BODY = new WeaponPresentation.Clip(
            id("weapons/yang_sword_segmented"), "animation.weapons.yang_sword_segmented.hold");
    private static final WeaponPresentation.Clip VIEW = clip("first_person");
    /**
     * Per-frame flag written by extract and read by captureHand and backCarry.
     */
    private static final ContextKey<Boolean> BACK_CARRY =
            new ContextKey<>(id("greatsword_back_carry"));
    /**
     * Reset to null by every extract and set again only by captureHand for a carried sword.
     */
    private static final ContextKey<Matrix4f> BACK_CORRECTION =
            new ContextKey<>(id("greatsword_back_correction"));
    /**
     * Null until register runs, so isHolding is false before that.
     */
    private static WeaponPresentation presentation;
    /** Presentations registered for the defense actions. */
    private static final Set<WeaponPresentation> DEFENSE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public static void register() {
        // Sword part on bone main_blade with grip point (0, -0.6, 1.0) in pixels, no-op resting
        // pose, allowed whenever the segmented avatar is enabled, and seconds passed through
        // unchanged; each stroke maps to its body clip and first-person playback clip.
        presentation = new WeaponPresentation(
                BODY, VIEW, Map.of(),
                List.of(new WeaponPresentation.Part("sword", "main_blade", false, null,
                        new TrailProfile.Point(0.0, -0.6, 1.0),
                        id("models/item/yang_sword.json"),
                        id("weapons/yang_sword_trail.json"),
                        id("weapons/yang_sword_first_person_trail.json"))),
                (model, frame) -> {},
                SegmentedAvatar::enabled, seconds -> seconds,
                YangSwordAttackDefinition.STROKES.stream().collect(Collectors.toMap(
                        stroke -> stroke,
                        stroke -> new WeaponPresentation.AttackClips(
                                new WeaponPresentation.Clip(BODY.file(),
                                        "animation.weapons.yang_sword_segmented." + stroke),
                                new WeaponPresentation.Clip(
                                        id("weapons/yang_sword_playback_first_person"),
                                        "animation.weapons.yang_sword_playback_first_person."
                                                + stroke)))),
                false, false, true);
        WeaponPresentation.register(YangSwordAttackDefinition.ACTION.id(), presentation);
        for (ActionDefinition defense : YangSwordDefenseDefinition.ACTIONS) {
            // Only the first stage of each defense action gets clips, keyed by that stage's id.
            String stage = defense.stages().getFirst().id();
            WeaponPresentation.Part sword = presentation.parts().getFirst();
            // Copies the attack sword's id, bone, grip and model but passes null for both trail
            // files, and borrows the attack presentation's resting pose and allowed check, so it
            // must be built after the attack presentation.
            WeaponPresentation block = new WeaponPresentation(
                    BODY, VIEW, Map.of(),
                    List.of(new WeaponPresentation.Part(sword.id(), sword.bone(), false, null,
                            sword.grip(), sword.model(), null, null)),
                    presentation.restingPose(),
                    presentation.allowed(),
                    seconds -> seconds,
                    Map.of(stage, new WeaponPresentation.AttackClips(
                            defenseClip(stage, false), defenseClip(stage, true))),
                    false, false, true);
            // Identity-based set, so only these exact instances pass the check in
            // correctHandOrigin.
            DEFENSE.add(block);
            WeaponPresentation.register(defense.id(), block);
        }
    }

    static boolean isHolding(WeaponPresentation current) {
        // Reference comparison, so defense presentations return false and never get the back-carry
        // pose.
        return current != null && current == presentation;
    }

    static boolean isRestingAnimation(Animation animation) {
        return animation == BODY.animation();
    }

    static void extract(AvatarRenderState state, WeaponPresentation current, boolean acting) {
        // Carried only when the attack presentation is current, the segmented avatar is on and no
        // action plays; both keys are rewritten every call so a correction from an earlier frame
        // cannot linger.
        boolean carried = isHolding(current) && SegmentedAvatar.enabled(state) && !acting;
        state.setRenderData(BACK_CARRY, carried);
        state.setRenderData(BACK_CORRECTION, null);
        if (!carried) return;
        // Suppress the stock held-item arm pose.
        if (state.mainArm == HumanoidArm.RIGHT && state.rightArmPose == HumanoidModel.ArmPose.ITEM) {
            state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        if (state.mainArm == HumanoidArm.LEFT && state.leftArmPose == HumanoidModel.ArmPose.ITEM) {
            state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
    }

    /**
     * Derives a torso correction from the actual hand pivot, the actual torso, and the authored
     * grip animation.
     */
    public static void captureHand(PlayerModel model, AvatarRenderState state, HumanoidArm arm) {
        // Only the main arm, and only when extract flagged back-carry this frame.
        if (arm != state.mainArm || !Boolean.TRUE.equals(state.getRenderData(BACK_CARRY))) return;
        Animation animation = BODY.animation();
        // With the hold animation not loaded, no correction is stored and backCarry returns false.
        if (animation == null) return;
        // Mirrors x offsets: +1 for the right arm, -1 for the left.
        int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack actualHand = new PoseStack();
        // Slim arms shift the hand origin by half a pixel, +1/32 block for the right arm and -1/32
        // for the left.
        if (state.skin.model().name().equals("SLIM")) actualHand.translate(sign * 0.5f / 16.0f, 0, 0);
        model.getArm(arm).translateAndRotate(actualHand);
        SegmentedAvatar.hand(state, arm, actualHand);
        itemBasis(actualHand, sign);

        PoseStack torso = new PoseStack();
        model.body.translateAndRotate(torso);
        // Rebuilds the hand from the hold animation sampled at time 0, starting from a shoulder
        // offset of (-0.3125, 0.125, 0) for the right arm, with the forearm rotated about a pivot
        // 0.25 up the arm.
        PoseStack authored = new PoseStack();
        authored.translate(-5 * sign / 16.0f, 0.125f, 0);
        translate(authored, animation, "main_arm", sign);
        rotate(authored, animation, "main_arm", sign);
        authored.translate(0, 0.25f, 0);
        rotate(authored, animation, "main_forearm", sign);
        authored.translate(0, -0.25f, 0);
        // Both the live and authored chains pass through the same item basis, so the matrices
        // handed to the correction share one frame.
        itemBasis(authored, sign);
        translate(authored, animation, "main_blade", sign);
        // The blade rotates about its grip, converted from pixels to blocks: (0, -0.6, 1.0)
        // becomes (0, -0.0375, 0.0625).
        TrailProfile.Point grip = presentation.parts().getFirst().grip();
        authored.translate(grip.x() / 16.0, grip.y() / 16.0, grip.z() / 16.0);
        rotate(authored, animation, "main_blade", sign);
        authored.translate(-grip.x() / 16.0, -grip.y() / 16.0, -grip.z() / 16.0);
        state.setRenderData(BACK_CORRECTION,
                TorsoItemAttachment.correction(actualHand.last().pose(), torso.last().pose(),
                        authored.last().pose()));
    }

    /** Applies the captured back-carry correction to the main hand's item pose. */
    static boolean backCarry(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
        Matrix4f correction = state.getRenderData(BACK_CORRECTION);
        // Returns false and leaves the pose untouched for the off arm, an uncarried sword or a
        // missing correction.
        if (arm != state.mainArm || !Boolean.TRUE.equals(state.getRenderData(BACK_CARRY))
                || correction == null) return false;
        pose.mulPose(correction);
        return true;
    }

    /**
     * Turns the arm frame into the item frame: -90 degrees about X, 180 about Y, then (sign/16,
     * 0.125, -0.625), e.g. x = 0.0625 for the right arm.
     */
    private static void itemBasis(PoseStack pose, int sign) {
        pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        pose.translate(sign / 16.0f, 0.125f, -0.625f);
    }

    private static void translate(PoseStack pose, Animation animation, String bone, int sign) {
        // Animation offsets come in pixels and are divided by 16 into blocks.
        Vector3f offset = AnimationTracks.position(animation, bone, 0.0, sign);
        pose.translate(offset.x / 16.0f, offset.y / 16.0f, offset.z / 16.0f);
    }

    private static void rotate(PoseStack pose, Animation animation, String bone, int sign) {
        Vector3f angles = AnimationTracks.rotation(animation, bone, 0.0, sign);
        // rotationZYX takes the angles in Z, Y, X order.
        pose.mulPose(new Quaternionf().rotationZYX(angles.z, angles.y, angles.x));
    }

    /**
     * Shifts the main hand's item origin for slim-armed players, counter-rotated by the applied
     * arm and joint rotation.
     */
    static void correctHandOrigin(HumanoidRenderState state, HumanoidArm arm, PoseStack pose,
            WeaponPresentation current) {
        // Applies only to the attack or a defense presentation, on the main arm, for slim-skinned
        // avatars.
        if ((current != presentation && !DEFENSE.contains(current))
                || arm != state.mainArm
                || !(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) return;
        // Combined arm and joint rotation (joint 2 for the right arm, 3 for the left), inverted by
        // conjugation as a unit quaternion.
        Quaternionf inverse = HumanoidActions.appliedArmRotation(state, arm)
                .mul(SegmentedAvatar.jointRotation(state, arm == HumanoidArm.RIGHT ? 2 : 3))
                .conjugate();
        float half = arm == HumanoidArm.RIGHT ? 0.5f : -0.5f;
        // The half-pixel offset is counter-rotated, then translated with its components taken in
        // x, z, y order, negated and divided by 16.
        Vector3f offset = new Vector3f(-half, 0.0f, 0.0f).rotate(inverse);
        pose.translate(-offset.x / 16.0f, -offset.z / 16.0f, -offset.y / 16.0f);
    }

    /** Validates every Yang sword clip against the segmented animation contract. */
    public static void validate(ResourceManager resources) {
        for (String phase : SegmentedAnimationContract.YANG_CLIPS) {
            WeaponPresentation.Clip body = new WeaponPresentation.Clip(BODY.file(),
                    "animation.weapons.yang_sword_segmented." + phase);
            // The hold phase is checked over 1.0 second, while every other phase uses the duration
            // of the attack stage with the same id; orElseThrow throws if none matches.
            double duration = phase.equals("hold") ? 1.0
                    : YangSwordAttackDefinition.ACTION.stages().stream()
                    .filter(stage -> stage.id().equals(phase)).findFirst().orElseThrow().duration();
            Animation animation = AnimationTracks.validate(resources, body,
                    SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS, duration);
            SegmentedAnimationContract.validate(animation, body.toString(), duration);
            // Hold has no first-person playback clip, and each other phase needs one with a
            // main_blade track of the same duration.
            if (!phase.equals("hold")) {
                AnimationTracks.validate(resources, new WeaponPresentation.Clip(
                        id("weapons/yang_sword_playback_first_person"),
                        "animation.weapons.yang_sword_playback_first_person." + phase),
                        Set.of("main_blade"), Set.of("main_blade"), duration);
            }
        }
        AnimationTracks.validate(resources, VIEW, Set.of("main_blade"), Set.of("main_blade"),
                1.0);
        for (ActionDefinition defense : YangSwordDefenseDefinition.ACTIONS) {
            // Only the first stage of each defense action is validated, matching what register
            // wires up.
            ActionDefinition.Stage stage = defense.stages().getFirst();
            WeaponPresentation.Clip clip = defenseClip(stage.id(), false);
            Animation animation = AnimationTracks.validate(resources, clip,
                    SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS,
                    stage.duration());
            SegmentedAnimationContract.validate(animation, clip.toString(), stage.duration());
            AnimationTracks.validate(resources, defenseClip(stage.id(), true), Set.of("main_blade"),
                    Set.of("main_blade"), stage.duration());
        }
    }

    private static WeaponPresentation.Clip defenseClip(String stage, boolean firstPerson) {
        String file = "weapons/yang_sword_defense" + (firstPerson ? "_first_person" : "");
        // For stage s with firstPerson true this gives file
        // weapons/yang_sword_defense_first_person and animation name
        // animation.weapons.yang_sword_defense_first_person.s.
        return new WeaponPresentation.Clip(id(file), "animation." + file.replace('/', '.')
                + "." + stage);
    }

    private static WeaponPresentation.Clip clip(String view) {
        return new WeaponPresentation.Clip(id("weapons/yang_sword_hold"),
                "animation.weapons.yang_sword_hold." + view);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private YangSwordPresentation() {}
}
