/*
 * Loads per-clip Nihil timing and motion from one JSON resource, once, and answers questions about
 * it. The answers are clip names built from actor and attack, durations, event times, movement
 * windows, root positions, named anchors and ray and sword geometry. Every lookup goes through
 * data(clip), which fails on an unknown clip. Root and anchor tracks are arrays of time-keyed
 * rows, and sample() interpolates them linearly. world() turns a model-space offset into a world
 * position by rotating it by the actor's yaw and adding the actor's root position.
 */
package dev.carmen.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.model.MagicalGirlsPlayback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Authored Nihil clip timing and motion, loaded once from the published timing resource. */
public final class NihilMotion {
    public record Window(double start, double end) {}
    public record Anchor(Vec3 point, Vec3 forward) {}

    /** Only timing schema version 1 is accepted. */
    private static final class Data {
        /**
         * Data is a holder class, so the resource is read only when data() first touches it. A
         * failure in read() surfaces as an ExceptionInInitializerError on that call, and later
         * calls fail with NoClassDefFoundError.
         */
        static final Map<String, JsonObject> CLIPS = read();

        private static Map<String, JsonObject> read() {
            try (InputStream stream = NihilMotion.class.getResourceAsStream(
                    "/assets/carmen/nihil/timing.json")) {
                // getResourceAsStream returns null for a missing resource, so the absence is
                // reported here instead of failing later in the reader.
                if (stream == null) throw new IllegalStateException("Missing published Nihil timing");
                JsonObject root = JsonParser.parseReader(new InputStreamReader(
                        stream, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.get("schema").getAsInt() != 1) {
                    throw new IllegalStateException("Unknown Nihil timing schema");
                }
                var result = new LinkedHashMap<String, JsonObject>();
                root.getAsJsonObject("clips").entrySet().forEach(entry ->
                        result.put(entry.getKey(), entry.getValue().getAsJsonObject()));
                // The map is unmodifiable, and callers only look clips up by key.
                return Map.copyOf(result);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot load Nihil timing", error);
            }
        }
    }

    /**
     * Jester clips use the prefix "jester" for every attack; the other actors take the prefix of
     * the attack's family. For example, a Jester PUNCH_FIRST gives "jester_left_straight", and a
     * non-Jester CHARGED_PUNCH gives "greed_charged_punch". A non-Jester asking for an atomic
     * punch gets an exception.
     */
    public static String clip(NihilActorEntity.Kind actor, NihilCombatRules.Attack attack) {
        String prefix = actor == NihilActorEntity.Kind.JESTER ? "jester" : switch (attack) {
            case PUNCH_FIRST, PUNCH_SECOND, PUNCH_THIRD ->
                    throw new IllegalArgumentException("Atomic punches belong to the Jester");
            case PUNCH_COMBO, CHARGED_PUNCH -> "greed";
            case MAGIC_MARK_1, MAGIC_MARK_2 -> "queen";
            case HAMMER_VERTICAL, HAMMER_HORIZONTAL -> "wrath";
            case SWORD_VOLLEY -> "despair";
        };
        // Neither switch has a default, so a new Attack constant will not compile until it is
        // given a case in both.
        String action = switch (attack) {
            case PUNCH_FIRST -> "left_straight";
            case PUNCH_SECOND -> "right_punch";
            case PUNCH_THIRD -> "left_uppercut";
            case PUNCH_COMBO -> "triple_punch";
            case CHARGED_PUNCH -> "charged_punch";
            case HAMMER_VERTICAL -> "vertical_swing";
            case HAMMER_HORIZONTAL -> "horizontal_swing";
            case MAGIC_MARK_1 -> "magic_mark_1";
            case MAGIC_MARK_2 -> "magic_mark_2";
            case SWORD_VOLLEY -> "sword_volley";
        };
        return prefix + '_' + action;
    }

    private static JsonObject data(String clip) {
        JsonObject result = Data.CLIPS.get(clip);
        if (result == null) throw new IllegalStateException("Missing Nihil clip timing: " + clip);
        return result;
    }

    public static double duration(String clip) {
        // Rounds the duration to six decimals. For example, 1.2345678 becomes 1234567.8, rint
        // gives 1234568, and the result is 1.234568.
        return Math.rint(data(clip).get("duration").getAsDouble() * 1_000_000.0D) / 1_000_000.0D;
    }

    public static MagicalGirlsPlayback playerClock(
            String clip, NihilCombatRules.Attack attack) {
        double duration = duration(clip);
        // Melee attacks build their clock from the clip's events. Every other attack passes the
        // duration as both constructor arguments.
        return attack.melee()
                ? MagicalGirlsPlayback.melee(
                        duration, data(clip).getAsJsonObject("events"))
                : new MagicalGirlsPlayback(duration, duration);
    }

    public static double hit(String clip, int hit) {
        // hit is a zero-based index into the "hits" array, and an index past its end throws from
        // JsonArray.get.
        return data(clip).getAsJsonObject("events").getAsJsonArray("hits").get(hit).getAsDouble();
    }

    public static double rayStart(String clip) {
        return data(clip).getAsJsonObject("events").get("ray_start").getAsDouble();
    }

    public static double rayVisible(String clip) {
        return data(clip).getAsJsonObject("events").get("visible_duration").getAsDouble();
    }

    public static double rayLifetime(String clip) {
        return data(clip).getAsJsonObject("events").get("lifecycle_duration").getAsDouble();
    }

    public static double swordLaunch(String clip, int index) {
        // swordName validates the index before it is used as the key into "launches".
        return data(clip).getAsJsonObject("events").getAsJsonObject("launches")
                .get(swordName(index)).getAsDouble();
    }

    /** Name of one of the four swords, by index. */
    public static String swordName(int index) {
        // Valid indices are 0 to 3, in the order of the list below.
        if (index < 0 || index >= 4) throw new IllegalArgumentException("Invalid Nihil sword index");
        return List.of("front_right", "front_left", "rear_right", "rear_left").get(index);
    }

    /** Movement window of a clip: an explicit window, the root motion span, or the strike's release window. */
    public static Window movement(String clip, NihilCombatRules.Attack attack, int strike) {
        JsonObject events = data(clip).getAsJsonObject("events");
        // The sources are checked in priority order: an explicit movement_window, then
        // root_motion, then the per-strike release window. Only the last one reads strike.
        if (events.has("movement_window")) {
            JsonObject window = events.getAsJsonObject("movement_window");
            return new Window(window.get("start").getAsDouble(), window.get("end").getAsDouble());
        }
        if (events.has("root_motion")) {
            JsonObject window = events.getAsJsonObject("root_motion");
            return new Window(window.get("start").getAsDouble(), window.get("end").getAsDouble());
        }
        if (events.has("authored_release_windows")) {
            var window = events.getAsJsonArray("authored_release_windows")
                    .get(strike).getAsJsonArray();
            // Each release window is a two-element [start, end] array.
            return new Window(window.get(0).getAsDouble(), window.get(1).getAsDouble());
        }
        throw new IllegalStateException("Missing confirmed movement window: "
                + clip + " strike " + strike);
    }

    public static Vec3 root(String clip, double seconds) {
        JsonArray roots = data(clip).getAsJsonArray("roots");
        // A clip with an empty root track stays at the origin, which also keeps sample() from
        // rejecting the empty array.
        if (roots.isEmpty()) return Vec3.ZERO;
        // Root rows are [time, x, y, z], so components 1 to 3 are the position.
        double[] sample = sample(roots, seconds, 4);
        return new Vec3(sample[1], sample[2], sample[3]);
    }

    /**
     * Progress is the root displacement projected onto the window's start-to-end span. For
     * example, with a start root of (0,0,0), an end root of (4,0,0) and a current root of (1,0,1),
     * the dot product is 4, which divided by 16 gives 0.25.
     */
    public static double rootProgress(String clip, Window window, double seconds) {
        if (seconds <= window.start()) return 0.0D;
        if (seconds >= window.end()) return 1.0D;
        Vec3 start = root(clip, window.start());
        Vec3 span = root(clip, window.end()).subtract(start);
        // A span of about zero length would divide by zero below, so it is rejected. 1e-12 is a
        // squared length, so the cut-off is a travel of 1e-6.
        if (span.lengthSqr() < 1.0e-12D) {
            throw new IllegalStateException("Authored movement has no root travel: " + clip);
        }
        double progress = root(clip, seconds).subtract(start).dot(span)
                / span.lengthSqr();
        // The clamp keeps sideways drift or overshoot of the root path inside [0, 1].
        return Math.clamp(progress, 0.0D, 1.0D);
    }

    public static Anchor anchor(String clip, String name, double seconds) {
        JsonObject model = data(clip);
        // Gson's getAsJsonObject returns null for an absent member, and the null check below
        // relies on that.
        JsonObject named = model.getAsJsonObject("named_anchors").getAsJsonObject(name);
        if (named == null) throw new IllegalStateException("Missing Nihil anchor: "
                + clip + '/' + name);
        // Anchor rows are [time, px, py, pz, fx, fy, fz]: a position followed by a forward vector.
        double[] values = sample(named.getAsJsonArray("samples"), seconds, 7);
        // Anchor points are taken relative to the clip root, then scaled by the model scale.
        double scale = model.get("scale").getAsDouble();
        Vec3 local = new Vec3(values[1], values[2], values[3])
                .subtract(root(clip, seconds)).scale(scale);
        // The forward vector is normalized and is not scaled. Only the point is made
        // root-relative.
        return new Anchor(local, new Vec3(values[4], values[5], values[6]).normalize());
    }

    /** Mark 1 emits from the circle anchor, mark 2 from the barrier anchor. */
    public static Anchor rayAnchor(String clip, NihilCombatRules.Attack attack, double seconds) {
        // Any attack other than MAGIC_MARK_1 resolves to the barrier anchor.
        String name = attack == NihilCombatRules.Attack.MAGIC_MARK_1
                ? "Heart_Circle_FX" : "Heart_Barrier_FX";
        return anchor(clip, name, seconds);
    }

    /** Direction from the ray emitter toward the target, or the actor's facing when they coincide. */
    public static Vec3 rayDirection(String clip, NihilCombatRules.Attack attack, double seconds,
            Vec3 rootPosition, float yaw, Vec3 currentTarget) {
        // The forward vector is a level direction taken from yaw with zero pitch. It is the
        // fallback when the target lies within 1e-6 of the emitter, where normalizing would be
        // undefined.
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 origin = world(rayAnchor(clip, attack, seconds).point(), rootPosition, yaw);
        Vec3 toTarget = currentTarget.subtract(origin);
        return toTarget.lengthSqr() < 1.0e-12D ? forward : toTarget.normalize();
    }

    /** Emitter position, nudged slightly along the launch direction. */
    public static Vec3 rayOrigin(String clip, NihilCombatRules.Attack attack, double seconds,
            Vec3 rootPosition, float yaw, Vec3 launchDirection) {
        // The offset is 0.045 times launchDirection, so it is 0.045 blocks when that vector is a
        // unit vector, as rayDirection returns.
        return world(rayAnchor(clip, attack, seconds).point(), rootPosition, yaw)
                .add(launchDirection.scale(0.045));
    }

    /** Jester clips name their sword anchors with a "Nihil_" prefix. */
    public static Vec3 swordAnchor(String clip, int index, double seconds) {
        // The prefix is chosen from the clip name, which matches the names that clip() builds. For
        // example, "jester_sword_volley" with index 0 reads the anchor "Nihil_Sword_front_right".
        String prefix = clip.startsWith("jester_") ? "Nihil_Sword_" : "Sword_";
        return anchor(clip, prefix + swordName(index), seconds).point();
    }

    public static Vec3 world(Vec3 modelSpace, Vec3 rootPosition, float yaw) {
        // Rotates the offset about the Y axis by the negated yaw in radians, then adds the root
        // position. A yaw of 0 leaves the offset unrotated.
        return rootPosition.add(modelSpace.yRot((float) -Math.toRadians(yaw)));
    }

    /**
     * Rows must be sorted by their first element, which is the time. Times before the first row or
     * after the last row hold that end row's values.
     */
    private static double[] sample(JsonArray samples, double seconds, int components) {
        if (samples == null || samples.isEmpty() || !Double.isFinite(seconds)) {
            throw new IllegalArgumentException("Invalid Nihil motion sampling");
        }
        int low = 0;
        int high = samples.size() - 1;
        if (seconds <= samples.get(0).getAsJsonArray().get(0).getAsDouble()) {
            high = 0;
        } else if (seconds >= samples.get(high).getAsJsonArray().get(0).getAsDouble()) {
            low = high;
        } else {
            // The loop keeps time(low) <= seconds < time(high) until the two rows are adjacent, so
            // span below is never zero in this branch.
            while (high - low > 1) {
                // The unsigned shift halves the sum without risking int overflow.
                int center = (low + high) >>> 1;
                double time = samples.get(center).getAsJsonArray().get(0).getAsDouble();
                if (time <= seconds) low = center; else high = center;
            }
        }
        var left = samples.get(low).getAsJsonArray();
        var right = samples.get(high).getAsJsonArray();
        double span = right.get(0).getAsDouble() - left.get(0).getAsDouble();
        // The clamped cases set low equal to high, and t = 0 avoids dividing by their zero span.
        // As an example, with rows at times 0 and 1 whose component 1 is 0 and 2, seconds 0.25
        // gives t = 0.25 and a value of 0.5.
        double t = low == high ? 0.0D : (seconds - left.get(0).getAsDouble()) / span;
        double[] result = new double[components];
        for (int index = 0; index < components; index++) {
            double from = left.get(index).getAsDouble();
            result[index] = from + t * (right.get(index).getAsDouble() - from);
        }
        return result;
    }

    private NihilMotion() {}
}
