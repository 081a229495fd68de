/*
 * Advances a player's bounding box toward a destination in steps of at most one block and returns
 * the furthest position it reached, without moving the player. In each step it sweeps the slightly
 * shrunken box and stops at unloaded chunks, the world border or the vertical limits. It collects
 * solid blocks the box would meet within that step and tries to break them nearest first. Travel
 * ends just short of the first block that cannot be broken.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossArenaProtection;
import dev.carmen.core.ability.XiaoEgoEruption;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

/** Allows 幸 to traverse intact space but breaks terrain it would enter. */
public final class HappinessPathTravel {
	public static Vec3 reach(ServerPlayer player, Vec3 destination) {
		var start = player.position();
		var travel = destination.subtract(start);
		double distance = travel.length();
		// A near-zero move returns at once, which also avoids dividing by zero below.
		if (distance < 1.0E-9d) return start;
		var direction = travel.scale(1d / distance);
		var level = player.level();
		// Shrinking the box keeps blocks that merely touch the player's faces out of the sweep.
		var initial = player.getBoundingBox().deflate(1.0E-5d);
		var reached = start;
		// For example, a distance of 2.5 runs steps from 0, 1 and 2 with chunk sizes 1, 1 and 0.5.
		for (double traveled = 0d; traveled < distance; traveled += 1d) {
			double chunk = Math.min(1d, distance - traveled);
			var box = initial.move(direction.scale(traveled));
			var sweep = box.expandTowards(direction.scale(chunk));
			var minimum = BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ);
			var maximum = BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ);
			// An out-of-bounds step returns the end of the last completed step, not a partial one.
			if (!level.hasChunksAt(minimum, maximum)
					|| !level.getWorldBorder().isWithinBounds(sweep)
					|| sweep.minY < level.getMinY()
					|| sweep.maxY > level.getMaxY() + 1)
				return reached;
			var contacts = new ArrayList<Contact>();
			for (BlockPos position : BlockPos.betweenClosed(minimum, maximum)) {
				var state = level.getBlockState(position);
				// Air is skipped, as are fluid blocks with no collision shape such as plain water,
				// so liquids are passed through instead of broken.
				if (state.isAir() || (!state.getFluidState().isEmpty()
						&& state.getCollisionShape(level, position).isEmpty()))
					continue;
				var shape = state.getCollisionShape(level, position);
				// Non-fluid blocks without collision fall back to their outline shape, so they are
				// still met and broken.
				if (shape.isEmpty()) shape = state.getShape(level, position);
				double near = Double.POSITIVE_INFINITY;
				for (var local : shape.toAabbs()) {
					// Growing each block box by half the player box lets a single ray from the box
					// centre stand for the whole box's contact.
					var world = local.move(position).inflate(
							box.getXsize() / 2d, box.getYsize() / 2d, box.getZsize() / 2d);
					near = Math.min(near, ShotGeometry.rayDistance(world, box.getCenter(), direction));
				}
				// near is measured from this step's start, so a block counts only if it is met
				// within the chunk, with a tiny tolerance.
				if (near <= chunk + 1.0E-8d)
					contacts.add(new Contact(position.immutable(), near));
			}
			contacts.sort(Comparator.comparingDouble(Contact::distance));
			for (var contact : contacts) {
				var position = contact.position();
				// The state is read again because breaking an earlier contact may already have
				// changed or removed this block; any block now air is skipped.
				var state = level.getBlockState(position);
				if (!state.isAir()
						&& (BossArenaProtection.protectedLevel(level)
						|| !XiaoEgoEruption.editable(player, position)
						|| state.getDestroySpeed(level, position) < 0f
						|| state.getBlock() instanceof GameMasterBlock
						|| !state.canEntityDestroy(level, position, player)
						|| CommonHooks.fireBlockBreak(level, player.gameMode.getGameModeForPlayer(),
								player, position, state).isCanceled()
						|| !level.getBlockState(position).equals(state)
						|| !level.destroyBlock(position, true, player))) {
					// Stops 0.001 short of the contact, but never before the start of the current
					// step.
					return start.add(direction.scale(traveled + Math.max(0d, contact.distance() - 0.001d)));
				}
			}
			reached = start.add(direction.scale(traveled + chunk));
		}
		return reached;
	}

	private HappinessPathTravel() {
	}

	private record Contact(BlockPos position, double distance) {
	}
}
