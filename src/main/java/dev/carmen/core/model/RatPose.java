/*
 * Validates a rat bone rotation against the humanoid joint limits, mirroring y and z first and
 * choosing the check by the bone name's suffix. Bones that match no rule pass unchecked.
 */
package dev.carmen.core.model;

import dev.carmen.core.combat.HumanoidJointLimits;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/** Checks rat bone rotations against the humanoid joint limits. */
public final class RatPose {
    public static void validate(String bone, Quaterniondc rotation, String context) {
        // Y and Z are mirrored before checking against the humanoid limits.
        var quaternion = new Quaterniond(rotation.x(), -rotation.y(), -rotation.z(), rotation.w());
        // Forearms and shins are checked as hinges: their y and z must be within tolerance, and
        // the X angle 2·atan2(x, w) is validated. For example, x = sin 0.5 and w = cos 0.5 give
        // 1.0 rad. Both sides use the main_ limits.
        if (bone.endsWith("_forearm") || bone.endsWith("_shin")) {
            if (Math.abs(quaternion.y) > HumanoidJointLimits.tolerance()
                    || Math.abs(quaternion.z) > HumanoidJointLimits.tolerance()) {
                throw new IllegalArgumentException("Rat hinge has secondary rotation: " + context);
            }
            double angle = 2 * Math.atan2(quaternion.x, quaternion.w);
            HumanoidJointLimits.validateHinge(bone.endsWith("_forearm") ? "main_forearm" : "main_shin",
                    angle, context);
        } else if (bone.equals("head") || bone.endsWith("_arm") || bone.endsWith("_leg")) {
            // Head maps to the neck joint, arms to the shoulder and legs to the hip. The left flag
            // is set from a left name prefix.
            var joint = bone.equals("head") ? HumanoidJointLimits.Joint.NECK
                    : bone.endsWith("_arm") ? HumanoidJointLimits.Joint.SHOULDER
                    : HumanoidJointLimits.Joint.HIP;
            HumanoidJointLimits.validate(joint, quaternion, bone.startsWith("left"), context);
        }
    }

    private RatPose() {}
}
