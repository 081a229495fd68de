/*
 * Defines the bone sets that segmented player animations with held weapon parts must use, and
 * checks loaded GeckoLib animations against them. validate first hands the length, bone-set and
 * position checks to AnimationContract. It then walks each bone animation: root must have no
 * rotation, and the four hinge bones may rotate only about X. Last, it compares the set of
 * animated bone names with the expected set. bones and positions build the expected sets from the
 * fixed human bones plus the chosen held parts.
 */
package dev.carmen.core.combat;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bone and rotation contract for segmented player animations with held weapon bones. */
public final class SegmentedAnimationContract {
    public static final Set<String> HUMAN_BONES = Set.of("root", "body", "head", "main_arm",
            "free_arm", "main_leg", "free_leg", "main_forearm", "free_forearm",
            "main_shin", "free_shin");
    public static final Set<String> BONES = Set.of("root", "body", "head", "main_arm",
            "free_arm", "main_leg", "free_leg", "main_forearm", "free_forearm",
            "main_shin", "free_shin", "main_blade");
    public static final Set<String> POSITIONS = Set.of("root", "main_arm", "free_arm",
            "main_leg", "free_leg", "main_blade");
    public static final List<String> YANG_CLIPS = List.of(
            "hold", "left_slash", "right_slash", "cleave", "thrust");
    private static final Set<String> HINGES = Set.of(
            "main_forearm", "free_forearm", "main_shin", "free_shin");

    /**
     * Case-sensitive match against two path prefixes, two exact yang sword paths and the kali
     * mimicry prefix.
     */
    public static boolean isSingleBladeThirdPersonFile(String path) {
        return path.startsWith("weapons/long_sheng_jiu_zi_")
                || path.equals("weapons/yang_sword_segmented")
                || path.equals("weapons/yang_sword_defense")
                || path.startsWith("kali/mimicry_");
    }

    /**
     * The single-blade form checks against main_blade only, which yields the same bone set as
     * BONES.
     */
    public static void validate(Animation animation, String clip, double expectedLength) {
        validate(animation, clip, expectedLength, Set.of("main_blade"));
    }

    public static Set<String> bones(Set<String> weaponBones) {
        HashSet<String> result = new HashSet<>(HUMAN_BONES);
        result.addAll(weaponBones);
        return Set.copyOf(result);
    }

    /**
     * Built the same way as bones, but starts from root, arms and legs only, so head, body,
     * forearms and shins are not in this set.
     */
    public static Set<String> positions(Set<String> weaponBones) {
        HashSet<String> result = new HashSet<>(Set.of(
                "root", "main_arm", "free_arm", "main_leg", "free_leg"));
        result.addAll(weaponBones);
        return Set.copyOf(result);
    }

    public static void validate(Animation animation, String clip, double expectedLength,
                                Set<String> weaponBones) {
        // Held parts must be one or two of weapon, main_blade and free_blade. An empty set or any
        // other name throws before any bone checks run.
        if (weaponBones.isEmpty() || weaponBones.size() > 2
                || !Set.of("weapon", "main_blade", "free_blade").containsAll(weaponBones))
            throw new IllegalArgumentException("Unexpected held parts: " + clip);
        Set<String> expected = bones(weaponBones);
        AnimationContract.validate(animation, clip, expected, positions(weaponBones),
                expectedLength);

        // Collects every animated bone name, so the final comparison catches expected bones that
        // are missing as well as extra ones.
        HashSet<String> names = new HashSet<>();
        for (BoneAnimation bone : animation.boneAnimations()) {
            names.add(bone.boneName());
            KeyframeStack rotation = bone.rotationKeyFrames();
            // Root may not rotate at all; hinges only bend around X.
            if (bone.boneName().equals("root")) zero(rotation.xKeyframes(), clip, "root rotation");
            if (bone.boneName().equals("root") || HINGES.contains(bone.boneName())) {
                zero(rotation.yKeyframes(), clip, bone.boneName() + " secondary rotation");
                zero(rotation.zKeyframes(), clip, bone.boneName() + " secondary rotation");
            }
        }
        if (!names.equals(expected))
            throw new IllegalArgumentException("Unexpected segmented player bones: " + clip);
    }

    /**
     * Every keyframe's start and end values, read with get(null), must lie within 1e-6 of zero. An
     * empty keyframe array passes.
     */
    private static void zero(Keyframe[] keys, String clip, String field) {
        for (Keyframe key : keys) {
            if (Math.abs(key.startValue().get(null)) > 1.0e-6
                    || Math.abs(key.endValue().get(null)) > 1.0e-6)
                throw new IllegalArgumentException("Unsupported " + field + ": " + clip);
        }
    }
    private SegmentedAnimationContract() {}
}
