/*
 * Loads a clip's GeckoLib animation file from resources, bakes it and checks it against the
 * animation contract, then reads rotations and positions of named bones at a time in seconds.
 * Animations that HumanoidAnimationTracks applies to are sampled through it, with humanoid joints
 * turned into ZYX Euler angles. Other animations use the simple keyframe sampler here, which
 * accepts only baked constant linear keys. Mirror factors scale the y and z rotation axes and the
 * x position axis.
 */
package dev.carmen.client;

import com.geckolib.animation.object.EasingType;
import com.geckolib.animation.state.EasingState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonParser;

import dev.carmen.core.combat.AnimationContract;
import dev.carmen.core.combat.HingeAngleLimits;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.HumanoidJointLimits;

import java.io.IOException;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/** Loads, validates and samples GeckoLib animation tracks of weapon presentations. */
public final class AnimationTracks {
    public static Animation validate(
            ResourceManager manager,
            WeaponPresentation.Clip clip, Set<String> requiredBones,
            Set<String> positionBones, double expectedLength) {
        // For file carmen:roland/allas_charge this opens
        // carmen:geckolib/animations/roland/allas_charge.animation.json.
        Identifier id = Identifier.fromNamespaceAndPath(clip.file().getNamespace(),
                "geckolib/animations/" + clip.file().getPath() + ".animation.json");
        try (var reader = manager.openAsReader(id)) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            var file = new GeckoLibGsonLoader()
                    .bakeGeckoLibAnimationsFile(clip.file(), json,
                            MathParser.createWithDeduplication());
            var animation = file.getAnimation(clip.name());
            AnimationContract.validate(
                    animation, clip.toString(), requiredBones, positionBones, expectedLength);
            return animation;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load action animation " + id, exception);
        }
    }

    public static float sample(Keyframe[] keys, double time) {
        if (keys.length == 0) return 0.0f;
        var key = keys[0];
        // Keeps the last key, in array order, that starts at or before the time; earlier times use
        // the first key.
        for (var candidate : keys) { if (candidate.startTime() > time) break; key = candidate; }
        if (key.startValue().isMutable() || key.endValue().isMutable()
                || key.easingType() != EasingType.LINEAR) {
            throw new IllegalArgumentException("Weapon animations require baked constant linear tracks");
        }
        // A key starting at 0.5 with length 0.25 sampled at 0.6 gives delta 0.4; a zero-length key
        // jumps straight to its end value.
        double delta = key.length() <= 0 ? 1.0 : Math.clamp((time - key.startTime()) / key.length(), 0.0, 1.0);
        // Values are read with a null context, which the immutability check above allows.
        return (float) new EasingState(key.easingType(), key.easingArgs(),
                delta, key.startValue().get(null), key.endValue().get(null)).interpolate(null);
    }

    public static Vector3f vector(KeyframeStack keys, double seconds) {
        return new Vector3f(sample(keys.xKeyframes(), seconds),
                sample(keys.yKeyframes(), seconds), sample(keys.zKeyframes(), seconds));
    }
    /**
     * Animations with this name prefix are sampled with the HumanoidAnimationTracks sampler even
     * though they are not humanoid tracks.
     */
    private static boolean endpointViewmodel(
            Animation animation) {
        return animation.name().startsWith(
                "animation.weapons.long_sheng_jiu_zi_first_person.");
    }
    private static Vector3f endpointVector(
            KeyframeStack keys, double seconds) {
        return new Vector3f((float) HumanoidAnimationTracks.sample(
                keys.xKeyframes(), seconds), (float) HumanoidAnimationTracks.sample(
                keys.yKeyframes(), seconds), (float) HumanoidAnimationTracks.sample(
                keys.zKeyframes(), seconds));
    }
    public static Vector3f rotation(Animation animation,
            String bone, double seconds, float mirror) {
        // Humanoid joints take precedence, then quaternion-interpolated bones that are not hinges;
        // everything else uses plain angles.
        if (HumanoidAnimationTracks.applies(animation)) {
            if (ActionPoseTransition.humanoidJoint(bone) != null) {
                return new Vector3f(HumanoidJointLimits.eulerZYX(
                        HumanoidAnimationTracks.rotation(animation, bone, seconds, mirror)));
            }
            if (HumanoidAnimationTracks.quaternionInterpolation(animation)
                    && !HingeAngleLimits.isHinge(bone)) {
                return new Vector3f(HumanoidJointLimits.eulerZYX(
                        HumanoidAnimationTracks.rawRotation(animation, bone,
                                seconds, mirror)));
            }
            // Plain angles keep x and scale y and z by the mirror factor.
            return new Vector3f(HumanoidAnimationTracks.angles(animation, bone, seconds))
                    .mul(1, mirror, mirror);
        }
        // Uses the first track for the bone; a bone with no track gives a zero rotation.
        for (var track : animation.boneAnimations()) {
            if (track.boneName().equals(bone)) {
                var value = endpointViewmodel(animation)
                        ? endpointVector(track.rotationKeyFrames(), seconds)
                        : vector(track.rotationKeyFrames(), seconds);
                value.y *= mirror;
                value.z *= mirror;
                return value;
            }
        }
        return new Vector3f();
    }

    public static Vector3f position(Animation animation,
            String bone, double seconds, float mirror) {
        for (var track : animation.boneAnimations()) {
            if (track.boneName().equals(bone)) {
                var keys = track.positionKeyFrames();
                var value = HumanoidAnimationTracks.applies(animation)
                        || endpointViewmodel(animation)
                        ? endpointVector(keys, seconds)
                        : vector(keys, seconds);
                // Scales x by the mirror factor and negates y; (1, 2, 3) with mirror -1 becomes
                // (-1, -2, 3).
                return value.mul(mirror, -1, 1);
            }
        }
        // A bone with no track gives a zero offset.
        return new Vector3f();
    }
    private AnimationTracks() {
    }
}
