/*
 * Maps requirement type ids, read from each JSON object's "type" field, to handlers that check the
 * object against a catalog and test it against player data. Four handlers are registered in the
 * static block, and register can add more under new ids. test resolves each object's handler
 * through type and passes only when every requirement holds.
 */
package dev.carmen.core.requirement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RequirementRegistry {
    /**
     * Keyed by the id strings that data objects name in their "type" field, and filled by both the
     * static block and later register calls.
     */
    private static final Map<String, Type> TYPES = new HashMap<>();

    static {
        register("carmen:xiao_awakened", new Type() {
            public void validate(JsonObject d, Definitions.Catalog c) {}
            public boolean test(JsonObject d, CallOfCarmenPlayerData p) {return p.xiaoAwakened();}
        });
        register("carmen:skill", new Type() {
            public void validate(JsonObject d, Definitions.Catalog c) {
                if (!c.skills().containsKey(d.get("skill").getAsString())) {
                    throw new IllegalArgumentException("Unknown prerequisite skill: " + d);
                }
            }
            public boolean test(JsonObject d, CallOfCarmenPlayerData p) {return p.hasSkill(d.get("skill").getAsString());}
        });
        register("carmen:tree", new Type() {
            public void validate(JsonObject d, Definitions.Catalog c) {
                if (!c.trees().containsKey(d.get("tree").getAsString())) {
                    throw new IllegalArgumentException("Unknown tree: " + d);
                }
            }
            public boolean test(JsonObject d, CallOfCarmenPlayerData p) {return p.selectedTree().equals(d.get("tree").getAsString());}
        });
        register("carmen:boss_defeated", new Type() {
            public void validate(JsonObject d, Definitions.Catalog c) {
                JsonElement boss = d.get("boss");
                // Unlike the skill and tree checks, this one rejects a missing or non-string
                // "boss" field with IllegalArgumentException, and it accepts only three boss ids.
                if (boss == null || !boss.isJsonPrimitive() || !boss.getAsJsonPrimitive().isString()
                        || !Set.of("carmen:red_mist", "carmen:pianist", "carmen:argalia").contains(boss.getAsString())) {
                    throw new IllegalArgumentException("Unknown prerequisite Boss: " + d);
                }
            }
            public boolean test(JsonObject d, CallOfCarmenPlayerData p) {
                return p.hasDefeatedBoss(d.get("boss").getAsString());
            }
        });
    }

    private RequirementRegistry() {}

    public static void register(String id, Type type) {
        // putIfAbsent returns the handler already stored under the id, so the first registration
        // wins and any repeat throws.
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate requirement " + id);
    }

    public static Type type(JsonObject d) {
        Type type = TYPES.get(d.get("type").getAsString());
        // An unregistered type id fails here with the whole object in the message.
        if (type == null) throw new IllegalArgumentException("Unknown requirement " + d);
        return type;
    }

    public static boolean test(List<JsonObject> requirements, CallOfCarmenPlayerData p) {
        // allMatch stops at the first failing requirement and returns true for an empty list, so a
        // shop entry or skill with no requirements always passes.
        return requirements.stream().allMatch(d -> type(d).test(d, p));
    }

    /**
     * validate reports bad data by throwing IllegalArgumentException, while test only returns
     * whether the player meets the requirement.
     */
    public interface Type {
        void validate(JsonObject d, Definitions.Catalog c);
        boolean test(JsonObject d, CallOfCarmenPlayerData p);
    }
}
