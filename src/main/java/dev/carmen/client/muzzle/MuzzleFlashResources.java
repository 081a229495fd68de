/*
 * Loads muzzle flash profiles from JSON files under muzzle_flashes on each client resource reload,
 * keyed by the file path without folder and extension. apply keeps the profiles as loaded plus an
 * emphasized copy of each, which get serves while Furioso is active. It then clears the flash and
 * smoke caches, because their entries hold profiles and render types from the previous load.
 */
package dev.carmen.client.muzzle;

import com.google.gson.Gson;

import dev.carmen.core.vfx.MuzzleFlashProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

public final class MuzzleFlashResources
        extends SimplePreparableReloadListener<Map<Identifier, MuzzleFlashProfile>> {
    /**
     * Both maps are replaced whole by apply and stay empty until the first reload, so get returns
     * null before then.
     */
    private static Map<Identifier, MuzzleFlashProfile> current = Map.of();
    private static Map<Identifier, MuzzleFlashProfile> enhanced = Map.of();

    /**
     * Returns null for an unknown id; the flash renderer then draws nothing.
     */
    public static MuzzleFlashProfile get(Identifier id, boolean furioso) {
        return (furioso ? enhanced : current).get(id);
    }

    public static void register(AddClientReloadListenersEvent event) {
        event.addListener(Identifier.parse("carmen:muzzle_flashes"), new MuzzleFlashResources());
    }

    @Override
    protected Map<Identifier, MuzzleFlashProfile> prepare(ResourceManager manager, ProfilerFiller profiler) {
        HashMap<Identifier, MuzzleFlashProfile> profiles = new HashMap<>();
        // Example: carmen:muzzle_flashes/rifle.json is stored as carmen:rifle.
        manager.listResources("muzzle_flashes", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (BufferedReader reader = resource.openAsReader()) {
                MuzzleFlashProfile profile = new Gson().fromJson(reader, MuzzleFlashProfile.class);
                // An empty JSON file or any missing side, ring or smoke texture throws, failing
                // the whole reload instead of skipping that profile.
                if (profile == null
                        || manager.getResource(Identifier.parse(profile.sideTexture())).isEmpty()
                        || manager.getResource(Identifier.parse(profile.ringTexture())).isEmpty()
                        || manager.getResource(Identifier.parse(profile.smokeTexture())).isEmpty()) {
                    throw new IllegalArgumentException("Missing muzzle texture: " + id);
                }
                profiles.put(Identifier.fromNamespaceAndPath(id.getNamespace(),
                        id.getPath().substring("muzzle_flashes/".length(),
                                id.getPath().length() - ".json".length())), profile);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load muzzle flash: " + id, e);
            }
        });
        // Returns an immutable copy, which apply installs directly as current.
        return Map.copyOf(profiles);
    }

    @Override
    protected void apply(Map<Identifier, MuzzleFlashProfile> data, ResourceManager manager,
            ProfilerFiller profiler) {
        current = data;
        HashMap<Identifier, MuzzleFlashProfile> variants = new HashMap<>();
        // Builds the emphasized variants once per reload, so render-time lookups never derive
        // them.
        data.forEach((id, profile) -> variants.put(id, profile.emphasized()));
        enhanced = Map.copyOf(variants);
        // Clearing after the swap drops history entries and materials that still point at the old
        // profiles.
        MuzzleFlashRenderer.clear();
        MuzzleSmokeRenderer.clear();
    }
}
