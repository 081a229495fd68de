/*
 * Reads a list of time windows from a JSON resource once, at class load, and indexes them by
 * action id and then by stage name into immutable nested maps. timeMap looks up a stage's
 * ActionTimeMap and falls back to ActionTimeMap.IDENTITY when the action or the stage has no
 * window, so a stage needs no entry to play unchanged.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Per-stage presentation retiming loaded from the stroke timing resource. */
public final class RolandStrokeTiming {
    public static final String RESOURCE = "/assets/carmen/roland/stroke_timing.json";

    private record Window(String action, String stage, double start, double end, double multiplier) {}
    private record Data(List<Window> windows) {}

    /**
     * Filled during static initialization, so any exception thrown in load stops the class from
     * initializing.
     */
    private static final Map<String, Map<String, ActionTimeMap>> WINDOWS = load();

    public static ActionTimeMap timeMap(String action, String stage) {
        return WINDOWS.getOrDefault(action, Map.of()).getOrDefault(stage, ActionTimeMap.IDENTITY);
    }

    private static Map<String, Map<String, ActionTimeMap>> load() {
        try (InputStream input = RolandStrokeTiming.class.getResourceAsStream(RESOURCE)) {
            Data data = Objects.requireNonNull(new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(input, "Missing Roland stroke timing"),
                    StandardCharsets.UTF_8), Data.class));
            HashMap<String, Map<String, ActionTimeMap>> result = new HashMap<>();
            for (Window window : Objects.requireNonNull(data.windows())) {
                // Action ids must have the form namespace:path, using lowercase letters, digits
                // and the listed punctuation, and stage names must be non-blank. Start, end and
                // multiplier go straight to the ActionTimeMap constructor without checks here.
                if (window.action() == null || !window.action().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                        || window.stage() == null || window.stage().isBlank())
                    throw new IllegalArgumentException("Invalid Roland stroke action/stage");
                Map<String, ActionTimeMap> stages =
                        result.computeIfAbsent(window.action(), key -> new HashMap<>());
                ActionTimeMap map = new ActionTimeMap(
                        window.start(), window.end(), window.multiplier());
                // putIfAbsent returns the existing entry when the same action and stage appear
                // twice, so a duplicate throws instead of the later window winning.
                if (stages.putIfAbsent(window.stage(), map) != null)
                    throw new IllegalArgumentException("Duplicate Roland stroke window");
            }
            // Freezes the inner maps before the outer copy, so the returned structure is immutable
            // at both levels.
            result.replaceAll((action, stages) -> Map.copyOf(stages));
            return Map.copyOf(result);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load Roland stroke timing", failure);
        }
    }

    private RolandStrokeTiming() {}
}
