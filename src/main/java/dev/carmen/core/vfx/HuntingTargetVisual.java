/*
 * Loads and animates the overhead mark drawn above a hunted target. read parses a JSON asset once
 * and rejects anything outside fixed bounds. Each frame, sample interpolates every part's vertex
 * frames at a looping time, place turns those local vertices into world-space triangles above the
 * target's box, and visible decides whether to draw at all. The list from sample is index-aligned
 * with asset.parts, and place depends on that order.
 */
package dev.carmen.core.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animated overhead mark drawn above a hunted target.
 */
public final class HuntingTargetVisual {
    /**
     * EYE is the only anchor, and read requires every part to use it.
     */
    public enum Anchor { EYE }

    /** A decoded animated mesh part; frames are parallel to {@link Asset#times}. */
    public record Part(
            Anchor anchor,
            boolean textured,
            int color,
            float[] uv,
            List<float[]> frames) {
    }

    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        public float height() {
            return maxY - minY;
        }

        public Vector3f center() {
            return new Vector3f((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
        }
    }

    /**
     * Base mark sizes for players and wolves and the gap above the head, all checked by positive
     * to lie in (0,10).
     */
    public record Style(float eyePlayer, float eyeWolf, float headGap) {
    }

    /** A validated visual asset together with its source hash. */
    public record Asset(
            String sourceHash,
            float[] times,
            Style style,
            Map<String, Bounds> wolfBounds,
            List<Part> parts) {
    }

    /** World-space triangles of one part. */
    public record Placed(Part source, float[] vertices) {
    }

    /**
     * Errors from require, or from Anchor.valueOf on an unknown anchor, are rethrown unchanged.
     * Any other runtime failure, such as a missing key or a wrong JSON type, is wrapped as a
     * malformed asset.
     */
    public static Asset read(Reader reader) {
        try {
            JsonObject d = JsonParser.parseReader(reader).getAsJsonObject();
            require(d.get("schema").getAsInt() == 1, "Unknown hunting target asset");
            String hash = d.get("source_sha256").getAsString();
            require(hash.matches("[a-f0-9]{64}"), "Missing native source hash");
            float[] times = numbers(d.getAsJsonArray("times"));
            // The clock must start at 0 with at least two keys. The loop below makes it strictly
            // increasing and no later than 60 s, and sample depends on that.
            require(times.length >= 2 && times.length <= 1000 && times[0] == 0, "Invalid effect clock");
            for (int i = 1; i < times.length; i++) {
                require(times[i] > times[i - 1] && times[i] <= 60, "Unordered effect clock");
            }

            JsonObject eye = d.getAsJsonObject("style").getAsJsonObject("eye");
            Style style = new Style(positive(eye, "player_size"), positive(eye, "wolf_size"), positive(eye, "head_gap"));
            HashMap<String, Bounds> bounds = new HashMap<>();
            d.getAsJsonObject("wolf_bounds").entrySet().forEach(entry -> {
                float[] b = numbers(entry.getValue().getAsJsonArray());
                require(b.length == 6 && b[0] < b[3] && b[1] < b[4] && b[2] < b[5], "Invalid wolf bounds");
                bounds.put(entry.getKey(), new Bounds(b[0], b[1], b[2], b[3], b[4], b[5]));
            });
            // Exactly these three wolf forms must be present; any extra or missing key is
            // rejected.
            require(bounds.keySet().equals(Set.of("upright", "feral", "black_wolf")), "Missing wolf forms");

            ArrayList<Part> parts = new ArrayList<>();
            int vertices = 0;
            EnumSet<Anchor> anchors = EnumSet.noneOf(Anchor.class);
            int eyes = 0;
            for (JsonElement v : d.getAsJsonArray("parts")) {
                JsonObject p = v.getAsJsonObject();
                Anchor anchor = Anchor.valueOf(p.get("anchor").getAsString().toUpperCase(Locale.ROOT));
                anchors.add(anchor);
                float[] uv = numbers(p.getAsJsonArray("uv"));
                require(uv.length > 0 && uv.length % 6 == 0, "Invalid triangle UVs");
                // Six UV floats make one triangle: three vertices of two floats each. vertices is
                // a running total over all parts.
                vertices += uv.length / 2;
                require(vertices <= 4096, "Oversized status effect");
                for (float f : uv) {
                    require(f >= 0 && f <= 1, "Invalid UV range");
                }
                ArrayList<float[]> frames = new ArrayList<>();
                for (JsonElement f : p.getAsJsonArray("frames")) {
                    float[] row = numbers(f.getAsJsonArray());
                    // Each frame row holds three position floats per vertex. Example: one triangle
                    // has 6 UVs, so 3 vertices and 9 floats.
                    require(row.length == uv.length / 2 * 3, "Mismatched animation geometry");
                    frames.add(row);
                }
                require(frames.size() == times.length, "Missing animation frames");
                // Read as a long and then cast, so an unsigned ARGB value such as 0xFFFFFFFF fits.
                // The alpha byte must then be 255.
                int color = (int) p.get("color").getAsLong();
                require(color >>> 24 == 255, "Unexpected fading persistent mark");
                boolean textured = p.get("textured").getAsBoolean();
                if (textured) {
                    require(anchor == Anchor.EYE, "Unexpected effect texture");
                    eyes++;
                }
                parts.add(new Part(anchor, textured, color, uv, List.copyOf(frames)));
            }
            // The anchor set must equal {EYE}, which also requires at least one part. Exactly one
            // part may be textured.
            require(parts.size() <= 128 && anchors.equals(Set.of(Anchor.EYE)) && eyes == 1,
                    "Expected only the overhead status mark");
            return new Asset(hash, times, style, Map.copyOf(bounds), List.copyOf(parts));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Malformed hunting target asset", e);
        }
    }

    public static List<float[]> sample(Asset asset, double seconds) {
        require(Double.isFinite(seconds), "Nonfinite effect time");
        float[] t = asset.times;
        double duration = t[t.length - 1];
        // Wraps any finite time into [0, duration), negative values included. Example: duration 2
        // and seconds -0.5 give -0.5 + 2 = 1.5.
        double time = ((seconds % duration) + duration) % duration;
        int lo = 0;
        int hi = t.length - 1;
        // Binary search leaves hi = lo + 1 with t[lo] <= time < t[hi]. Example: times [0,1,3] and
        // time 2 end at lo 1, hi 2, and u 0.5.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (t[mid] <= time) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        float u = (float) ((time - t[lo]) / (t[hi] - t[lo]));
        ArrayList<float[]> result = new ArrayList<>();
        for (Part p : asset.parts) {
            float[] a = p.frames.get(lo);
            float[] b = p.frames.get(hi);
            float[] v = new float[a.length];
            for (int k = 0; k < v.length; k++) {
                v[k] = a[k] + (b[k] - a[k]) * u;
            }
            result.add(v);
        }
        return List.copyOf(result);
    }

    /**
     * Places the sampled geometry above the target's bounds, scaled by the
     * species eye size and rotated by the given orientation.
     */
    public static List<Placed> place(
            Asset asset, List<float[]> samples, Bounds bounds, Quaternionf orientation, boolean wolf) {
        float height = bounds.height();
        require(Float.isFinite(height) && height > 0, "Invalid target height");
        Vector3f center = bounds.center();
        // A player's scale follows box height relative to 1.875, clamped. Example: height 0.9
        // gives 0.48. Wolves always use 1.
        float unit = wolf ? 1 : Math.clamp(height / 1.875f, 0.45f, 2.5f);
        float eye = (wolf ? asset.style.eyeWolf : asset.style.eyePlayer) * unit;
        // The mark sits headGap above the top of the box, raised by a further half of the scaled
        // eye size.
        Vector3f top = new Vector3f(center.x, bounds.maxY + asset.style.headGap * unit + eye * 0.5f, center.z);
        // Applies uniform scale by eye first, then rotation, then translation to top.
        Matrix4f matrix = new Matrix4f().translationRotateScale(top, orientation, eye);

        ArrayList<Placed> out = new ArrayList<>();
        Vector3f point = new Vector3f();
        for (int i = 0; i < asset.parts.size(); i++) {
            Part part = asset.parts.get(i);
            // Sample i must belong to part i, so samples has to come from sample called on this
            // same asset.
            float[] source = samples.get(i);
            float[] v = new float[source.length];
            for (int k = 0; k < v.length; k += 3) {
                matrix.transformPosition(point.set(source[k], source[k + 1], source[k + 2]));
                v[k] = point.x;
                v[k + 1] = point.y;
                v[k + 2] = point.z;
            }
            out.add(new Placed(part, v));
        }
        return List.copyOf(out);
    }

    public static boolean visible(
            boolean marked, boolean alive, boolean removed, boolean invisible,
            boolean spectator, boolean vanished, boolean ownFirstPerson) {
        // The mark is drawn only when every condition allows it; any single flag hides it.
        return marked && alive && !removed && !invisible
                && !spectator && !vanished && !ownFirstPerson;
    }

    private static float positive(JsonObject d, String key) {
        float f = d.get(key).getAsFloat();
        require(Float.isFinite(f) && f > 0 && f < 10, "Invalid effect style: " + key);
        return f;
    }

    private static float[] numbers(JsonArray a) {
        // 12288 equals the 4096-vertex cap times three coordinates, the longest frame row a valid
        // asset can have.
        require(a.size() <= 12288, "Oversized effect array");
        float[] v = new float[a.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.get(i).getAsFloat();
            require(Float.isFinite(v[i]) && Math.abs(v[i]) < 128, "Nonfinite or extreme effect value");
        }
        return v;
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    private HuntingTargetVisual() {
    }
}
