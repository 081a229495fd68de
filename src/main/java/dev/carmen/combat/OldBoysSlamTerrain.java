/*
 * Breaks a disc of ground around a slam point on the server in two passes. The first pass visits
 * each column in the radius's bounding square whose centre lies inside the circle. It finds the
 * column's surface with GroundSurface, asks OldBoysSlamPattern for a depth, and records the solid,
 * dry blocks down to that depth. The second pass breaks each recorded column from the top and
 * stops that column at the first block that has changed, is protected or unbreakable, or cannot
 * drop with a stone tool. Each block that breaks rolls for drops, and a Result reports counts for
 * each stage.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.OldBoysSlamPattern;
import dev.carmen.vfx.GroundSurface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

public final class OldBoysSlamTerrain {
	/**
	 * surfaceColumns are in-circle columns with a surface, selectedColumns had at least one
	 * collectable block, brokenColumns lost at least one block, and lootBlocks broke with drops.
	 */
	public record Result(int surfaceColumns, int selectedColumns, int brokenColumns, int brokenBlocks, int lootBlocks) {
	}

	/**
	 * Shared all-zero result for input rejected before any scan.
	 */
	private static final Result EMPTY = new Result(0, 0, 0, 0, 0);

	public static Result breakGround(
		final ServerPlayer player,
		final Vec3 center,
		final double radius,
		final boolean aerial,
		final double chargeSeconds
	) {
		final OldBoysSlamDefinition definition = OldBoysSlamDefinition.INSTANCE;
		// The radius cap, maximumRadius times aerialMultiplier, bounds the column loop below, and
		// the finiteness checks keep floor() and the pattern maths meaningful.
		if (
			!player.isAlive()
				|| player.isSpectator()
				|| !Double.isFinite(radius)
				|| radius <= 0.0
				|| !Double.isFinite(chargeSeconds)
				|| !Float.isFinite(player.getYRot())
				|| radius > definition.maximumRadius() * definition.aerialMultiplier()
				|| !Double.isFinite(center.x)
				|| !Double.isFinite(center.y)
				|| !Double.isFinite(center.z)
		) {
			return EMPTY;
		}

		final ServerLevel level = player.level();
		// Allows the centre up to one block above max height and keeps x and z within 3.0E7, so
		// the floored loop bounds stay inside int range.
		if (center.y < level.getMinY() || center.y > level.getMaxY() + 1 || Math.abs(center.x) > 3.0E7
			|| Math.abs(center.z) > 3.0E7) {
			return EMPTY;
		}

		final int centerDepth = definition.centerDepth(chargeSeconds, aerial);
		int surfaceColumns = 0;
		final List<List<Layer>> columns = new ArrayList<>();
		// Example: center.x 10.2 with radius 2 scans x 8 to 12, and column 12 gets dx = 12.5 -
		// 10.2 = 2.3, whose square 5.29 exceeds 4, so it is skipped.
		for (int x = Mth.floor(center.x - radius); x <= Mth.floor(center.x + radius); x++) {
			for (int z = Mth.floor(center.z - radius); z <= Mth.floor(center.z + radius); z++) {
				final double dx = x + 0.5 - center.x;
				final double dz = z + 0.5 - center.z;
				if (dx * dx + dz * dz > radius * radius) {
					continue;
				}

				final BlockPos columnPos = BlockPos.containing(x, center.y, z);
				if (!level.hasChunkAt(columnPos) || !level.getWorldBorder().isWithinBounds(columnPos)) {
					continue;
				}

				final GroundSurface.Surface surface = GroundSurface.find(level, x + 0.5, z + 0.5, center.y, 0.55, 0.75);
				if (surface == null) {
					continue;
				}
				// Counted before the depth test, so columns the pattern leaves at depth 0 still
				// count as surface.
				surfaceColumns++;

				final int depth = OldBoysSlamPattern.depthAt(dx, dz, radius, centerDepth, player.getYRot());
				if (depth == 0) {
					continue;
				}

				// Collect solid, dry blocks downward from the surface until the pattern depth is reached.
				final List<Layer> layers = new ArrayList<>(depth);
				// Stopping at the first unavailable, air or fluid-holding block keeps each column
				// contiguous from the surface down.
				for (int offset = 0; offset < depth; offset++) {
					final BlockPos pos = surface.block().below(offset);
					if (!available(level, pos)) {
						break;
					}

					final BlockState state = level.getBlockState(pos);
					if (state.isAir() || !state.getFluidState().isEmpty()) {
						break;
					}
					layers.add(new Layer(pos, state));
				}
				if (!layers.isEmpty()) {
					// Stores the scanned states so the second pass can tell whether a block
					// changed before breaking it.
					columns.add(List.copyOf(layers));
				}
			}
		}

		final int selected = columns.size();
		final RandomSource random = player.getRandom();
		// Candidate tools for stoneTool, and the items handed to the destroy calls, which receive
		// copies.
		final List<ItemStack> tools = List.of(
			new ItemStack(Items.STONE_PICKAXE),
			new ItemStack(Items.STONE_AXE),
			new ItemStack(Items.STONE_SHOVEL),
			new ItemStack(Items.STONE_HOE)
		);
		int brokenColumns = 0;
		int brokenBlocks = 0;
		int lootBlocks = 0;
		// Any failed check ends the rest of that column, so a block that stays never leaves a hole
		// beneath it.
		for (int i = 0; i < selected; i++) {
			boolean broken = false;
			for (final Layer layer : columns.get(i)) {
				final BlockPos pos = layer.pos();
				final BlockState state = layer.state();
				// Reference comparison with the scanned state skips blocks that changed since the
				// scan, and a negative destroy speed marks an unbreakable block.
				if (
					!available(level, pos)
						|| level.getBlockState(pos) != state
						|| !level.mayInteract(player, pos)
						|| player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())
						|| state.getBlock() instanceof GameMasterBlock && !player.canUseGameMasterBlocks()
						|| state.getDestroySpeed(level, pos) < 0.0F
						|| state.is(ToolMaterial.STONE.incorrectBlocksForDrops())
						|| !state.canEntityDestroy(level, pos, player)
				) {
					break;
				}
				final ItemStack tool = stoneTool(state, tools);
				// A null tool means the block needs a correct tool that no stone tool provides,
				// and the state is read again after the break event because listeners run in
				// between.
				if (tool == null
					|| CommonHooks.fireBlockBreak(
						level,
						player.gameMode.getGameModeForPlayer(),
						player,
						pos,
						state
					).isCanceled()
					|| level.getBlockState(pos) != state) {
					break;
				}

				final BlockEntity blockEntity = level.getBlockEntity(pos);
				// playerWillDestroy may return a different state, and that adjusted state is the
				// one removed and used for drops.
				final BlockState adjusted = state.getBlock().playerWillDestroy(level, pos, state, player);
				// Drops are rolled per block against blockDropChance and skipped entirely for
				// players who prevent block drops.
				final boolean drops = random.nextFloat() < definition.blockDropChance() && !player.preventsBlockDrops();
				// A false return stops the column without counting the block.
				if (!adjusted.onDestroyedByPlayer(level, pos, player, tool.copy(), drops, level.getFluidState(pos))) {
					break;
				}
				adjusted.getBlock().destroy(level, pos, adjusted);
				if (drops) {
					adjusted.getBlock().playerDestroy(level, player, pos, adjusted, blockEntity, tool.copy());
					lootBlocks++;
				}
				broken = true;
				brokenBlocks++;
			}
			if (broken) {
				brokenColumns++;
			}
		}
		return new Result(surfaceColumns, selected, brokenColumns, brokenBlocks, lootBlocks);
	}

	/**
	 * Tries pickaxe, axe, shovel and hoe in that order and returns the first that is correct for
	 * drops, or null when the block requires a correct tool and none match.
	 */
	private static ItemStack stoneTool(final BlockState state, final List<ItemStack> tools) {
		for (final ItemStack tool : tools) {
			if (tool.isCorrectToolForDrops(state)) {
				return tool;
			}
		}
		// Blocks that need no specific tool are broken with the first stone tool.
		return state.requiresCorrectToolForDrops() ? null : tools.getFirst();
	}

	/**
	 * Shared by both passes: the position must be within build height, in a loaded chunk and
	 * inside the world border.
	 */
	private static boolean available(final ServerLevel level, final BlockPos pos) {
		return pos.getY() >= level.getMinY()
			&& pos.getY() <= level.getMaxY()
			&& level.hasChunkAt(pos)
			&& level.getWorldBorder().isWithinBounds(pos);
	}

	private OldBoysSlamTerrain() {
	}

	/**
	 * A position and the block state seen there during the scan.
	 */
	private record Layer(BlockPos pos, BlockState state) {
	}
}
