package dev.carmen.client.screen;

import com.google.gson.JsonObject;

import dev.carmen.core.data.Definitions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout for one skill tree, drawn as three stage bands: stage 3 is the top
 * band, stage 1 the bottom one. Within a stage each skill's depth is the
 * longest chain of its same-stage {@code carmen:skill} prerequisites; deeper
 * skills sit higher. Each row's skills are grouped into lanes by branch.
 */
public final class SkillTreeLayout {
	public static final int NODE_SIZE = 24;
	public static final int GAP = 18;
	public static final int PADDING = 10;

	// A skill's lane: the trunk ("") when its branch has child branches in
	// this tree, otherwise the skill's own branch.
	private static String laneBranch(Definitions.Catalog catalog, String treeId, String skillId) {
		// Called once per skill in several passes, and each call scans every branch of the tree.
		var branch = catalog.skills().get(skillId).branch();
		var hasChildren = catalog.trees().get(treeId).branches().values().stream()
			.anyMatch(other -> other.parent().equals(branch));
		return hasChildren ? "" : branch;
	}

	private SkillTreeLayout() {
	}

	public record Position(String id, int x, int y) {
	}

	/**
	 * One stage's vertical band. Bands are listed top to bottom, from stage 3
	 * down to stage 1.
	 */
	public record Band(int stage, int y, int height) {
	}

	public record Canvas(int width, int height, List<Position> nodes, List<Band> bands) {
	}

	public static Canvas canvas(Definitions.Catalog catalog, String treeId, int viewportWidth, int viewportHeight) {
		var stages = stages(catalog, treeId);
		int stride = NODE_SIZE + GAP;

		// The canvas is at least as wide as its widest row.
		int widest = stages.stream().flatMap(Collection::stream).mapToInt(List::size).max().orElse(0);
		// Per lane: the most skills it holds in any single row.
		var laneWidth = new LinkedHashMap<String, Integer>();
		// Per lane: the lowest order among its skills, used to sort lanes left to right.
		var laneOrder = new HashMap<String, Integer>();
		// The trunk only gets a lane of its own when some row mixes trunk
		// skills with branch skills.
		boolean mixedTrunk = stages.stream().flatMap(Collection::stream)
			.anyMatch(row -> row.stream().anyMatch(id -> laneBranch(catalog, treeId, id).isEmpty())
				&& row.stream().anyMatch(id -> !laneBranch(catalog, treeId, id).isEmpty()));
		for (var stage : stages) {
			for (var row : stage) {
				var inLanes = new LinkedHashMap<String, Integer>();
				for (var id : row) {
					var lane = laneBranch(catalog, treeId, id);
					// Without a trunk lane, trunk skills are centered on the canvas instead.
					if (lane.isEmpty() && !mixedTrunk) {
						continue;
					}
					inLanes.merge(lane, 1, Integer::sum);
					laneOrder.merge(lane, catalog.skills().get(id).order(), Math::min);
				}
				// A lane is as wide as its busiest row, not the sum over rows. Rows of 2 and 3
				// skills in one lane give it width 3.
				inLanes.forEach((branch, count) -> laneWidth.merge(branch, count, Math::max));
			}
		}
		int heaviest = 0;
		for (int w : laneWidth.values()) {
			heaviest += w;
		}
		// Lanes sit side by side, so their widths add up and can exceed the widest single row. The
		// canvas takes the larger of the two.
		widest = Math.max(widest, heaviest);
		// Lanes of width 2 and 1 give 3 * 42 - 18 = 108 pixels, with no gap after the last node.
		int lanesWidth = heaviest * stride - GAP;
		// Never narrower than the viewport. An empty tree still reserves one node: 42 - 18 + 20 =
		// 44 pixels.
		int contentWidth = Math.max(viewportWidth, Math.max(1, widest) * stride - GAP + PADDING * 2);

		// Lanes sit side by side, centered as one block on the canvas.
		var laneLeft = new HashMap<String, Integer>();
		int nextLaneLeft = (contentWidth - lanesWidth) / 2;
		// Branch lanes are ordered by their lowest skill order, then by branch name.
		var orderedLanes = new ArrayList<>(laneWidth.entrySet().stream()
			.filter(entry -> !entry.getKey().isEmpty())
			.sorted(Comparator.comparingInt((java.util.Map.Entry<String, Integer> entry) -> laneOrder.get(entry.getKey()))
				.thenComparing(java.util.Map.Entry::getKey))
			.toList());
		if (mixedTrunk) {
			// The trunk lane goes in the middle of the branch lanes.
			orderedLanes.add(orderedLanes.size() / 2, Map.entry("", laneWidth.get("")));
		}
		for (var lane : orderedLanes) {
			laneLeft.put(lane.getKey(), nextLaneLeft);
			nextLaneLeft += lane.getValue() * stride;
		}

		// Band heights fill a short viewport (uneven splits distribute the
		// remainder) but never shrink below their content on a tall one.
		int[] contentHeight = new int[3];
		int contentTotal = 0;
		for (int stage = 0; stage < 3; stage++) {
			// An empty stage still gets one row's height, so every band keeps a visible size.
			contentHeight[stage] = Math.max(1, stages.get(stage).size()) * stride - GAP + PADDING * 2;
			contentTotal += contentHeight[stage];
		}
		int slack = Math.max(0, viewportHeight - contentTotal);
		var nodes = new ArrayList<Position>();
		var bands = new ArrayList<Band>();
		int top = 0;
		for (int stage = 2; stage >= 0; stage--) {
			// With a slack of 5, each band gets 5 / 3 = 1 extra pixel, and the remainder of 2 goes
			// to stages 1 and 2. From the top, the bands grow by 1, 2 and 2.
			int height = contentHeight[stage] + slack / 3 + (stage < slack % 3 ? 1 : 0);
			bands.add(new Band(stage + 1, top, height));
			var rows = stages.get(stage);
			for (int row = 0; row < rows.size(); row++) {
				var ids = rows.get(row);
				// A row's skills group by lane; a group without a lane is
				// centered on the canvas.
				var inGroups = new LinkedHashMap<String, List<String>>();
				for (var id : ids) {
					inGroups.computeIfAbsent(laneBranch(catalog, treeId, id), unused -> new ArrayList<>()).add(id);
				}
				for (var group : inGroups.entrySet()) {
					var groupIds = group.getValue();
					int centered = laneLeft.containsKey(group.getKey())
						? laneLeft.get(group.getKey())
						// A group narrower than its lane is centered within it.
						+ (laneWidth.get(group.getKey()) - groupIds.size()) * stride / 2
						: (contentWidth - (groupIds.size() * stride - GAP)) / 2;
					for (int i = 0; i < groupIds.size(); i++) {
						// Row 0 sits at the band's bottom edge inside the padding. Each deeper row
						// is one stride higher.
						nodes.add(new Position(groupIds.get(i),
							centered + i * stride,
							top + height - PADDING - NODE_SIZE - row * stride));
					}
				}
			}
			top += height;
		}
		// The canvas height is the sum of the band heights, so it is never less than the viewport
		// height.
		return new Canvas(contentWidth, top, List.copyOf(nodes), List.copyOf(bands));
	}

	public static int clampScroll(int scroll, int contentHeight, int viewportHeight) {
		// Content shorter than the viewport allows no scrolling. The result always lies within 0
		// to maxScroll.
		int maxScroll = Math.max(0, contentHeight - viewportHeight);
		return Math.max(0, Math.min(scroll, maxScroll));
	}

	/** The tree's skills in three stages (index 0 = stage 1), each a list of rows indexed by depth. */
	public static List<List<List<String>>> stages(Definitions.Catalog catalog, String treeId) {
		var result = new ArrayList<List<List<String>>>();
		for (int stage = 0; stage < 3; stage++) {
			result.add(new ArrayList<>());
		}
		var depths = new HashMap<String, Integer>();
		// Sorting by order, then id, fixes the left-to-right order within each row, whatever order
		// the catalog iterates in.
		catalog.skills().keySet().stream()
			.filter(id -> catalog.skills().get(id).tree().equals(treeId))
			.sorted(Comparator.comparingInt((String id) -> catalog.skills().get(id).order()).thenComparing(id -> id))
			.forEach(id -> {
				var rows = result.get(stage(catalog, id) - 1);
				int depth = depth(catalog, id, depths);
				// Rows are added on demand so a row's index equals its depth. A row can stay empty
				// when a chain passes through a skill of another tree.
				while (rows.size() <= depth) {
					rows.add(new ArrayList<>());
				}
				rows.get(depth).add(id);
			});
		// The outer list, each stage and every row are unmodifiable.
		return result.stream().map(stage -> stage.stream().map(List::copyOf).toList()).toList();
	}

	public static List<List<String>> layers(Definitions.Catalog catalog, String treeId) {
		// Flattens each stage's rows, shallowest first, into one list per stage.
		return stages(catalog, treeId).stream()
			.map(rows -> rows.stream().flatMap(List::stream).toList())
			.toList();
	}

	private static int stage(Definitions.Catalog catalog, String id) {
		// A stage below 1 counts as stage 1.
		return Math.max(1, catalog.skills().get(id).stage());
	}

	private static int depth(Definitions.Catalog catalog, String id, Map<String, Integer> memo) {
		// Memoized, so a shared prerequisite is resolved once per stages() call.
		if (memo.containsKey(id)) {
			return memo.get(id);
		}
		int result = 0;
		for (JsonObject requirement : catalog.skills().get(id).requirements()) {
			// Only prerequisites in the same stage add depth.
			if (requirement.get("type").getAsString().equals("carmen:skill")) {
				String required = requirement.get("skill").getAsString();
				if (stage(catalog, required) == stage(catalog, id)) {
					result = Math.max(result, depth(catalog, required, memo) + 1);
				}
			}
		}
		memo.put(id, result);
		return result;
	}
}
