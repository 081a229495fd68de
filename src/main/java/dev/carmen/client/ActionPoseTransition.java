/*
 * Blends a bone's pose from a prepared clip into the action now playing, so the action starts from
 * that earlier pose and eases into its own keyframes. Each transition holds the prepared clip, the
 * time to sample it at and an optional previous transition. When a previous transition is present,
 * its blended result stands in for the prepared pose, so a chain resolves recursively down to a
 * plain sample. The rotation and position methods take the current clip and time. The static get
 * method picks the transition for a playing action by asking several presentation classes in a
 * fixed order.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;

import dev.carmen.core.combat.HingeAngleLimits;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.HumanoidJointLimits;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The weight field scales the rotation offset and positionWeight scales the position offset; a
 * weight of 0 leaves the current clip's authored pose unchanged.
 */
record ActionPoseTransition(
		Animation animation,
		double seconds,
		float weight,
		ActionPoseTransition previous,
		boolean thirdPersonPositions,
		float positionWeight
) {
	/**
	 * Single transition with no chain; positionWeight follows weight.
	 */
	ActionPoseTransition(Animation animation, double seconds, float weight) {
		this(animation, seconds, weight, null, false, weight);
	}

	/**
	 * Chained transition whose prepared pose is the previous transition's own blend, evaluated at
	 * this transition's clip and time.
	 */
	ActionPoseTransition(Animation animation, double seconds, float weight, ActionPoseTransition previous) {
		this(animation, seconds, weight, previous, true, weight);
	}

	Quaternionf rotation(Animation current, String bone, double time, float mirror) {
		// Hinge bones are blended as a single X angle under HingeAngleLimits rather than as
		// quaternions.
		if (HingeAngleLimits.isHinge(bone)) {
			return new Quaternionf().rotationX((float) hingeRotation(current, bone, time, mirror));
		}
		Quaternionf authored = rotationSample(current, bone, time, mirror);
		Quaternionf prepared = previous == null
				? rotationSample(animation, bone, seconds, mirror)
				: previous.rotation(animation, bone, seconds, mirror);
		var joint = humanoidJoint(bone);
		if (joint != null && HumanoidAnimationTracks.applies(current)) {
			// The free_ bones are the left side unless mirrored, so free_arm with mirror 1 and
			// main_arm with mirror -1 both count as left.
			boolean left = bone.startsWith("free_") != (mirror < 0.0f);
			Quaterniond a = new Quaterniond(prepared);
			Quaterniond b = new Quaterniond(authored);
			// Hips are blended relative to the body so that body turn is not counted as leg
			// rotation; the blended body rotation is multiplied back in afterwards.
			if (joint == HumanoidJointLimits.Joint.HIP) {
				Quaternionf beforeBody = previous == null
						? rotationSample(animation, "body", seconds, mirror)
						: previous.rotation(animation, "body", seconds, mirror);
				a = new Quaterniond(beforeBody).conjugate().mul(a);
				b = new Quaterniond(rotationSample(current, "body", time, mirror)).conjugate().mul(b);
			}
			// A prepared pose from a clip without humanoid tracks is projected into the joint's
			// limits before blending.
			if (!HumanoidAnimationTracks.applies(animation)) {
				a = HumanoidJointLimits.project(joint, a, left);
			}
			Quaterniond blended = HumanoidJointLimits.blend(
					joint,
					a,
					b,
					weight,
					left,
					"action transition/" + bone
			);
			if (joint == HumanoidJointLimits.Joint.HIP) {
				blended = new Quaterniond(rotation(current, "body", time, mirror)).mul(blended);
			}
			return new Quaternionf(blended);
		}
		// Takes the offset from the current clip's first frame to the prepared pose, scales it
		// from identity by weight, and applies it before the authored rotation. At weight 1 and
		// time 0 the result equals the prepared pose; at weight 0 it is the authored rotation.
		Quaternionf initial = rotationSample(current, bone, 0.0, mirror);
		Quaternionf delta = prepared.mul(initial.conjugate(), new Quaternionf());
		return new Quaternionf().slerp(delta, weight).mul(authored);
	}

	static HumanoidJointLimits.Joint humanoidJoint(String bone) {
		return switch (bone) {
			case "main_arm", "free_arm" -> HumanoidJointLimits.Joint.SHOULDER;
			case "main_leg", "free_leg" -> HumanoidJointLimits.Joint.HIP;
			case "head" -> HumanoidJointLimits.Joint.NECK;
			default -> null;
		};
	}

	double hingeRotation(Animation current, String bone, double time, float mirror) {
		double authored = AnimationTracks.rotation(current, bone, time, mirror).x;
		double prepared = previous == null
				? AnimationTracks.rotation(animation, bone, seconds, mirror).x
				: previous.hingeRotation(animation, bone, seconds, mirror);
		return HingeAngleLimits.blend(bone, prepared, authored, weight);
	}

	Vector3f position(Animation current, String bone, double time, float mirror, boolean firstPerson) {
		Vector3f authored = positionSample(current, bone, time, mirror, firstPerson);
		Vector3f prepared = previous == null
				? positionSample(animation, bone, seconds, mirror, firstPerson)
				: previous.position(animation, bone, seconds, mirror, firstPerson);
		// Same offset idea for positions: prepared (1,2,0) against a first frame of (0,2,0) at
		// weight 0.5 adds (0.5,0,0), so an authored (0,3,0) becomes (0.5,3,0).
		return authored.add(prepared.sub(positionSample(current, bone, 0.0, mirror, firstPerson), new Vector3f()).mul(positionWeight));
	}

	private static Quaternionf rotationSample(Animation animation, String bone, double seconds, float mirror) {
		Vector3f angles = AnimationTracks.rotation(animation, bone, seconds, mirror);
		// Euler angles are applied in Z-Y-X order, built in double precision.
		return new Quaternionf(new Quaterniond().rotationZYX(angles.z, angles.y, angles.x));
	}

	private static Vector3f positionSample(Animation animation, String bone, double seconds, float mirror, boolean firstPerson) {
		Vector3f value = AnimationTracks.position(animation, bone, seconds, mirror);
		if (firstPerson) {
			// First-person samples flip the vertical axis.
			value.y = -value.y;
		}
		return value;
	}

	static ActionPoseTransition get(ActionPlayback.Playing playing, double tick, boolean firstPerson) {
		// In third person, a clip that uses quaternion interpolation gets no transition at all.
		if (!firstPerson && playing != null) {
			WeaponPresentation presentation = WeaponPresentation.get(playing.timeline().definition().id());
			WeaponPresentation.Clip clip = presentation == null ? null : presentation.thirdPerson(playing.timeline(), tick);
			if (clip != null && HumanoidAnimationTracks.quaternionInterpolation(clip.animation())) {
				return null;
			}
		}
		// The first non-null result in this order wins.
		ActionPoseTransition backstab = RangaPresentation.transition(playing, tick, firstPerson);
		if (backstab != null) {
			return backstab;
		}
		ActionPoseTransition crystal = CrystalDashPresentation.transition(playing, tick, firstPerson);
		if (crystal != null) {
			return crystal;
		}
		ActionPoseTransition mook = MookWavePresentation.transition(playing, tick, firstPerson);
		return mook == null ? OldBoysSlamPresentation.transition(playing, tick, firstPerson) : mook;
	}
}
