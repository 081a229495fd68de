package dev.carmen.core.combat;

import java.util.Set;

/** The humanoid hinge bones (forearms and shins), which bend about X only within their range. */
public final class HingeAngleLimits {
    /**
     * Largest Y or Z rotation, in radians, that a hinge bone may carry.
     */
    public static final double EPSILON = 1.0e-6;
    private static final Set<String> HINGES = Set.of("main_forearm", "free_forearm", "main_shin", "free_shin");

    public static boolean isHinge(String bone) {
        return HINGES.contains(bone);
    }

    /**
     * Throws when the X angle, in radians, leaves the elbow or knee range of HumanoidJointLimits.
     */
    public static void validate(String bone, double radians, String location) {
        HumanoidJointLimits.validateHinge(bone, radians, location);
    }

    /**
     * Both angles are first held inside the hinge range, so a prepared pose from a clip without
     * hinge limits cannot bend the joint backwards. Weight 1 gives prepared, 0 gives authored.
     */
    public static double blend(String bone, double prepared, double authored, double weight) {
        var range = HumanoidJointLimits.hinge(bone);
        double a = Math.clamp(prepared, range.minimum(), range.maximum());
        double b = Math.clamp(authored, range.minimum(), range.maximum());
        double w = Math.clamp(weight, 0.0, 1.0);
        return a * w + b * (1.0 - w);
    }

    private HingeAngleLimits() {}
}
