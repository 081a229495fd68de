/*
 * Produces arm and leg rotations for a walking gait, weighted by speed against a held pose. Both
 * methods return a copy of hold when speed clamps to zero. Otherwise they build a swing about X
 * from a cosine of position, project it into the joint's legal range and blend it with hold
 * through HumanoidJointLimits. The y and z components are negated before the limits calls and
 * negated back afterwards. A forearm skips the limits and slerps hold toward identity by 1 -
 * stanceWeight.
 */
package dev.carmen.core.model;

import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.HumanoidJointLimits;

import org.joml.Quaterniond;
import org.joml.Quaternionf;

public final class FieryInvitationGait {
    private FieryInvitationGait() {
    }

    public static Quaternionf freeArm(Quaternionf hold, boolean forearm, float position, float speed) {
        float amount = Math.clamp(speed, 0f, 1f);
        if (amount == 0) {
            return new Quaternionf(hold);
        }
        float weight = HumanoidAnimationTracks.stanceWeight(amount);
        if (forearm) {
            return new Quaternionf(hold).slerp(new Quaternionf(), 1 - weight);
        }
        // The swing angle is -cos(position · 0.6662) · amount radians; halving it builds the
        // X-axis quaternion (sin, 0, 0, cos). For example, position 0 and amount 1 give -1 radian.
        double halfAngle = -0.5 * Math.cos(position * 0.6662f) * amount;
        Quaterniond target = new Quaterniond(Math.sin(halfAngle), 0, 0,
                Math.cos(halfAngle));
        Quaterniond legal = HumanoidJointLimits.project(HumanoidJointLimits.Joint.SHOULDER,
                target, true);
        Quaterniond result = HumanoidJointLimits.blend(HumanoidJointLimits.Joint.SHOULDER,
                new Quaterniond(hold.x, -hold.y, -hold.z, hold.w), legal, weight, true,
                "Fiery locomotion/left_arm");
        return new Quaternionf((float) result.x, (float) -result.y, (float) -result.z,
                (float) result.w);
    }

    public static Quaternionf leg(Quaternionf hold, boolean right, float position, float speed) {
        float amount = Math.clamp(speed, 0f, 1f);
        if (amount == 0) {
            return new Quaternionf(hold);
        }
        // The right leg is offset by π so the legs swing opposite each other, with an amplitude of
        // 1.4 radians.
        float stride = (float) Math.cos(position * 0.6662f + (right ? Math.PI : 0)) * 1.4f;
        Quaterniond target = new Quaterniond(hold).rotateX(stride);
        target.set(target.x, -target.y, -target.z, target.w);
        Quaterniond legal = HumanoidJointLimits.project(HumanoidJointLimits.Joint.HIP,
                target, !right);
        // The leg passes 1 - amount as its blend weight and the side flag !right, where the arm
        // passes stanceWeight and true.
        Quaterniond result = HumanoidJointLimits.blend(HumanoidJointLimits.Joint.HIP,
                new Quaterniond(hold.x, -hold.y, -hold.z, hold.w), legal, 1 - amount,
                !right, "Fiery locomotion/" + (right ? "right_leg" : "left_leg"));
        return new Quaternionf((float) result.x, (float) -result.y, (float) -result.z,
                (float) result.w);
    }
}
