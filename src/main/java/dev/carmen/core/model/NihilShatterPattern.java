/*
 * Loads and validates the chip data for a stone-shatter effect: a shared gravity, friction and
 * fade length, plus one chip list per statue silhouette. read rejects any schema, motion value,
 * order, chip or count outside fixed limits with IllegalArgumentException, and it returns
 * immutable lists. scale turns a chip's age into its current size.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Fixed deterministic stone-chip launch data for the four statue silhouettes. */
public record NihilShatterPattern(
        float gravity,
        float friction,
        int fadeTicks,
        List<List<Chip>> characters
) {
    /** Start, velocity, maximum scale, lifetime, atlas cell, and shade. */
    public record Chip(
            float x,
            float y,
            float z,
            float vx,
            float vy,
            float vz,
            float size,
            int lifetime,
            int u,
            int v,
            float shade
    ) {}

    public static NihilShatterPattern read(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // Only schema 1 is accepted. Gravity must lie in (0, 2], friction in (0, 1], and the fade
        // must be between 1 and 12 ticks.
        require(root.get("schema").getAsInt() == 1, "Unsupported shatter schema");
        float gravity = root.get("gravity").getAsFloat();
        float friction = root.get("friction").getAsFloat();
        int fadeTicks = root.get("fade_ticks").getAsInt();
        require(Float.isFinite(gravity) && gravity > 0 && gravity <= 2
                && Float.isFinite(friction) && friction > 0 && friction <= 1
                && fadeTicks > 0 && fadeTicks <= 12, "Invalid shatter motion");
        JsonArray rows = root.getAsJsonArray("characters");
        require(rows.size() == 4, "Expected four statue silhouettes");
        var characters = new ArrayList<List<Chip>>();
        // There must be exactly four rows, and row i must declare kind i, so a list position
        // identifies its silhouette.
        for (int character = 0; character < 4; character++) {
            JsonObject row = rows.get(character).getAsJsonObject();
            require(row.get("kind").getAsInt() == character, "Unexpected statue order");
            var chunks = new ArrayList<Chip>();
            for (JsonElement pattern : row.getAsJsonArray("chips")) {
                JsonArray array = pattern.getAsJsonArray();
                // Each chip is a flat array of eleven numbers in Chip's field order: position,
                // velocity, size, lifetime, u, v and shade.
                require(array.size() == 11, "Invalid stone chip");
                for (JsonElement value : array) {
                    // Lenient parsing accepts NaN and Infinity literals.
                    require(Float.isFinite(value.getAsFloat()), "Non-finite stone chip");
                }
                var chunk = new Chip(
                        array.get(0).getAsFloat(),
                        array.get(1).getAsFloat(),
                        array.get(2).getAsFloat(),
                        array.get(3).getAsFloat(),
                        array.get(4).getAsFloat(),
                        array.get(5).getAsFloat(),
                        array.get(6).getAsFloat(),
                        array.get(7).getAsInt(),
                        array.get(8).getAsInt(),
                        array.get(9).getAsInt(),
                        array.get(10).getAsFloat());
                // Lifetime must exceed fadeTicks so that a new chip starts at full size: at age 0
                // the factor lifetime/fadeTicks is above 1 and clamps to 1. vy must be strictly
                // positive, so every chip starts out rising.
                require(Math.abs(chunk.x) <= 2 && chunk.y >= 0 && chunk.y <= 3
                                && Math.abs(chunk.z) <= 2
                                && Math.abs(chunk.vx) <= 0.3 && chunk.vy > 0 && chunk.vy <= 0.3
                                && Math.abs(chunk.vz) <= 0.3
                                && chunk.size > 0 && chunk.size <= 0.2
                                && chunk.lifetime > fadeTicks && chunk.lifetime <= 32
                                && chunk.u >= 0 && chunk.u <= 12 && chunk.v >= 0 && chunk.v <= 12
                                && chunk.shade >= 0.5 && chunk.shade <= 1,
                        "Stone chip exceeds visual budget");
                chunks.add(chunk);
            }
            // Each silhouette needs between 32 and 128 chips, inclusive.
            require(chunks.size() >= 32 && chunks.size() <= 128, "Invalid stone-chip count");
            characters.add(List.copyOf(chunks));
        }
        return new NihilShatterPattern(gravity, friction, fadeTicks, List.copyOf(characters));
    }

    /** Chip scale at the given age, shrinking to zero over the last fade ticks of its lifetime. */
    public float scale(Chip chip, float age) {
        // With size 0.1, lifetime 20, fadeTicks 5 and age 17, the factor is 3/5 = 0.6 and the
        // scale is 0.06. From age 20 on, the scale is 0.
        return chip.size * Math.clamp((chip.lifetime - age) / fadeTicks, 0.0f, 1.0f);
    }

    /**
     * Every validation failure surfaces as an IllegalArgumentException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
