/*
 * Loads gun anchor data for the Red/Wolf attacks and provides a convex hull helper for x/z points.
 * At class load, the muzzles.json resource is parsed into an immutable map from clip name to a
 * list of Gun anchors. Each anchor is built from muzzle, axis and grip vectors. A missing or
 * malformed file makes class initialisation fail with an exception. gun looks up an anchor by the
 * attack's clip and hit index, while hull works independently of the anchors.
 */
package dev.carmen.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.core.boss.RedWolfAiming;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.combat.MookWaveGeometry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

public final class RedWolfMotion {
    private static final Map<String, List<RedWolfAiming.Gun>> MUZZLES = read();

    private RedWolfMotion() {
    }

    private static Map<String, List<RedWolfAiming.Gun>> read() {
        var in = RedWolfMotion.class.getResourceAsStream("/assets/carmen/red_wolf/muzzles.json");
        if (in == null) throw new IllegalStateException("Missing Red/Wolf muzzle anchors");
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            var result = new HashMap<String, List<RedWolfAiming.Gun>>();
            // The top-level JSON object maps each clip name to an array of anchors, and array
            // order gives the hit index used by gun.
            for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                var list = new ArrayList<RedWolfAiming.Gun>();
                for (var value : entry.getValue().getAsJsonArray()) {
                    var anchor = value.getAsJsonObject();
                    list.add(new RedWolfAiming.Gun(vector(anchor.getAsJsonArray("muzzle")), vector(anchor.getAsJsonArray("axis")), vector(anchor.getAsJsonArray("grip"))));
                }
                result.put(entry.getKey(), List.copyOf(list));
            }
            return Map.copyOf(result);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Vector3d vector(JsonArray a) {
        if (a.size() != 3) throw new IllegalArgumentException("Bad gun anchor");
        var p = new Vector3d(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
        // lengthSquared is NaN or infinite when any component is. It is also infinite when a
        // component's square overflows, as with 1e200, so such anchors are rejected too.
        if (!Double.isFinite(p.lengthSquared())) throw new IllegalArgumentException("Nonfinite gun anchor");
        return p;
    }

    public static RedWolfAiming.Gun gun(RedWolfCombatRules.Attack attack, int hit) {
        // hit must be a valid index into that clip's anchor list.
        return MUZZLES.get(attack.clip).get(hit);
    }

    public static List<MookWaveGeometry.Point> hull(List<MookWaveGeometry.Point> input) {
        // Builds a monotone chain hull. Duplicates are removed and the points are sorted by x then
        // z. A lower chain is built left to right and an upper chain right to left, each popping
        // points while the last turn is not a strict left turn.
        var sorted = input.stream().distinct().sorted(Comparator.comparingDouble(MookWaveGeometry.Point::x).thenComparingDouble(MookWaveGeometry.Point::z)).toList();
        if (sorted.size() < 3) return sorted;
        var result = new ArrayList<MookWaveGeometry.Point>();
        for (var p : sorted) {
            while (result.size() >= 2 && cross(result.get(result.size() - 2), result.getLast(), p) <= 0) result.removeLast();
            result.add(p);
        }
        int lower = result.size();
        for (int i = sorted.size() - 2; i >= 0; i--) {
            var p = sorted.get(i);
            while (result.size() > lower && cross(result.get(result.size() - 2), result.getLast(), p) <= 0) result.removeLast();
            result.add(p);
        }
        // The upper pass ends on the first sorted point, which already opens the list, so that
        // duplicate is dropped.
        result.removeLast();
        return result;
    }

    private static double cross(MookWaveGeometry.Point a, MookWaveGeometry.Point b, MookWaveGeometry.Point c) {
        // Gives the z component of (b-a)×(c-a) in the x/z plane, which is positive when c lies to
        // the left of a→b.
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }
}
