// Stand-in for GeckoLib's GeckoLibGsonLoader: bakes a GeckoLib animation file (JSON) into keyframe tracks.
package com.geckolib.loading.loader;

import com.geckolib.animation.object.EasingType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.math.MathParser;
import com.geckolib.loading.math.MathValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

/**
 * File shape: {"animations": {name: {"animation_length"?: seconds, "bones": {bone: {"rotation"|
 * "position"|"scale": channel}}}}}. A channel is one value (held from time 0) or an object from
 * time in seconds to value. A value is [x, y, z], one number or expression for all three axes, or
 * {"vector": value, "easing"?: name, "easingArgs"?: [...], "lerp_mode"?: "linear"|"step"|
 * "catmullrom"}, or {"pre": value, "post": value}. Rotations are degrees in the file and baked to
 * radians with x and y negated; positions and scales are kept as written. Without
 * animation_length a clip lasts until its last key.
 */
public final class GeckoLibGsonLoader {
    private static final double[] ROTATION = {-Math.PI / 180, -Math.PI / 180, Math.PI / 180};
    private static final double[] PLAIN = {1, 1, 1};

    public BakedAnimations bakeGeckoLibAnimationsFile(Identifier file, JsonObject json, MathParser parser) {
        if (!(json.get("animations") instanceof JsonObject animations))
            throw new IllegalArgumentException("No animations in " + file);
        Map<String, Animation> baked = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> clip : animations.entrySet()) {
            try {
                baked.put(clip.getKey(), bake(clip.getKey(), clip.getValue().getAsJsonObject(), parser));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid animation " + clip.getKey() + " in " + file + ": " + e.getMessage(), e);
            }
        }
        return new BakedAnimations(Map.copyOf(baked));
    }

    /**
     * Only the bones and animation_length keys of a clip are read here, while GeckoLib's own
     * loader also reads loop and the sound, particle and timeline keyframes, which this stub
     * ignores.
     */
    private static Animation bake(String name, JsonObject clip, MathParser parser) {
        Set<String> variables = new TreeSet<>();
        List<BoneAnimation> bones = new ArrayList<>();
        double last = 0;
        JsonObject bonesJson = clip.has("bones") ? clip.getAsJsonObject("bones") : new JsonObject();
        for (Map.Entry<String, JsonElement> bone : bonesJson.entrySet()) {
            JsonObject channels = bone.getValue().getAsJsonObject();
            KeyframeStack[] stacks = new KeyframeStack[3];
            String[] names = {"rotation", "position", "scale"};
            for (int c = 0; c < 3; c++) {
                stacks[c] = channel(channels.get(names[c]), parser, c == 0 ? ROTATION : PLAIN, variables);
                for (Keyframe key : stacks[c].xKeyframes()) last = Math.max(last, key.startTime());
            }
            bones.add(new BoneAnimation(bone.getKey(), stacks[0], stacks[1], stacks[2]));
        }
        double length = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : last;
        return new Animation(name, length, bones.toArray(BoneAnimation[]::new), Set.copyOf(variables));
    }

    /** One authored key: its time, the value arriving at it and leaving it per axis, and its easing. */
    private record Point(double time, MathValue[] arriving, MathValue[] leaving, EasingType easing, List<MathValue> easingArgs) {
    }

    private static KeyframeStack channel(JsonElement json, MathParser parser, double[] scale, Set<String> variables) {
        if (json == null) return new KeyframeStack(new Keyframe[0], new Keyframe[0], new Keyframe[0]);
        List<Point> points = new ArrayList<>();
        if (json instanceof JsonObject object && !object.has("vector") && !object.has("pre") && !object.has("post")) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet())
                points.add(point(Double.parseDouble(entry.getKey()), entry.getValue(), parser, scale));
            points.sort(Comparator.comparingDouble(Point::time));
        } else {
            points.add(point(0, json, parser, scale));
        }
        Keyframe[][] axes = new Keyframe[3][points.size()];
        for (int axis = 0; axis < 3; axis++) {
            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);
                Point previous = points.get(Math.max(i - 1, 0));
                List<MathValue> args = point.easing() == EasingType.CATMULLROM
                        ? List.of(points.get(Math.max(i - 2, 0)).arriving()[axis], points.get(Math.min(i + 1, points.size() - 1)).arriving()[axis])
                        : point.easingArgs();
                axes[axis][i] = new Keyframe(point.time(), i == 0 ? point.time() : point.time() - previous.time(),
                        i == 0 ? point.arriving()[axis] : previous.leaving()[axis], point.arriving()[axis], point.easing(), args);
                MathParser.collectVariables(point.arriving()[axis], variables);
                MathParser.collectVariables(point.leaving()[axis], variables);
                args.forEach(arg -> MathParser.collectVariables(arg, variables));
            }
        }
        return new KeyframeStack(axes[0], axes[1], axes[2]);
    }

    private static Point point(double time, JsonElement json, MathParser parser, double[] scale) {
        EasingType easing = EasingType.LINEAR;
        List<MathValue> args = List.of();
        JsonElement arriving = json, leaving = json;
        if (json instanceof JsonObject object) {
            if (object.has("vector")) arriving = leaving = object.get("vector");
            else {
                arriving = object.has("pre") ? object.get("pre") : object.get("post");
                leaving = object.has("post") ? object.get("post") : object.get("pre");
            }
            if (object.has("lerp_mode")) easing = EasingType.fromName(object.get("lerp_mode").getAsString());
            if (object.has("easing")) easing = EasingType.fromName(object.get("easing").getAsString());
            if (object.has("easingArgs")) {
                List<MathValue> values = new ArrayList<>();
                for (JsonElement arg : object.getAsJsonArray("easingArgs")) values.add(value(arg, parser, 1));
                args = List.copyOf(values);
            }
        }
        return new Point(time, vector(arriving, parser, scale), vector(leaving, parser, scale), easing, args);
    }

    private static MathValue[] vector(JsonElement json, MathParser parser, double[] scale) {
        MathValue[] values = new MathValue[3];
        if (json instanceof JsonArray array && array.size() != 3)
            throw new IllegalArgumentException("Expected 3 values, found " + array);
        for (int axis = 0; axis < 3; axis++)
            values[axis] = value(json instanceof JsonArray array ? array.get(axis) : json, parser, scale[axis]);
        return values;
    }

    private static MathValue value(JsonElement json, MathParser parser, double factor) {
        if (json.getAsJsonPrimitive().isNumber()) return MathParser.constant(json.getAsDouble() * factor);
        String expression = json.getAsString();
        return parser.parse(factor == 1 ? expression : "(" + expression + ")*" + factor);
    }
}
