/*
 * Rejects GeckoLib animation clips that the combat code cannot use, throwing
 * IllegalArgumentException with the clip name. A clip must have no used variables and a finite
 * positive length, optionally matching an expected length. Every keyframe must be constant, linear
 * and finite, and scale must stay at 1. Position keys may be nonzero only on listed bones. Hinge
 * bones may rotate only about X, within HingeAngleLimits. After the required bones are confirmed,
 * HumanoidAnimationTracks runs its own validation.
 */
package dev.carmen.core.combat;

import com.geckolib.animation.object.EasingType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;

import java.util.HashSet;
import java.util.Set;

public final class AnimationContract {
    public static void validate(Animation animation, String clip, Set<String> requiredBones,
                                Set<String> positionTracks, double expectedLength) {
        // An expectedLength of zero or less skips the length match. Otherwise the clip length must
        // agree with it within 1e-6.
        if (animation == null || !animation.usedVariables().isEmpty() || !Double.isFinite(animation.length())
                || animation.length() <= 0
                || expectedLength > 0 && Math.abs(animation.length() - expectedLength) > 1.0e-6) {
            throw new IllegalArgumentException("Missing or incompatible action clip: " + clip);
        }
        // Gathers every bone name in the clip, so that requiredBones can be checked once the loop
        // ends.
        var bones = new HashSet<String>();
        for (BoneAnimation bone : animation.boneAnimations()) {
            bones.add(bone.boneName());
            for (var frames : new KeyframeStack[] {
                    bone.rotationKeyFrames(), bone.positionKeyFrames(), bone.scaleKeyFrames()
            }) {
                for (var axis : new Keyframe[][] {frames.xKeyframes(), frames.yKeyframes(), frames.zKeyframes()}) {
                    for (var key : axis) {
                        // Because || short-circuits, the isMutable tests run first, and get(null)
                        // is reached only for values that report they are not mutable. Every later
                        // get(null) in this loop relies on this check having passed.
                        if (key.startValue().isMutable() || key.endValue().isMutable()
                                || key.easingType() != EasingType.LINEAR
                                || !Double.isFinite(key.startValue().get(null))
                                || !Double.isFinite(key.endValue().get(null))) {
                            throw new IllegalArgumentException(
                                    "Bake constant linear keyframes before publishing " + clip + "/" + bone.boneName());
                        }
                        // Reference equality tells which of the three stacks the outer loop is on.
                        // Scale keys must stay within 1e-6 of 1 at both the start and the end.
                        if (frames == bone.scaleKeyFrames()
                                && (!(Math.abs(key.startValue().get(null) - 1) <= 1.0e-6)
                                || !(Math.abs(key.endValue().get(null) - 1) <= 1.0e-6))) {
                            throw new IllegalArgumentException("Animated scaling is unsupported: "
                                    + clip + "/" + bone.boneName());
                        }
                        // Bones not listed in positionTracks may still carry position keys, as
                        // long as every value stays within 1e-6 of zero.
                        if (frames == bone.positionKeyFrames()
                                && !positionTracks.contains(bone.boneName())
                                && (Math.abs(key.startValue().get(null)) > 1.0e-6
                                || Math.abs(key.endValue().get(null)) > 1.0e-6)) {
                            throw new IllegalArgumentException(
                                    "Unsupported position track: " + clip + "/" + bone.boneName());
                        }
                    }
                }
            }
            // For hinge bones, both ends of each X rotation key go through
            // HingeAngleLimits.validate. The label carries the key index and whether it is the
            // start or the end value.
            if (HingeAngleLimits.isHinge(bone.boneName())) {
                var rotation = bone.rotationKeyFrames();
                var xKeys = rotation.xKeyframes();
                for (int i = 0; i < xKeys.length; i++) {
                    HingeAngleLimits.validate(bone.boneName(), xKeys[i].startValue().get(null),
                            clip + " key[" + i + "] X start");
                    HingeAngleLimits.validate(bone.boneName(), xKeys[i].endValue().get(null),
                            clip + " key[" + i + "] X end");
                }
                // Y and Z rotation on a hinge must stay within HingeAngleLimits.EPSILON of zero.
                // Axis index 0 is reported as Y and index 1 as Z.
                var secondaryRotation = new Keyframe[][] {rotation.yKeyframes(), rotation.zKeyframes()};
                for (int axis = 0; axis < secondaryRotation.length; axis++) {
                    for (int i = 0; i < secondaryRotation[axis].length; i++) {
                        var key = secondaryRotation[axis][i];
                        if (Math.abs(key.startValue().get(null)) > HingeAngleLimits.EPSILON
                                || Math.abs(key.endValue().get(null)) > HingeAngleLimits.EPSILON) {
                            throw new IllegalArgumentException("Non-hinge rotation: " + clip + "/" + bone.boneName()
                                    + " key[" + i + "] " + (axis == 0 ? "Y" : "Z"));
                        }
                    }
                }
            }
        }
        // Runs after all bones are scanned, so a required bone passes if it appears anywhere in
        // the clip.
        if (!bones.containsAll(requiredBones)) {
            throw new IllegalArgumentException("Missing required bones: " + clip);
        }
        // Reached only when every check above has passed.
        HumanoidAnimationTracks.validate(animation, clip);
    }

    private AnimationContract() {
    }
}
