/*
 * Loads ground-impact profiles from JSON files under ground_impacts in the client resources and
 * publishes them for lookup by id. prepare parses every file into a new immutable map. apply swaps
 * that map in and clears the playback state and render caches, so nothing built from old profiles
 * survives a reload.
 */
package dev.carmen.client.impact;

import com.google.gson.Gson;

import dev.carmen.core.vfx.GroundImpactProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

public final class GroundImpactResources
    extends SimplePreparableReloadListener<Map<Identifier, GroundImpactProfile>> {
    private static Map<Identifier, GroundImpactProfile> current = Map.of();

    /**
     * Returns null for an unknown id, which makes GroundImpactEffects ignore the burst.
     */
    public static GroundImpactProfile get(Identifier id) {
        return current.get(id);
    }

    public static void register(AddClientReloadListenersEvent event) {
        event.addListener(Identifier.parse("carmen:ground_impacts"),
            new GroundImpactResources());
    }

    @Override
    protected Map<Identifier, GroundImpactProfile> prepare(ResourceManager manager,
                                                           ProfilerFiller profiler) {
        HashMap<Identifier, GroundImpactProfile> profiles = new HashMap<>();
        manager.listResources("ground_impacts", id -> id.getPath().endsWith(".json"))
            .forEach((id, resource) -> {
                // Each file is keyed by its path without the folder and extension, so
                // carmen:ground_impacts/slam.json becomes carmen:slam.
                try (BufferedReader reader = resource.openAsReader()) {
                    GroundImpactProfile profile = new Gson().fromJson(
                        reader, GroundImpactProfile.class);
                    // A file that parses to null or names a burst texture missing from the
                    // resources fails the whole reload, and so does a read error.
                    if (profile == null || manager.getResource(
                            Identifier.parse(profile.burstTexture())).isEmpty())
                        throw new IllegalArgumentException("Missing impact texture: " + id);
                    // Strip the "ground_impacts/" prefix and ".json" suffix
                    profiles.put(Identifier.fromNamespaceAndPath(id.getNamespace(),
                        id.getPath().substring("ground_impacts/".length(),
                            id.getPath().length() - 5)), profile);
                } catch (IOException exception) {
                    throw new IllegalStateException("Cannot load ground impact: " + id, exception);
                }
            });
        return Map.copyOf(profiles);
    }

    @Override
    protected void apply(Map<Identifier, GroundImpactProfile> data, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Runs with the result of prepare; replacing the reference makes the new map visible to
        // get in one step.
        current = data;
        GroundImpactEffects.clear();
        GroundImpactRenderer.clear();
    }
}
