/*
 * Reads two animation JSON resources once, when the class loads, into a map keyed by actor and
 * clip id. Each value is the horizontal distance the body root ends away from the hold pose.
 * recovery chooses the actor from the boss flag and looks up the motion's clip name.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Root offsets at the end of each Ricardo battle clip, relative to the hold pose. */
public final class RicardoAnimationMotion {

    public record Offset(double x, double z) {
    }

    private static final Map<String, Offset> ENDS = load();

    /**
     * Returns null when the chosen actor's file has no clip with that id.
     */
    public static Offset recovery(boolean boss, RicardoCombatRules.Motion motion) {
        return ENDS.get((boss ? "ricardo" : "middle_brother") + "/" + motion.clip);
    }

    private static Map<String, Offset> load() {
        HashMap<String, Offset> result = new HashMap<>();
        // A missing resource or a read failure throws during class initialization, so the first
        // use of this class fails rather than yielding empty offsets.
        for (String actor : new String[]{"ricardo", "middle_brother"}) {
            String path = "/assets/carmen/ricardo/battle/" + actor + ".animation.json";
            try (InputStream stream = RicardoAnimationMotion.class.getResourceAsStream(path)) {
                if (stream == null)
                    throw new IllegalStateException("Missing Ricardo animation: " + path);
                JsonObject data = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
                JsonArray hold = data.getAsJsonObject("hold").getAsJsonObject("body")
                    .getAsJsonArray("translation");
                for (JsonElement entry : data.getAsJsonArray("clips")) {
                    JsonObject clip = entry.getAsJsonObject();
                    JsonArray frames = clip.getAsJsonArray("frames");
                    // Only the last frame's body translation counts: its X and Z (indexes 0 and 2)
                    // minus the hold translation form the offset, and Y is ignored. A repeated
                    // clip id overwrites the earlier entry.
                    JsonArray root = frames.get(frames.size() - 1).getAsJsonObject()
                        .getAsJsonObject("pose").getAsJsonObject("body").getAsJsonArray("translation");
                    result.put(actor + "/" + clip.get("id").getAsString(), new Offset(
                        root.get(0).getAsDouble() - hold.get(0).getAsDouble(),
                        root.get(2).getAsDouble() - hold.get(2).getAsDouble()
                    ));
                }
            } catch (IOException error) {
                throw new IllegalStateException("Cannot read Ricardo recovery: " + path, error);
            }
        }
        return Map.copyOf(result);
    }

    private RicardoAnimationMotion() {
    }
}
