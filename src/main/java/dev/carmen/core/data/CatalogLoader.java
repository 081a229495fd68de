/*
 * Reload listener that builds the game data catalog from resource packs. prepare reads a balance
 * file and four JSON folders into maps keyed by namespaced id, validates them and returns the
 * catalog. apply then publishes it in a static field and bumps a revision counter. A bad file
 * throws in prepare, so apply is not reached for that reload. Readers call current() after a load
 * and can compare revision() to notice a newer catalog.
 */
package dev.carmen.core.data;

import dev.carmen.core.skill.SkillEffectRegistry;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.LoggerFactory;

public final class CatalogLoader extends SimplePreparableReloadListener<Definitions.Catalog> {
    /**
     * Static, so one catalog is shared process-wide. It is null until the first apply.
     */
    private static Definitions.Catalog current;
    /**
     * Incremented once per apply; it is 0 before any load.
     */
    private static int revision;

    public static Definitions.Catalog current() {
        if (current == null) throw new IllegalStateException("The Call of Carmen data not loaded");
        return current;
    }

    public static int revision() {
        return revision;
    }

    @Override
    protected Definitions.Catalog prepare(ResourceManager manager, ProfilerFiller profiler) {
        Definitions.Balance balance;
        try (BufferedReader reader = manager.getResourceOrThrow(
                net.minecraft.resources.Identifier.parse("carmen:balance/framework.json")).openAsReader()) {
            balance = Definitions.JSON.fromJson(reader, Definitions.Balance.class);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid carmen:balance/framework.json", exception);
        }
        var catalog = new Definitions.Catalog(
                read(manager, "currencies", Definitions.Currency.class),
                read(manager, "skill_trees", Definitions.Tree.class),
                read(manager, "skills", Definitions.Skill.class),
                read(manager, "shops", Definitions.ShopEntry.class),
                balance);
        CatalogValidator.validate(catalog);
        // Each effect JSON of each skill is passed to SkillEffectRegistry after the structural
        // checks have passed.
        catalog.skills().values().forEach(skill -> skill.effects().forEach(SkillEffectRegistry::validate));
        catalog.shops().forEach((id, entry) -> {
            // A shop item must name an entry in the built-in item registry. Identifier.parse
            // itself throws on a malformed id.
            if (!BuiltInRegistries.ITEM.containsKey(net.minecraft.resources.Identifier.parse(entry.item())))
                throw new IllegalArgumentException("Unknown shop item " + id);
        });
        // Serialises the whole catalog with the shared Gson only to measure its length, and
        // rejects anything over 200000 characters.
        if (Definitions.JSON.toJson(catalog).length() > 200_000)
            throw new IllegalArgumentException("Catalog exceeds MVP network limit (200000 chars)");
        return catalog;
    }

    @Override
    protected void apply(Definitions.Catalog data, ResourceManager manager, ProfilerFiller profiler) {
        current = data;
        revision++;
        LoggerFactory.getLogger(CatalogLoader.class).info("The Call of Carmen catalog loaded: {} trees, {} skills, {} shop entries; revision {}",
                data.trees().size(), data.skills().size(), data.shops().size(), revision);
    }

    private static <T> Map<String, T> read(ResourceManager manager, String folder, Class<T> type) {
        Map<String, T> result = new LinkedHashMap<>();
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            // Strips the folder prefix and the five-character ".json" suffix. Example:
            // carmen:skills/fire/bolt.json in folder "skills" becomes path fire/bolt, giving id
            // carmen:fire/bolt.
            var logicalPath = id.getPath().substring(folder.length() + 1, id.getPath().length() - 5);
            var logicalId = net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), logicalPath).toString();
            try (BufferedReader reader = resource.openAsReader()) {
                T value = Definitions.JSON.fromJson(reader, type);
                // Gson yields null for an empty document, which is rejected here instead of being
                // stored.
                if (value == null) throw new IllegalArgumentException("Empty definition");
                result.put(logicalId, value);
            } catch (Exception error) {
                throw new IllegalArgumentException("Invalid definition " + id, error);
            }
        });
        return result;
    }
}
