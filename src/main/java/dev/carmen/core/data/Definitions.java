/*
 * Record types for the data catalog, plus the shared Gson instance used to read and re-serialise
 * them. Compact constructors copy collections with Map.copyOf and List.copyOf, so built
 * definitions hold immutable collections. A null collection, key or element makes construction
 * throw NullPointerException.
 */
package dev.carmen.core.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class Definitions {
    /**
     * With HTML escaping off, characters such as < and = are written as-is when the catalog is
     * serialised for its size check.
     */
    public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private Definitions() {}
    public record Currency(String name) {}
    public record Tree(String name, int order, Map<String, Branch> branches) {
        public Tree { branches = Map.copyOf(branches); }
    }
    public record Branch(String name, String parent) {}
    public record Skill(String name, String description, String tree, String branch, int order, int stage, Map<String, Long> cost,
            List<JsonObject> requirements, List<JsonObject> effects, boolean disabled) {
        public Skill { cost = Map.copyOf(cost); requirements = List.copyOf(requirements); effects = List.copyOf(effects); }
        /**
         * Shape without the disabled flag; disabled defaults to false.
         */
        public Skill(String name, String description, String tree, String branch, int order, int stage, Map<String, Long> cost,
                List<JsonObject> requirements, List<JsonObject> effects) {
            this(name, description, tree, branch, order, stage, cost, requirements, effects, false);
        }
        /** Shape without a stage; the stage defaults to 0 (automatic). */
        public Skill(String name, String description, String tree, String branch, int order, Map<String, Long> cost,
                List<JsonObject> requirements, List<JsonObject> effects) {
            this(name, description, tree, branch, order, 0, cost, requirements, effects);
        }
    }
    public record ShopEntry(String name, String item, int count, int order, Map<String, Long> cost, List<JsonObject> requirements) {
        public ShopEntry { cost = Map.copyOf(cost); requirements = List.copyOf(requirements); }
    }
    /**
     * CatalogValidator requires non-negative rewards, a refund percent from 0 to 100 and an
     * existing kill currency.
     */
    public record Balance(String killCurrency, long hostileKillReward, long bossKillReward, int resetRefundPercent) {}
    public record Catalog(Map<String, Currency> currencies, Map<String, Tree> trees, Map<String, Skill> skills,
            Map<String, ShopEntry> shops, Balance balance) {
        /**
         * Map.copyOf does not keep the LinkedHashMap read order, so iterating these maps follows
         * no file order.
         */
        public Catalog { currencies = Map.copyOf(currencies); trees = Map.copyOf(trees); skills = Map.copyOf(skills); shops = Map.copyOf(shops); }
    }
}
