/*
 * Pose math for a jointed character model. It checks and blends per-bone local transforms, turns
 * them into skinning matrices, builds a walk cycle and aims a thrown scythe. Bones and transforms
 * are parallel lists with the same indexing. A bone's parent index must come earlier in the list,
 * or be negative for a root. Rigs with a right_forearm bone get joint limits from
 * HumanoidJointLimits, which work in an anatomical frame reached by negating y and z. Other rigs
 * fall back to plain interpolation.
 */
package dev.carmen.core.model;

import dev.carmen.core.combat.HumanoidJointLimits;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pose math for the Argalia model: joint validation, blending, skinning matrices and the walk cycle. */
public final class ArgaliaPose {
    /**
     * parent indexes the same bone list and is negative for a root. pivot is the point the bone
     * rotates about.
     */
    public record Bone(String name, int parent, Vector3f pivot) {}
    public record Transform(Vector3f translation, Quaternionf rotation) {}

    /**
     * Picks a limited joint from the bone name. Forearms and lower legs return null; validate
     * handles them as hinges.
     */
    public static HumanoidJointLimits.Joint joint(String bone) {
        return bone.endsWith("upper_arm") ? HumanoidJointLimits.Joint.SHOULDER
                : bone.endsWith("upper_leg") ? HumanoidJointLimits.Joint.HIP
                : bone.equals("head") ? HumanoidJointLimits.Joint.NECK : null;
    }

    private static Quaterniond anatomical(Quaternionf locator) {
        // Negating y and z maps between the model frame and the anatomical frame. The mapping is
        // its own inverse, which is why character undoes it. Example: (0.1, 0.2, 0.3, 0.9) becomes
        // (0.1, -0.2, -0.3, 0.9).
        return new Quaterniond(locator.x, -locator.y, -locator.z, locator.w);
    }

    private static Quaternionf character(Quaterniond anatomical) {
        // Narrows back to float after the double-precision joint math.
        return new Quaternionf((float) anatomical.x, (float) -anatomical.y, (float) -anatomical.z, (float) anatomical.w);
    }

    /** Validates every Argalia joint rotation against the humanoid joint and hinge limits. */
    public static void validate(List<Bone> bones, List<Transform> transforms) {
        // Rigs without a right_forearm bone skip all limit checks.
        if (bones.stream().noneMatch(bone -> bone.name().equals("right_forearm"))) return;
        for (int index = 0; index < bones.size(); index++) {
            var name = bones.get(index).name();
            var rotation = anatomical(transforms.get(index).rotation());
            if (joint(name) != null) HumanoidJointLimits.validate(joint(name), rotation, name.startsWith("left"), "Argalia/" + name);
            else if (name.endsWith("forearm") || name.endsWith("lower_leg")) {
                // A hinge may rotate only about x. Any y or z component beyond the tolerance is
                // rejected.
                if (Math.abs(rotation.y) > HumanoidJointLimits.tolerance() || Math.abs(rotation.z) > HumanoidJointLimits.tolerance())
                    throw new IllegalArgumentException("Argalia hinge has secondary rotation: " + name);
                // The angle of a pure x rotation is 2·atan2(x, w). Example: x = sin 0.5 and w =
                // cos 0.5 give 1.0 radian.
                HumanoidJointLimits.validateHinge(name.endsWith("forearm") ? "main_forearm" : "main_shin", 2.0 * Math.atan2(rotation.x, rotation.w), "Argalia/" + name);
            }
        }
    }

    public static List<Transform> blend(List<Bone> bones, List<Transform> source, List<Transform> target, float factor) {
        if (bones.stream().noneMatch(bone -> bone.name().equals("right_forearm"))) return blend(source, target, factor);
        var amount = Math.clamp(factor, 0.0F, 1.0F);
        // At the endpoints the input list itself is returned, with no copy and no limit blending.
        if (amount == 0.0F) return source;
        if (amount == 1.0F) return target;
        var result = new ArrayList<Transform>(source.size());
        for (int index = 0; index < source.size(); index++) {
            var name = bones.get(index).name();
            var from = source.get(index);
            var to = target.get(index);
            // Limited joints are blended by HumanoidJointLimits in the anatomical frame and
            // converted back. Other bones use a plain slerp.
            var rotation = joint(name) == null ? new Quaternionf(from.rotation()).slerp(to.rotation(), amount)
                    : character(HumanoidJointLimits.blend(joint(name), anatomical(from.rotation()), anatomical(to.rotation()), 1.0F - amount, name.startsWith("left"), "Argalia/" + name));
            result.add(new Transform(new Vector3f(from.translation()).lerp(to.translation(), amount), rotation));
        }
        return List.copyOf(result);
    }

    public static List<Matrix4f> matrices(List<Bone> bones, List<Transform> transforms) {
        var result = new ArrayList<Matrix4f>(bones.size());
        for (int index = 0; index < bones.size(); index++) {
            var bone = bones.get(index);
            var transform = transforms.get(index);
            var pivot = bone.pivot();
            // The parent matrix is read from result, so parents must precede children. Copying it
            // leaves the parent's entry unchanged.
            var matrix = bone.parent() < 0 ? new Matrix4f() : new Matrix4f(result.get(bone.parent()));
            // Moves to the pivot plus the translation, rotates, then moves back. The rotation
            // therefore turns about the pivot and the translation adds on top.
            result.add(matrix.translate(new Vector3f(pivot).add(transform.translation())).rotate(transform.rotation())
                    .translate(-pivot.x, -pivot.y, -pivot.z));
        }
        return List.copyOf(result);
    }

    /** Points the model's -Y axis along the flight direction with a 15 degree roll, relative to the baked rotation. */
    public static Quaternionf hookScytheRotation(Vector3f launchDirection, Quaternionf baseDisplayTransform) {
        var direction = new Vector3f(launchDirection);
        // Non-finite or near-zero directions fall back to +Z.
        if (!direction.isFinite() || direction.lengthSquared() < 1.0E-10F) direction.set(0.0F, 0.0F, 1.0F);
        direction.normalize();
        var y = new Vector3f(direction).negate();
        var roll = Math.toRadians(15.0);
        // The x axis starts 15 degrees below +X in the XY plane. Its component along y is then
        // removed.
        var x = new Vector3f((float) Math.cos(roll), (float) -Math.sin(roll), 0.0F);
        x.sub(new Vector3f(y).mul(x.dot(y)));
        // If y is parallel to that x axis, +Z is projected instead, then +X, to find an axis
        // perpendicular to y.
        if (x.lengthSquared() < 1.0E-8F) {
            x.set(0.0F, 0.0F, 1.0F).sub(new Vector3f(y).mul(y.z));
            if (x.lengthSquared() < 1.0E-8F) x.set(1.0F, 0.0F, 0.0F).sub(new Vector3f(y).mul(y.x));
        }
        x.normalize();
        // z = x × y completes a right-handed basis with -Y along the flight direction.
        var z = new Vector3f(x).cross(y).normalize();
        // Multiplying by the inverse of the base rotation cancels the rotation already baked into
        // the display transform.
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z)).mul(new Quaternionf(baseDisplayTransform).invert()).normalize();
    }

    /** Interpolates every authored translation and rotation without changing bone topology. */
    public static List<Transform> blend(List<Transform> source, List<Transform> target, float factor) {
        // Unlike the rig-aware overload, factors of 0 and 1 still build a new list.
        var amount = Math.clamp(factor, 0.0F, 1.0F);
        var result = new ArrayList<Transform>(source.size());
        for (int index = 0; index < source.size(); index++) {
            var from = source.get(index);
            var to = target.get(index);
            result.add(new Transform(
                    new Vector3f(from.translation()).lerp(to.translation(), amount),
                    new Quaternionf(from.rotation()).slerp(to.rotation(), amount)));
        }
        return List.copyOf(result);
    }


    /** Swings the legs about the axis perpendicular to the movement direction, and optionally the free arm, scaled by speed. */
    public static List<Transform> walk(List<Bone> bones, List<Transform> posedGrip, List<Transform> baseline,
            float limbSwing, float limbSwingAmount, float axisX, float axisZ, boolean freeArm) {
        // The axis length, capped at 1, scales the blend, so slower movement gives a smaller
        // swing.
        var length = (float) Math.hypot(axisX, axisZ);
        var blend = Math.clamp(limbSwingAmount, 0.0F, 1.0F) * Math.min(length, 1.0F);
        if (blend <= 1.0E-5F || length <= 1.0E-5F) return baseline;
        // Turning (x, z) into (z, -x) gives the horizontal axis perpendicular to movement.
        // Example: movement (1, 0) gives axis (0, -1).
        var normalizedX = axisZ / length;
        var normalizedZ = -axisX / length;
        // At full phase the legs swing ±1.4 radians, the right leg and the left leg in opposite
        // directions.
        var phase = (float) Math.cos(limbSwing * 0.6662F);
        var result = new ArrayList<>(baseline);
        for (int index = 0; index < bones.size(); index++) {
            var name = bones.get(index).name();
            Quaternionf locator;
            if (name.equals("leg_R") || name.equals("leg_L") || name.endsWith("upper_leg")) {
                var travel = (name.equals("leg_R") || name.startsWith("right") ? phase : -phase) * 1.4F;
                // The swing is applied in world space to the bone's world rotation taken from
                // posedGrip.
                locator = new Quaternionf().rotationAxis(travel, normalizedX, 0.0F, normalizedZ).mul(worldRotation(bones, posedGrip, index));
                // Removing the parent's world rotation from baseline turns the result back into a
                // local rotation.
                locator = worldRotation(bones, baseline, bones.get(index).parent()).invert().mul(locator);
            } else if (freeArm && (name.equals("arm_L") || name.equals("left_upper_arm"))) {
                // The left arm swings only while it is free.
                locator = new Quaternionf().rotationX(phase).mul(posedGrip.get(index).rotation());
            } else continue;
            var authored = baseline.get(index);
            // Upper limbs blend toward the target only after it is projected into the joint
            // limits. Other bones slerp by blend.
            var rotation = name.endsWith("upper_leg") || name.endsWith("upper_arm")
                    ? character(HumanoidJointLimits.blend(joint(name), anatomical(authored.rotation()),
                    HumanoidJointLimits.project(joint(name), anatomical(locator), name.startsWith("left")),
                    1.0F - blend, name.startsWith("left"), "Argalia walk/" + name))
                    : new Quaternionf(authored.rotation()).slerp(locator, blend);
            result.set(index, new Transform(authored.translation(), rotation));
        }
        return List.copyOf(result);
    }

    private static Quaternionf worldRotation(List<Bone> bones, List<Transform> transforms, int index) {
        // Composes parent rotations recursively from the root; a negative index gives the
        // identity.
        return index < 0 ? new Quaternionf()
                : worldRotation(bones, transforms, bones.get(index).parent()).mul(transforms.get(index).rotation());
    }

    private ArgaliaPose() {}
}
