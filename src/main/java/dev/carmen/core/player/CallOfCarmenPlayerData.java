/*
 * Holds an immutable snapshot of one player's progress: currency balances, the selected tree,
 * branch choices, purchased skills with their cost maps, two milestone flags, defeated bosses and
 * an awakening flag. Every shorter constructor fills the later fields with false or empty values
 * and ends in the canonical constructor, so validation and copying run for each instance. The with
 * methods return new records that keep all other fields, and the query methods read the copied
 * collections.
 */
package dev.carmen.core.player;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public record CallOfCarmenPlayerData(
        int version,
        Map<String, Long> currencies,
        String selectedTree,
        Map<String, String> branches,
        Map<String, Map<String, Long>> purchases,
        boolean enteredNether,
        boolean defeatedWither,
        Set<String> completedBosses,
        boolean xiaoAwakened) {
    /**
     * Defaults xiaoAwakened to false.
     */
    public CallOfCarmenPlayerData(int version, Map<String, Long> currencies, String selectedTree,
            Map<String, String> branches, Map<String, Map<String, Long>> purchases, boolean enteredNether,
            boolean defeatedWither, Set<String> completedBosses) {
        this(version, currencies, selectedTree, branches, purchases, enteredNether, defeatedWither, completedBosses, false);
    }

    /**
     * Starts with no milestones and no defeated bosses.
     */
    public CallOfCarmenPlayerData(int version, Map<String, Long> currencies, String selectedTree,
            Map<String, String> branches, Map<String, Map<String, Long>> purchases) {
        this(version, currencies, selectedTree, branches, purchases, false, false, Set.of());
    }

    /**
     * Leaves completedBosses empty and xiaoAwakened false.
     */
    public CallOfCarmenPlayerData(int version, Map<String, Long> currencies, String selectedTree,
            Map<String, String> branches, Map<String, Map<String, Long>> purchases,
            boolean enteredNether, boolean defeatedWither) {
        this(version, currencies, selectedTree, branches, purchases, enteredNether, defeatedWither, Set.of());
    }

    /**
     * Only version 1 is accepted; any other number throws IllegalArgumentException before any
     * copying.
     */
    public CallOfCarmenPlayerData(int version, Map<String, Long> currencies,
            String selectedTree,
            Map<String, String> branches,
            Map<String, Map<String, Long>> purchases, boolean enteredNether, boolean defeatedWither,
            Set<String> completedBosses, boolean xiaoAwakened) {
        if (version != 1) throw new IllegalArgumentException("Unsupported player data version: " + version);
        // Root maps and every cost map are immutable copies, preventing external mutation.
        currencies = Map.copyOf(currencies);
        branches = Map.copyOf(branches);
        // Each cost map is copied on its own, so nested maps are immutable too; Map.copyOf throws
        // NullPointerException on a null key or value.
        LinkedHashMap<String, Map<String, Long>> copy = new LinkedHashMap<>();
        purchases.forEach((id, cost) -> copy.put(id, Map.copyOf(cost)));
        purchases = Map.copyOf(copy);
        // Only completedBosses tolerates null and turns it into an empty set; a null map argument
        // makes Map.copyOf throw instead.
        completedBosses = completedBosses == null ? Set.of() : Set.copyOf(completedBosses);
        // The checks run on the copies, so callers cannot change values after validation. A
        // negative balance or cost throws, and selectedTree may be empty but not null, as empty()
        // relies on by passing "".
        if (selectedTree == null || currencies.values().stream().anyMatch(n -> n < 0)
                || purchases.values().stream().flatMap(m -> m.values().stream()).anyMatch(n -> n < 0))
            throw new IllegalArgumentException("Invalid progress");
        this.version = version;
        this.currencies = currencies;
        this.selectedTree = selectedTree;
        this.branches = branches;
        this.purchases = purchases;
        this.enteredNether = enteredNether;
        this.defeatedWither = defeatedWither;
        this.completedBosses = completedBosses;
        this.xiaoAwakened = xiaoAwakened;
    }

    /**
     * Version 1 with no currency, an empty selected tree, no branches or purchases, and every flag
     * false.
     */
    public static CallOfCarmenPlayerData empty() {
        return new CallOfCarmenPlayerData(1, Map.of(), "", Map.of(), Map.of());
    }

    /**
     * A currency with no entry reads as 0.
     */
    public long balance(String currency) { return currencies.getOrDefault(currency, 0L); }

    /**
     * A skill counts as owned once it has a purchases entry, whatever its cost map holds.
     */
    public boolean hasSkill(String id) { return purchases.containsKey(id); }

    public boolean hasDefeatedBoss(String id) { return completedBosses.contains(id); }

    /**
     * Returns this when already awakened, so repeated calls build no new record.
     */
    public CallOfCarmenPlayerData withXiaoAwakening() {
        return xiaoAwakened ? this
                : new CallOfCarmenPlayerData(version, currencies, selectedTree, branches, purchases,
                        enteredNether, defeatedWither, completedBosses, true);
    }

    /**
     * Returns this for a boss already recorded; otherwise adds the id to a copy, which the
     * canonical constructor copies again into an immutable set.
     */
    public CallOfCarmenPlayerData withDefeatedBoss(String id) {
        if (hasDefeatedBoss(id)) return this;
        var completed = new LinkedHashSet<>(completedBosses);
        completed.add(id);
        return new CallOfCarmenPlayerData(version, currencies, selectedTree, branches, purchases,
                enteredNether, defeatedWither, completed, xiaoAwakened);
    }

    /**
     * The replacement map passes through the canonical constructor, so it is copied and negative
     * balances are rejected.
     */
    public CallOfCarmenPlayerData withCurrencies(Map<String, Long> values) {
        return new CallOfCarmenPlayerData(version, values, selectedTree, branches, purchases,
                enteredNether, defeatedWither, completedBosses, xiaoAwakened);
    }

    /**
     * Stages 0 and 1 are open from the start, 2 needs the Nether entered and 3 needs the Wither
     * defeated; any other number, including negatives, stays locked.
     */
    public boolean stageUnlocked(int stage) {
        return switch (stage) {
            case 0, 1 -> true;
            case 2 -> enteredNether;
            case 3 -> defeatedWither;
            default -> false;
        };
    }

    /**
     * The flags are ORed, so milestones can be set but not cleared; e.g. withMilestones(false,
     * true) on a record with enteredNether true leaves both true.
     */
    public CallOfCarmenPlayerData withMilestones(boolean nether, boolean wither) {
        return new CallOfCarmenPlayerData(version, currencies, selectedTree, branches, purchases,
                enteredNether || nether, defeatedWither || wither, completedBosses, xiaoAwakened);
    }
}
