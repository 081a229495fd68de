/*
 * Samples humanoid bone rotations from baked keyframe animations. For clips that animate hinge
 * bones, it resolves the ball joints through a per-animation timeline that build creates once and
 * timeline caches for reuse. rotation is the main entry: non-ball bones and animations without
 * hinges fall back to rawRotation, which samples Euler keys or, for clips named animation.roland.,
 * interpolates precomputed quaternions. Ball joints are stored as joint-limit coordinates or as
 * local quaternions, with legs held relative to body and multiplied back by the body rotation on
 * read. A negative mirror flips the Y and Z rotation parts, and several small predicates classify
 * clips by name.
 */
package dev.carmen.core.combat;

import com.geckolib.animation.object.EasingType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;

import dev.carmen.core.combat.HumanoidJointLimits.Coordinates;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HumanoidAnimationTracks {
	/**
	 * Ball joints: each gets its own joint-limit values in the timeline and is mapped to a limit
	 * kind by joint.
	 */
	private static final Set<String> BALLS = Set.of("main_arm", "free_arm", "main_leg", "free_leg", "head");
	/**
	 * Hinge bones; an animation that animates any of these counts as humanoid for applies, and
	 * rawRotation keeps them on the Euler path.
	 */
	private static final Set<String> HINGES = Set.of("main_forearm", "free_forearm", "main_shin", "free_shin");
	/**
	 * Built timelines per animation; weak keys let an entry go once its Animation is no longer
	 * referenced elsewhere, and all access goes through timeline under this map's lock.
	 */
	private static final Map<Animation, Timeline> CACHE = new WeakHashMap<>();

	/**
	 * Knots are sorted, deduplicated times from 0 to the animation length; joints holds ball
	 * coordinates per knot, rotations holds every bone's unmirrored quaternion (filled only for
	 * animation.roland. clips), and localJoints holds ball quaternions with legs relative to body.
	 */
	private record Timeline(double[] times, Map<String, Coordinates[]> joints,
			Map<String, Quaterniond[]> rotations, Map<String, Quaterniond[]> localJoints) {
	}

	public static boolean quaternionInterpolation(final Animation animation) {
		// Quaternion sampling is limited to humanoid clips in the animation.roland. namespace.
		return applies(animation) && animation.name().startsWith("animation.roland.");
	}

	/**
	 * Treats an animation as humanoid when any of its bone animations targets a hinge bone; null
	 * gives false.
	 */
	public static boolean applies(final Animation animation) {
		if (animation == null) {
			return false;
		}
		for (final BoneAnimation bone : animation.boneAnimations()) {
			if (HINGES.contains(bone.boneName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBall(final String bone) {
		return BALLS.contains(bone);
	}

	public static boolean sustainedGuard(final String animation) {
		return switch (animation) {
			case "animation.roland.wheels_guard.guard",
				"animation.kali.mimicry_defense.guard",
				"animation.weapons.long_sheng_jiu_zi_defense.guard",
				"animation.weapons.yang_sword_defense.guard" -> true;
			default -> false;
		};
	}

	/**
	 * Full stance at rest, fading linearly to none at a walk speed of 0.25; for example 0.1 gives
	 * 1 - 0.4 = 0.6, and negative speeds give 1.
	 */
	public static float stanceWeight(final float walkSpeed) {
		return 1f - Math.clamp(walkSpeed * 4f, 0f, 1f);
	}

	/**
	 * main selects the main arm: the first four clips swing both arms, mook_workshop only the main
	 * arm, and the next group only the free arm.
	 */
	public static boolean restingArmSwing(final String animation, final boolean main) {
		return switch (animation) {
			case "animation.roland.blender_hold.crystal_atelier",
				"animation.roland.blender_hold.logic_atelier",
				"animation.roland.blender_hold.zelkova_workshop",
				"animation.roland.blender_hold.ranga_workshop" -> true;
			case "animation.roland.blender_hold.mook_workshop" -> main;
			case "animation.roland.blender_hold.wheels_industry",
				"animation.roland.blender_hold.old_boys_workshop",
				"animation.kali.mimicry_hold.third_person",
				"animation.weapons.long_sheng_jiu_zi_segmented.hold",
				"animation.roland.blender_hold.durandal" -> !main;
			default -> false;
		};
	}

	/**
	 * Only ball bones are accepted; rotation checks isBall before calling this.
	 */
	public static HumanoidJointLimits.Joint joint(final String bone) {
		return switch (bone) {
			case "main_arm", "free_arm" -> HumanoidJointLimits.Joint.SHOULDER;
			case "main_leg", "free_leg" -> HumanoidJointLimits.Joint.HIP;
			case "head" -> HumanoidJointLimits.Joint.NECK;
			default -> throw new IllegalArgumentException("Not a humanoid ball joint: " + bone);
		};
	}

	/**
	 * Piecewise-linear over key end values: before the first key its value holds, between keys the
	 * value moves from the previous target toward the next over the next key's length, measured
	 * from the previous key's start, and after the last key the last target holds. Example: a key
	 * ending at 1 at time 0 and a key of length 0.5 starting at 0.5 ending at 3 give 2 at time
	 * 0.25.
	 */
	public static double sample(final Keyframe[] keys, final double time) {
		if (keys.length == 0) {
			return 0f;
		}
		if (time <= keys[0].startTime()) {
			return target(keys[0]);
		}
		for (int i = 1; i < keys.length; i++) {
			if (time <= keys[i].startTime()) {
				final var from = keys[i - 1];
				final var to = keys[i];
				final double a = target(from);
				final double b = target(to);
				// A zero length keeps the previous target until the next key's start time is
				// reached.
				final double delta = to.length() <= 0f ? 0f :
						Math.clamp((time - from.startTime()) / to.length(), 0f, 1f);
				return a + (b - a) * delta;
			}
		}
		return target(keys[keys.length - 1]);
	}

	/**
	 * Only constant, linearly eased keys are accepted, so a key contributes just its end value;
	 * values are read with null only after the mutability check.
	 */
	private static double target(final Keyframe key) {
		if (key.startValue().isMutable() || key.endValue().isMutable()
				|| key.easingType() != EasingType.LINEAR) {
			throw new IllegalArgumentException(
					"Humanoid animations require baked constant linear tracks");
		}
		final double start = key.startValue().get(null);
		final double end = key.endValue().get(null);
		if (!Double.isFinite(start) || !Double.isFinite(end)) {
			throw new IllegalArgumentException("Non-finite humanoid animation value");
		}
		return end;
	}

	/**
	 * Returns the first matching bone's sampled X, Y and Z angles, or zeros when the animation has
	 * no such bone.
	 */
	public static Vector3d angles(final Animation animation, final String name, final double seconds) {
		for (final var bone : animation.boneAnimations()) {
			if (bone.boneName().equals(name)) {
				final var keys = bone.rotationKeyFrames();
				return new Vector3d(sample(keys.xKeyframes(), seconds),
						sample(keys.yKeyframes(), seconds), sample(keys.zKeyframes(), seconds));
			}
		}
		return new Vector3d();
	}

	public static Quaterniond rawRotation(final Animation animation, final String bone,
								   final double seconds, final float mirror) {
		// Hinge bones always take the Euler path, even in quaternion clips.
		if (quaternionInterpolation(animation) && !HINGES.contains(bone)) {
			final var timeline = timeline(animation, animation.name());
			return quaternionSample(timeline, timeline.rotations.get(bone), seconds, mirror);
		}
		return eulerRotation(animation, bone, seconds, mirror);
	}

	private static Quaterniond eulerRotation(final Animation animation, final String bone,
											final double seconds, final float mirror) {
		final var angles = angles(animation, bone, seconds);
		// Mirroring negates only the Y and Z angles, which reflects the rotation across the plane
		// normal to X.
		return new Quaterniond().rotationZYX(angles.z * mirror, angles.y * mirror, angles.x);
	}

	private static Quaterniond quaternionSample(final Timeline timeline, final Quaterniond[] values,
											   final double seconds, final float mirror) {
		// A bone with no precomputed entry yields the identity rotation.
		if (values == null) {
			return new Quaterniond();
		}
		// Times outside the knot range hold the first or last knot.
		final double time = Math.clamp(seconds, timeline.times[0], timeline.times[timeline.times.length - 1]);
		final int index = Arrays.binarySearch(timeline.times, time);
		final Quaterniond result;
		if (index >= 0) {
			result = new Quaterniond(values[index]);
		} else {
			// A negative search result encodes the insertion point; for knots 0, 0.5, 1 and time
			// 0.75 it is -3, giving next 2, before 1 and an nlerp weight of 0.5.
			final int next = Math.min(values.length - 1, -index - 1);
			final int before = Math.max(0, next - 1);
			final double span = timeline.times[next] - timeline.times[before];
			result = new Quaterniond(values[before]).nlerp(values[next],
					span <= 0.0 ? 0.0 : (time - timeline.times[before]) / span);
		}
		// Negating the Y and Z components is the same reflection that eulerRotation gets by
		// negating those angles.
		if (mirror < 0f) {
			result.set(result.x, -result.y, -result.z, result.w);
		}
		return result;
	}

	public static Quaterniond rotation(final Animation animation, final String bone,
									   final double seconds, final float mirror) {
		// Non-ball bones and animations without hinge bones get plain sampled rotations.
		if (!isBall(bone) || !applies(animation)) {
			return rawRotation(animation, bone, seconds, mirror);
		}
		// This label appears only in error messages, if the timeline has to be built here.
		final var timeline = timeline(animation, "segmented animation");
		if (quaternionInterpolation(animation)) {
			final var result = quaternionSample(timeline, timeline.localJoints.get(bone), seconds, mirror);
			// Mirroring swaps which side's limits apply, so a free bone under a negative mirror is
			// checked as a main one and vice versa.
			HumanoidJointLimits.validate(joint(bone), result, bone.startsWith("free_") != mirror < 0f,
					animation.name() + "/" + bone + " time=" + seconds);
			// Leg values were stored relative to body, so the body rotation is put back in front
			// of them.
			if (bone.endsWith("_leg")) {
				result.premul(rawRotation(animation, "body", seconds, mirror));
			}
			return result;
		}
		final var values = timeline.joints.get(bone);
		if (values == null) {
			return new Quaterniond();
		}
		// Both ends of this range are knots, since build always adds 0 and the length.
		final double time = Math.clamp(seconds, 0.0, animation.length());
		final int index = Arrays.binarySearch(timeline.times, time);
		final Coordinates value;
		if (index >= 0) {
			value = values[index];
		} else {
			final int next = Math.min(timeline.times.length - 1, -index - 1);
			final int before = Math.max(0, next - 1);
			final double span = timeline.times[next] - timeline.times[before];
			// Coordinates are interpolated component by component between the bracketing knots,
			// found as in quaternionSample.
			final double alpha = span <= 0.0 ? 0.0 : (time - timeline.times[before]) / span;
			final Coordinates a = values[before], b = values[next];
			value = new Coordinates(a.swingX() + (b.swingX() - a.swingX()) * alpha,
					a.swingZ() + (b.swingZ() - a.swingZ()) * alpha,
					a.twist() + (b.twist() - a.twist()) * alpha);
		}
		// Converted with the bone's own side; the mirror is applied afterward as a component flip.
		final var result = HumanoidJointLimits.rotation(value, bone.startsWith("free_"));
		if (mirror < 0f) {
			result.set(result.x, -result.y, -result.z, result.w);
		}
		if (bone.endsWith("_leg")) {
			result.premul(rawRotation(animation, "body", time, mirror));
		}
		return result;
	}

	/**
	 * Building ahead makes the timeline checks throw here rather than during sampling; animations
	 * without hinges are not checked.
	 */
	public static void validate(final Animation animation, final String clip) {
		if (applies(animation)) {
			timeline(animation, clip);
		}
	}

	/**
	 * The first call for an animation builds under the lock, so concurrent callers wait and then
	 * share one result; a build that throws caches nothing.
	 */
	private static Timeline timeline(final Animation animation, final String clip) {
		synchronized (CACHE) {
			var cached = CACHE.get(animation);
			if (cached != null) {
				return cached;
			}
			final var created = build(animation, clip);
			CACHE.put(animation, created);
			return created;
		}
	}

	private static Timeline build(final Animation animation, final String clip) {
		// The sorted set merges times shared across bones and axes into one ascending knot list.
		final var times = new TreeSet<Double>();
		times.add(0.0);
		times.add(animation.length());
		final var names = new HashSet<String>();
		for (final var bone : animation.boneAnimations()) {
			names.add(bone.boneName());
			// Outside animation.roland. clips only ball bones and body add knots; other names are
			// still recorded for the presence check below.
			if (!quaternionInterpolation(animation)
					&& !isBall(bone.boneName()) && !bone.boneName().equals("body")) {
				continue;
			}
			final var stack = bone.rotationKeyFrames();
			for (final var keys : new Keyframe[][]{
					stack.xKeyframes(), stack.yKeyframes(), stack.zKeyframes()}) {
				double previousStart = Double.NEGATIVE_INFINITY;
				double previousEndValue = Double.NaN;
				for (final var key : keys) {
					// Within each axis, start times must not decrease and lengths must be finite
					// and not negative.
					if (!Double.isFinite(key.length()) || key.length() < 0f
							|| key.startTime() < previousStart) {
						throw new IllegalArgumentException("Invalid humanoid key interval "
								+ clip + "/" + bone.boneName());
					}
					final double startValue = key.startValue().get(null);
					final double endValue = key.endValue().get(null);
					// For ball bones, neither a single key nor the jump from the previous key's
					// end to this key's start may exceed a half turn plus the joint tolerance.
					if (isBall(bone.boneName()) && (Math.abs(endValue - startValue)
							> Math.PI + HumanoidJointLimits.tolerance()
							|| Double.isFinite(previousEndValue)
							&& Math.abs(startValue - previousEndValue)
							> Math.PI + HumanoidJointLimits.tolerance())) {
						throw new IllegalArgumentException(
								"Publish a continuous humanoid Euler branch with no over-half-turn segment: "
										+ clip + "/" + bone.boneName() + " time=" + key.startTime());
					}
					previousStart = key.startTime();
					previousEndValue = endValue;
					final double time = key.startTime();
					// Times may overshoot the length by up to 1e-06 and are then clamped onto it.
					if (!Double.isFinite(time) || time < 0f || time > animation.length() + 1e-06) {
						throw new IllegalArgumentException("Invalid humanoid key time "
								+ clip + "/" + bone.boneName() + ": " + time);
					}
					times.add(Math.clamp(time, 0.0, animation.length()));
				}
			}
		}
		// Every ball, every hinge and body must be animated, so joints ends up with an entry for
		// each ball.
		if (!names.containsAll(BALLS) || !names.containsAll(HINGES) || !names.contains("body")) {
			throw new IllegalArgumentException(
					"Segmented joint policy requires body, shoulders, hips, head and all four hinges: "
							+ clip);
		}
		final var knots = times.stream().mapToDouble(Double::doubleValue).toArray();
		final var joints = new HashMap<String, Coordinates[]>();
		final var allRotations = new HashMap<String, Quaterniond[]>();
		final var localJoints = new HashMap<String, Quaterniond[]>();
		// Every animated bone's unmirrored rotation is precomputed at each knot for rawRotation's
		// quaternion path.
		if (quaternionInterpolation(animation)) {
			for (final var bone : names) {
				final var rotations = new Quaterniond[knots.length];
				for (int i = 0; i < knots.length; i++) {
					rotations[i] = eulerRotation(animation, bone, knots[i], 1f);
				}
				allRotations.put(bone, rotations);
			}
		}
		for (final var bone : BALLS) {
			final var values = new Coordinates[knots.length];
			final var rotations = new Quaterniond[knots.length];
			for (int i = 0; i < knots.length; i++) {
				final double time = knots[i];
				final var rotation = eulerRotation(animation, bone, time, 1f);
				if (bone.endsWith("_leg")) {
					// The inverse body rotation goes in front, leaving a leg rotation relative to
					// body that rotation later undoes by premultiplying the body rotation.
					rotation.premul(eulerRotation(animation, "body", time, 1f).conjugate());
				}
				rotations[i] = rotation;
			}
			localJoints.put(bone, rotations);
			int anchor = 0;
			// Anchor on the first frame off a swing boundary, then resolve the other frames outward from it.
			while (anchor < rotations.length - 1
					&& HumanoidJointLimits.isSwingBoundary(rotations[anchor])) {
				anchor++;
			}
			// The anchor is resolved with no reference; each other knot is resolved against its
			// already resolved neighbour, backward and then forward.
			values[anchor] = HumanoidJointLimits.coordinates(
					joint(bone), rotations[anchor], bone.startsWith("free_"));
			for (int i = anchor - 1; i >= 0; i--) {
				values[i] = HumanoidJointLimits.coordinates(
						joint(bone), rotations[i], bone.startsWith("free_"), values[i + 1]);
			}
			for (int i = anchor + 1; i < rotations.length; i++) {
				values[i] = HumanoidJointLimits.coordinates(
						joint(bone), rotations[i], bone.startsWith("free_"), values[i - 1]);
			}
			// Each knot is checked against the joint's limits, so a clip that breaks them fails
			// when its timeline is built.
			for (int i = 0; i < values.length; i++) {
				HumanoidJointLimits.validate(joint(bone), values[i], clip + "/" + bone + " time=" + knots[i]);
			}
			joints.put(bone, values);
		}
		// The maps are stored as immutable copies; the arrays inside them are shared by every
		// later read.
		return new Timeline(knots, Map.copyOf(joints), Map.copyOf(allRotations), Map.copyOf(localJoints));
	}

	private HumanoidAnimationTracks() {
	}
}
