/*
 * Decides whether a player can unlock a skill, applies a purchase, resets the skill tree with a
 * partial refund, and takes back skills whose boss or awakening prerequisite the player lacks.
 * purchase runs check first and changes nothing unless the result is "success". Branch choices are
 * stored as a map from a "tree/parent" slot to the child branch picked under it, and choices
 * builds these maps. purchase, reset and the migrations return new player data or the input
 * itself, and copy maps before changing them.
 */
package dev.carmen.core.skill;

import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.requirement.RequirementRegistry;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SkillManager {
    /**
     * Pairs the player data, which is the original on failure and the updated data on success,
     * with the status string from check.
     */
    public record Result(CallOfCarmenPlayerData data, String message) {
        public boolean success() {return message.equals("success");}
    }

    private SkillManager() {}

    public static String check(Definitions.Catalog catalog, CallOfCarmenPlayerData data, String id) {
        Definitions.Skill skill = catalog.skills().get(id);
        if (skill == null) return "unknown";
        // The first failing test decides the status, so a skill that is already owned reports
        // "already_unlocked" even when it is also unaffordable.
        if (data.hasSkill(id)) return "already_unlocked";
        if (skill.disabled()) return "disabled";
        if (!data.stageUnlocked(skill.stage())) return "stage_" + skill.stage() + "_locked";
        // An empty selected tree means no tree has been picked yet, so a skill from any tree
        // passes.
        if (!data.selectedTree().isEmpty() && !data.selectedTree().equals(skill.tree())) return "tree_locked";
        // Each slot on this skill's branch path must agree with the saved branch choices and with
        // the paths of owned skills; any different branch in the same slot locks it.
        for (var choice : choices(catalog, skill).entrySet()) {
            for (var saved : data.branches().entrySet()) {
                if (!saved.getKey().startsWith(skill.tree() + "/")) continue;
                // A saved value that is not a branch of this tree is compared only at its own
                // slot. Otherwise it is expanded to its full path first, so saved {"t/": "c"}
                // blocks a skill whose path puts "a" in slot "t/".
                if (!catalog.trees().get(skill.tree()).branches().containsKey(saved.getValue())) {
                    if (saved.getKey().equals(choice.getKey()) && !saved.getValue().equals(choice.getValue())) {
                        return "branch_locked";
                    }
                } else {
                    String selected = choices(catalog, skill.tree(), saved.getValue()).get(choice.getKey());
                    if (selected != null && !selected.equals(choice.getValue())) return "branch_locked";
                }
            }
            for (String purchasedId : data.purchases().keySet()) {
                Definitions.Skill purchased = catalog.skills().get(purchasedId);
                // A purchase whose skill has left the catalog adds no branch constraint.
                if (purchased == null) continue;
                String owned = choices(catalog, purchased).get(choice.getKey());
                if (owned != null && !owned.equals(choice.getValue())) return "branch_locked";
            }
        }
        if (!RequirementRegistry.test(skill.requirements(), data)) return "requirements";
        if (!CurrencyManager.canAfford(data, skill.cost())) return "insufficient";
        return "success";
    }

    public static Result purchase(Definitions.Catalog catalog, CallOfCarmenPlayerData data, String id) {
        String status = check(catalog, data, id);
        if (!status.equals("success")) return new Result(data, status);
        Definitions.Skill skill = catalog.skills().get(id);
        LinkedHashMap<String, String> branches = new LinkedHashMap<>(data.branches());
        // putAll overwrites only the slots on this skill's path, so other saved choices stay.
        branches.putAll(choices(catalog, skill));
        LinkedHashMap<String, Map<String, Long>> purchases = new LinkedHashMap<>(data.purchases());
        purchases.put(id, skill.cost());
        CallOfCarmenPlayerData paid = CurrencyManager.spend(data, skill.cost());
        // The version is set to 1 and the selected tree becomes the skill's tree, so the first
        // purchase fixes the tree that later checks enforce.
        return new Result(new CallOfCarmenPlayerData(1, paid.currencies(), skill.tree(), branches, purchases,
                paid.enteredNether(), paid.defeatedWither(), paid.completedBosses(), paid.xiaoAwakened()), "success");
    }

    public static Map<String, String> choices(Definitions.Catalog catalog, Definitions.Skill skill) {
        return choices(catalog, skill.tree(), skill.branch());
    }

    // Walks from the branch up to the tree root, mapping each "tree/parent" slot to the branch chosen under it
    private static Map<String, String> choices(Definitions.Catalog catalog, String tree, String branch) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // The walk ends after the root branch, whose parent is empty. With branch b (parent a) and
        // a (parent ""), the result is {"t/a": "b", "t/": "a"}, and an empty branch gives an empty
        // map.
        while (!branch.isEmpty()) {
            Definitions.Branch definition = catalog.trees().get(tree).branches().get(branch);
            String parent = definition.parent();
            result.put(tree + "/" + parent, branch);
            branch = parent;
        }
        return result;
    }

    public static Map<String, Long> refund(CallOfCarmenPlayerData data, int percent) {
        if (percent < 0 || percent > 100) throw new IllegalArgumentException("Invalid refund percent");
        LinkedHashMap<String, BigInteger> total = new LinkedHashMap<>();
        // Sums are kept as BigInteger, so adding many receipts of one currency cannot overflow
        // before the percentage is applied.
        data.purchases().values().forEach(cost -> cost.forEach((id, amount) ->
                total.merge(id, BigInteger.valueOf(amount), BigInteger::add)));
        LinkedHashMap<String, Long> refund = new LinkedHashMap<>();
        total.forEach((id, amount) -> refund.put(
                id, amount.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(100L)).longValueExact()));
        return refund;
    }

    public static CallOfCarmenPlayerData reset(CallOfCarmenPlayerData data, int percent) {
        // Tree, branches and purchases are cleared, while currencies and progress flags carry over
        // before the refund is added.
        CallOfCarmenPlayerData result = new CallOfCarmenPlayerData(1, data.currencies(), "", Map.of(), Map.of(),
                data.enteredNether(), data.defeatedWither(), data.completedBosses(), data.xiaoAwakened());
        for (var entry : refund(data, percent).entrySet()) {
            result = CurrencyManager.add(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static CallOfCarmenPlayerData migrateRedMistRequirement(CallOfCarmenPlayerData data) {
        return migrateBossRequirement(data, "carmen:red_mist", "carmen:resolve_to_protect");
    }

    public static CallOfCarmenPlayerData migratePianistRequirement(CallOfCarmenPlayerData data) {
        return migrateBossRequirement(data, "carmen:pianist",
                "carmen:black_silence", "carmen:furioso");
    }

    public static CallOfCarmenPlayerData migrateXiaoAwakeningRequirement(CallOfCarmenPlayerData data) {
        return data.xiaoAwakened() ? data : refundSkills(data, "carmen:standing_alone");
    }

    private static CallOfCarmenPlayerData migrateBossRequirement(
            CallOfCarmenPlayerData data, String boss, String... skills) {
        // A player who has beaten the boss keeps the skills, and the same data object is returned.
        if (data.hasDefeatedBoss(boss)) return data;
        return refundSkills(data, skills);
    }

    // Removes the given skills and gives back exactly what was paid for them
    private static CallOfCarmenPlayerData refundSkills(CallOfCarmenPlayerData data, String... skills) {
        CallOfCarmenPlayerData refunded = data;
        LinkedHashMap<String, Map<String, Long>> purchases = new LinkedHashMap<>(data.purchases());
        for (String skill : skills) {
            Map<String, Long> receipt = purchases.remove(skill);
            // A skill that is not owned is skipped, and owned ones return exactly their stored
            // receipt amounts.
            if (receipt == null) continue;
            for (var entry : receipt.entrySet()) {
                refunded = CurrencyManager.add(refunded, entry.getKey(), entry.getValue());
            }
        }
        // The original object comes back when nothing was removed. Otherwise the version, tree and
        // branch choices are kept as they were.
        if (purchases.size() == data.purchases().size()) return data;
        return new CallOfCarmenPlayerData(
                data.version(), refunded.currencies(), data.selectedTree(), data.branches(),
                purchases, data.enteredNether(), data.defeatedWither(), data.completedBosses(),
                data.xiaoAwakened());
    }
}
