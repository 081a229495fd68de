// Stand-in for Curios' slot data: the curio slot types (data/<ns>/curios/slots) and which entities get them (curios/entities).
package top.theillusivec4.curios.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;

/**
 * curios/slots/<id>.json: {"size"?: n (default 1)}; curios/entities/<name>.json:
 * {"entities": [entity type ids], "slots": [slot ids]}.
 */
public final class CuriosSlots {
    private static volatile Map<String, Integer> sizes = Map.of();
    private static volatile Map<Identifier, Set<String>> entitySlots = Map.of();
    private static volatile int generation;

    private CuriosSlots() {
    }

    /** Curios' own server data reload. */
    public static void reload(ResourceManager manager) {
        Map<String, Integer> slots = new HashMap<>();
        manager.listResources("curios/slots", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            JsonObject json = read(id, resource);
            String name = id.getPath().substring("curios/slots/".length(), id.getPath().length() - ".json".length());
            slots.put(name, json.has("size") ? json.get("size").getAsInt() : 1);
        });
        Map<Identifier, Set<String>> entities = new HashMap<>();
        manager.listResources("curios/entities", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            JsonObject json = read(id, resource);
            for (JsonElement entity : json.getAsJsonArray("entities")) {
                Set<String> assigned = entities.computeIfAbsent(Identifier.parse(entity.getAsString()), key -> new TreeSet<>());
                for (JsonElement slot : json.getAsJsonArray("slots")) assigned.add(slot.getAsString());
            }
        });
        sizes = Map.copyOf(slots);
        entitySlots = Map.copyOf(entities);
        generation++;
    }

    /** Counts the reloads, so inventories know when to pick up new definitions. */
    public static int generation() {
        return generation;
    }

    /** The slot types this entity's type is given, with their sizes; slots without a definition are left out. */
    static Map<String, Integer> slotsFor(LivingEntity entity) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String slot : entitySlots.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), Set.of())) {
            Integer size = sizes.get(slot);
            if (size != null) result.put(slot, size);
        }
        return result;
    }

    private static JsonObject read(Identifier id, Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid curios data " + id, e);
        }
    }
}
