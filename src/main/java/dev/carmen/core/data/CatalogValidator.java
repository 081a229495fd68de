/*
 * Checks a freshly built catalog and throws IllegalArgumentException at the first inconsistency.
 * It checks the balance settings first, then each tree's branch parent chains, then each skill,
 * then each shop entry. Skill prerequisites are walked twice. visit searches depth-first for
 * cycles and unknown ids. compatible then requires every reachable prerequisite to share the
 * root's tree and to agree on branch choices.
 */
package dev.carmen.core.data;

import dev.carmen.core.requirement.RequirementRegistry;
import dev.carmen.core.skill.SkillManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CatalogValidator {
    private CatalogValidator() {}

    public static void validate(Definitions.Catalog c) {
        if (c.balance().hostileKillReward() < 0 || c.balance().bossKillReward() < 0
                || c.balance().resetRefundPercent() < 0 || c.balance().resetRefundPercent() > 100
                || !c.currencies().containsKey(c.balance().killCurrency()))
            fail("Invalid balance configuration");
        c.trees().forEach((id, tree) -> {
            for (String branch : tree.branches().keySet()) {
                if (branch.isBlank()) fail("Empty branch in " + id);
                var seen = new HashSet<String>();
                // Follows parent links up from each branch until an empty parent ends the chain. A
                // repeated branch is a cycle, and a null or unknown parent fails. Example: a→b,
                // b→"" passes after two steps, while a→b, b→a fails on reaching a again.
                for (var cursor = branch; !cursor.isEmpty(); ) {
                    if (!seen.add(cursor)) fail("Branch cycle in " + id);
                    var parent = tree.branches().get(cursor);
                    if (parent == null || parent.parent() == null) fail("Missing branch parent in " + id);
                    cursor = parent.parent();
                }
            }
        });
        c.skills().forEach((id, skill) -> {
            if (skill.stage() < 0 || skill.stage() > 3) fail("Skill stage must be 0 (automatic) or 1..3: " + id);
            var tree = c.trees().get(skill.tree());
            // An empty branch is accepted without any lookup. A null branch or a non-empty branch
            // absent from the tree fails.
            if (tree == null || skill.branch() == null || (!skill.branch().isEmpty() && !tree.branches().containsKey(skill.branch())))
                fail("Unknown tree/branch in " + id);
            costs(c, skill.cost());
            skill.requirements().forEach(requirement -> RequirementRegistry.type(requirement).validate(requirement, c));
            // Fresh sets per skill rewalk the graph from every skill. visit rejects unknown
            // prerequisite ids and cycles before compatible looks ids up and recurses.
            visit(c, id, new HashSet<>(), new HashSet<>());
            // Seeds the map with the root skill's own tree-to-branch choices, so every
            // prerequisite must agree with them.
            var branches = new HashMap<String, String>(SkillManager.choices(c, skill));
            compatible(c, skill, id, branches, new HashSet<>());
        });
        c.shops().forEach((id, shop) -> {
            if (shop.count() < 1 || shop.count() > 64) fail("Invalid shop count " + id);
            costs(c, shop.cost());
            shop.requirements().forEach(requirement -> RequirementRegistry.type(requirement).validate(requirement, c));
        });
    }

    private static void compatible(Definitions.Catalog c, Definitions.Skill root, String id, Map<String, String> branches,
            Set<String> seen) {
        // seen stops repeat visits through shared prerequisites. The root is visited first and
        // meets its own seeded choices, which match.
        if (!seen.add(id)) return;
        var skill = c.skills().get(id);
        if (!root.tree().equals(skill.tree())) fail("Cross-tree prerequisite: " + id);
        SkillManager.choices(c, skill).forEach((tree, branch) -> {
            // The first branch recorded for a tree wins, and a later different one fails. Example:
            // if the root picks fire in tree T, a prerequisite picking ice in T fails.
            var old = branches.putIfAbsent(tree, branch);
            if (old != null && !old.equals(branch)) fail("Conflicting branch prerequisite: " + id);
        });
        for (var requirement : skill.requirements())
            if (requirement.get("type").getAsString().equals("carmen:skill"))
                compatible(c, root, requirement.get("skill").getAsString(), branches, seen);
    }

    private static void visit(Definitions.Catalog c, String id, Set<String> visiting, Set<String> done) {
        // Depth-first search with two sets. Finished skills are skipped, and meeting a skill still
        // in visiting means a back edge, that is, a cycle.
        if (done.contains(id)) return;
        if (!visiting.add(id)) fail("Skill prerequisite cycle: " + id);
        for (var requirement : c.skills().get(id).requirements())
            if (requirement.get("type").getAsString().equals("carmen:skill")) {
                var dependency = requirement.get("skill").getAsString();
                if (!c.skills().containsKey(dependency)) fail("Unknown prerequisite " + dependency);
                visit(c, dependency, visiting, done);
            }
        // Moving the id from visiting to done lets other paths reach it later without a false
        // cycle report.
        visiting.remove(id);
        done.add(id);
    }

    private static void costs(Definitions.Catalog c, Map<String, Long> cost) {
        cost.forEach((id, amount) -> {
            // A zero amount is accepted. Only negative amounts and unknown currency ids fail.
            if (!c.currencies().containsKey(id) || amount < 0) fail("Invalid cost " + id);
        });
    }

    private static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
