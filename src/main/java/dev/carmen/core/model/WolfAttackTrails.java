/*
 * Reads a trail style and an attack clip from JSON with Gson, then builds a triangle mesh of
 * tapered tube trails and small diamond shards for one moment of the clip. style and clip each
 * turn one document into immutable records that geometry then combines with a current time and a
 * cutoff start time. geometry walks each window and each emitter track in it: it samples the track
 * backwards to get ring centers, sweeps every style layer as a tube around them, and appends shard
 * motes. The vertex, face and color lists share one index space, with faces holding vertex indices
 * and one packed ARGB color per vertex.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joml.Vector3d;

public final class WolfAttackTrails {
    /**
     * Each track is an array of frames of seven numbers: a time, then the base x, y, z and the tip
     * x, y, z read by at, base and tip.
     */
    public record Window(String part, double start, double end, List<double[][]> tracks) {}
    /**
     * second and third are r, g, b, a colors in the 0 to 1 range; second is used when the clip
     * phase is 2 and third otherwise. Layer order matters: index 0 gets the age fade on alpha,
     * indices 1 and 3 colour shards, and the first layer colours the shard halo.
     */
    public record Layer(String name, double radius, double offset, double[] second, double[] third) {}
    /**
     * life and radius are keyed by a window's part; geometry unboxes those lookups, so a part
     * missing from either map throws NullPointerException.
     */
    public record Style(int segments, int sides, int shards, double shardLife, double shardSize, double flow,
                        Map<String, Double> life, Map<String, Double> radius, List<Layer> layers) {}
    public record Clip(int phase, List<Window> windows) {}
    public record Geometry(List<Vector3d> vertices, List<int[]> faces, List<Integer> colors) {}

    public static Style style(Reader reader) {
        JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
        List<Layer> layers = new ArrayList<>();
        for (var item : o.getAsJsonArray("layers")) {
            JsonObject l = item.getAsJsonObject();
            layers.add(new Layer(l.get("name").getAsString(), number(l, "radius"), number(l, "offset"),
                    array(l.getAsJsonArray("phase_2")), array(l.getAsJsonArray("phase_3"))));
        }
        return new Style(o.get("segments").getAsInt(), o.get("radial_sides").getAsInt(),
                o.get("shard_count").getAsInt(), number(o, "shard_life"), number(o, "shard_size"), number(o, "flow_hz"),
                map(o, "history_seconds"), map(o, "radius"), List.copyOf(layers));
    }

    /**
     * Tracks are read first so that windows can refer to them by name; an unknown name fails in
     * requireNonNull.
     */
    public static Clip clip(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, double[][]> tracks = new HashMap<>();
        for (var entry : root.getAsJsonObject("tracks").entrySet()) {
            JsonArray frames = entry.getValue().getAsJsonObject().getAsJsonArray("frames");
            double[][] value = new double[frames.size()][];
            for (int i = 0; i < value.length; i++) {
                value[i] = array(frames.get(i).getAsJsonArray());
                // Because && binds tighter than ||, the time check runs only from the second frame
                // on, and it requires strictly increasing times.
                if (value[i].length != 7 || i > 0 && value[i][0] <= value[i - 1][0]) {
                    throw new IllegalArgumentException("Bad trail track");
                }
            }
            tracks.put(entry.getKey(), value);
        }
        List<Window> windows = new ArrayList<>();
        for (var item : root.getAsJsonArray("windows")) {
            JsonObject o = item.getAsJsonObject();
            List<double[][]> emitters = new ArrayList<>();
            for (var name : o.getAsJsonArray("emitters")) {
                emitters.add(Objects.requireNonNull(tracks.get(name.getAsJsonObject().get("track").getAsString())));
            }
            windows.add(new Window(o.get("part").getAsString(), number(o, "start"), number(o, "end"), List.copyOf(emitters)));
        }
        return new Clip(root.get("phase").getAsInt(), List.copyOf(windows));
    }

    /**
     * All loops run whatever the time, and hidden pieces get zero size instead of being skipped,
     * so a given style and clip always yield the same vertex and face counts.
     */
    public static Geometry geometry(Style style, Clip clip, double time, double start) {
        List<Vector3d> vertices = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        double tau = Math.PI * 2;
        for (var window : clip.windows) {
            double life = style.life.get(window.part);
            // begin clips the window to the cutoff start, and body is the newest drawn time, held
            // at window.end once the window closes.
            double begin = Math.max(window.start, start);
            double body = Math.min(time, window.end);
            // Full strength until window.end, then linear to zero over life: end 0.5, life 0.2 and
            // time 0.6 give (0.7 - 0.6) / 0.2 = 0.5.
            double fade = clamp((window.end + life - time) / life);
            // Quarter-sine ease-in over the first 0.035 s of drawn body; 0.0175 s in gives
            // sin(π/4) ≈ 0.71.
            double grow = Math.sin(clamp((body - begin) / 0.035) * Math.PI / 2);
            boolean active = time >= begin && time < window.end + life && begin <= window.end;
            for (int i = 0; i < window.tracks.size(); i++) {
                double[][] track = window.tracks.get(i);
                Vector3d[] centers = new Vector3d[style.segments + 1];
                Vector3d[] guides = new Vector3d[style.segments + 1];
                boolean[] valid = new boolean[style.segments + 1];
                for (int s = 0; s <= style.segments; s++) {
                    // Sample s lies life·s/segments behind body and is clamped to begin; valid
                    // marks samples that really fall inside the window (with a 1e-8 tolerance) so
                    // clamped ones get zero radius. With 4 segments, life 0.2, body 0.05 and begin
                    // 0, s = 1 lands on 0 and is valid, while s = 2 would be -0.05 and is not.
                    double sample = Math.max(begin, body - life * s / style.segments);
                    double[] a = at(track, sample);
                    centers[s] = tip(a);
                    guides[s] = norm(tip(a).sub(base(a)));
                    valid[s] = body - life * s / style.segments >= begin - 1e-08;
                }
                for (int layerIndex = 0; layerIndex < style.layers.size(); layerIndex++) {
                    Layer layer = style.layers.get(layerIndex);
                    // Ring s of this layer starts at vertex index base + s·sides, which the face
                    // loop below relies on.
                    int base = vertices.size();
                    for (int s = 0; s <= style.segments; s++) {
                        double age = (double) s / style.segments;
                        // Central difference from the older neighbour toward the newer one. norm
                        // leaves a zero vector as it is, so after it the length is either 1 or 0,
                        // and the 0.1 test catches coincident centers, such as several samples
                        // clamped to begin.
                        Vector3d tangent = norm(new Vector3d(centers[Math.max(0, s - 1)]).sub(centers[Math.min(style.segments, s + 1)]));
                        if (tangent.lengthSquared() < 0.1) {
                            tangent = norm(tip(at(track, body)).sub(tip(at(track, body - 0.02))));
                        }
                        // The base-to-tip guide with its tangent part removed gives the ring's
                        // first axis; when the guide is parallel to the tangent, tangent × up and
                        // then the x axis are used instead.
                        Vector3d a = norm(new Vector3d(guides[s]).sub(new Vector3d(tangent).mul(guides[s].dot(tangent))));
                        if (a.lengthSquared() < 0.1) {
                            a = norm(new Vector3d(tangent).cross(0, 1, 0));
                        }
                        if (a.lengthSquared() < 0.1) {
                            a.set(1, 0, 0);
                        }
                        Vector3d binormal = norm(new Vector3d(tangent).cross(a));
                        if (binormal.lengthSquared() < 0.1) {
                            binormal.set(0, 1, 0);
                        }
                        // Bands travel along the trail at flow cycles per second, and each emitter
                        // is offset by 0.21 of a turn; the seventh power of the positive cosine
                        // makes them narrow.
                        double phase = tau * (age * 2.1 - time * style.flow + i * 0.21);
                        double flowBand = Math.pow(Math.max(0, Math.cos(phase)), 7);
                        // The taper (1 − age)^0.72 closes the tube to a point at the tail; at age
                        // 0.5 it is about 0.61.
                        double scale = active && valid[s] ? style.radius.get(window.part) * Math.pow(1 - age, 0.72) * fade * grow : 0;
                        if (clip.phase == 3) {
                            scale *= 1.16;
                        }
                        double spiral = tau * (age * 1.2 - time * 2.4 + i * 0.29);
                        // Shifts the ring centre around a spiral of radius scale·offset that turns
                        // 2.4 times per second.
                        Vector3d cylinder = new Vector3d(a).mul(Math.cos(spiral)).add(new Vector3d(binormal).mul(Math.sin(spiral))).mul(scale * layer.offset);
                        // The radius pulses by ±12% with the flow phase.
                        double radius = scale * layer.radius * (0.88 + 0.12 * Math.sin(phase));
                        if (layer.name.equals("flow_highlight")) {
                            radius *= flowBand;
                        }
                        for (int side = 0; side < style.sides; side++) {
                            double theta = tau * side / style.sides;
                            // The body layer is brightest (1.0) at theta 0.8 rad and darkest
                            // (0.73) on the opposite side.
                            double shade = layer.name.equals("body") ? 0.73 + 0.27 * (0.5 + 0.5 * Math.cos(theta - 0.8)) : 1;
                            vertices.add(new Vector3d(centers[s]).add(cylinder)
                                    .add(new Vector3d(a).mul(radius * Math.cos(theta)))
                                    .add(new Vector3d(binormal).mul(radius * Math.sin(theta))));
                            // The first layer's alpha falls from 1 at the head to 0.32 at the
                            // tail.
                            colors.add(color(clip.phase == 2 ? layer.second : layer.third,
                                    shade, layerIndex == 0 ? 1 - age * 0.68 : 1));
                        }
                    }
                    // Each quad between rings s and s + 1 is split into two triangles, and (side +
                    // 1) % sides wraps around to close the tube.
                    for (int s = 0; s < style.segments; s++) {
                        for (int side = 0; side < style.sides; side++) {
                            int a = base + s * style.sides + side;
                            int b = base + s * style.sides + (side + 1) % style.sides;
                            int c = base + (s + 1) * style.sides + side;
                            int d = base + (s + 1) * style.sides + (side + 1) % style.sides;
                            faces.add(new int[]{a, b, d});
                            faces.add(new int[]{a, d, c});
                        }
                    }
                }
                for (int s = 0; s < style.shards; s++) {
                    // Shards are spread evenly over the window at slice centres; a window from 0.2
                    // to 0.6 with 4 shards emits at 0.25, 0.35, 0.45 and 0.55.
                    double emitted = window.start + (window.end - window.start) * (s + 0.5) / style.shards;
                    double age = (time - emitted) / style.shardLife;
                    boolean shardActive = active && emitted >= start && age >= 0 && age < 1;
                    Vector3d position = tip(at(track, emitted));
                    Vector3d travel = norm(new Vector3d(position).sub(tip(at(track, emitted - 0.018))));
                    // add changes position in place, so drift is the same vector; over its life a
                    // shard moves 0.28 along its travel and rises 0.09.
                    Vector3d drift = position.add(travel.mul(clamp(age) * 0.28));
                    drift.y += 0.09 * clamp(age);
                    // Size shrinks linearly with age and cycles through factors of 0.65, 0.85 and
                    // 1.05 by shard index.
                    double size = shardActive ? style.shardSize * (1 - clamp(age)) * (0.65 + s % 3 * 0.2) : 0;
                    // Indexes layer 3, so the style needs at least four layers.
                    Layer accent = style.layers.get(clip.phase != 2 && s % 3 != 0 ? 1 : 3);
                    mote(vertices, faces, colors, drift, size, color(clip.phase == 2 ? accent.second : accent.third, 1, 1));
                    accent = style.layers.getFirst();
                    mote(vertices, faces, colors, drift, size * 2.7, color(clip.phase == 2 ? accent.second : accent.third, 1, 1));
                }
            }
        }
        return new Geometry(vertices, faces, colors);
    }

    /**
     * Six points at distance r along each axis, joined into eight triangles, make an octahedron
     * around p.
     */
    private static void mote(List<Vector3d> v, List<int[]> f, List<Integer> colors, Vector3d p, double r, int c) {
        int b = v.size();
        for (double[] q : new double[][]{{r, 0, 0}, {-r, 0, 0}, {0, r, 0}, {0, -r, 0}, {0, 0, r}, {0, 0, -r}}) {
            v.add(new Vector3d(p).add(q[0], q[1], q[2]));
            colors.add(c);
        }
        for (int[] n : new int[][]{{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}}) {
            f.add(new int[]{b + n[0], b + n[1], b + n[2]});
        }
    }

    // Finds the frames around the given time and interpolates the six base/tip coordinates.
    private static double[] at(double[][] samples, double time) {
        // The binary search ends with low and high as adjacent frames around time, and factor is
        // clamped, so times outside the track return its first or last frame. Frames at 0, 0.1 and
        // 0.2 with time 0.15 give low 1, high 2 and factor 0.5.
        int low = 0, high = samples.length - 1;
        while (high - low > 1) {
            int middle = (low + high) / 2;
            if (samples[middle][0] <= time) {
                low = middle;
            } else {
                high = middle;
            }
        }
        double gap = samples[high][0] - samples[low][0];
        double factor = clamp((time - samples[low][0]) / gap);
        double[] result = new double[6];
        for (int i = 0; i < result.length; i++) {
            result[i] = samples[low][i + 1] + (samples[high][i + 1] - samples[low][i + 1]) * factor;
        }
        return result;
    }

    private static Vector3d base(double[] sample) {
        return new Vector3d(sample[0], sample[1], sample[2]);
    }

    private static Vector3d tip(double[] sample) {
        return new Vector3d(sample[3], sample[4], sample[5]);
    }

    private static Vector3d norm(Vector3d value) {
        double length = value.length();
        return length > 0 ? value.div(length) : value;
    }

    private static double clamp(double value) {
        return Math.clamp(value, 0, 1);
    }

    /**
     * Brightness scales only r, g and b, alpha scales only the alpha byte, and the result is
     * packed as ARGB.
     */
    private static int color(double[] color, double brightness, double alpha) {
        return (int) Math.round(color[3] * alpha * 255) << 24
                | (int) Math.round(color[0] * brightness * 255) << 16
                | (int) Math.round(color[1] * brightness * 255) << 8
                | (int) Math.round(color[2] * brightness * 255);
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static double number(JsonObject o, String name) {
        double value = o.get(name).getAsDouble();
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite trail value");
        }
        return value;
    }

    private static double[] array(JsonArray array) {
        double[] result = new double[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).getAsDouble();
            if (!Double.isFinite(result[i])) {
                throw new IllegalArgumentException("Nonfinite trail track");
            }
        }
        return result;
    }

    private static Map<String, Double> map(JsonObject o, String name) {
        Map<String, Double> result = new HashMap<>();
        o.getAsJsonObject(name).entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsDouble()));
        return Map.copyOf(result);
    }

    private WolfAttackTrails() {}
}
