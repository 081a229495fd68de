/*
 * Moves a server player in a straight line toward a destination, sweeping the bounding box forward
 * in steps of at most one block and breaking any blocks that collide. Movement stops just before
 * the first block that cannot be broken, or at the last full step before unloaded chunks, the
 * world border or the height limits. The player is then teleported to the reached point, turned
 * toward the facing point, and the result reports whether the full distance was covered.
 */
package dev.carmen.combat;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FrayTravel {
	private record Contact(BlockPos pos, double distance) {
	}

	public static boolean move(ServerPlayer player, net.minecraft.world.phys.Vec3 destination,
			net.minecraft.world.phys.Vec3 facing) {
		net.minecraft.world.phys.Vec3 from = player.position();
		net.minecraft.world.phys.Vec3 delta = destination.subtract(from);
		double length = delta.length();
		// A zero-length move has no direction; the offset == 0.0 clause still runs one pass so the
		// position is validated and the player re-faced.
		net.minecraft.world.phys.Vec3 direction = length < 1.0e-8 ? net.minecraft.world.phys.Vec3.ZERO
				: delta.scale(1.0 / length);
		net.minecraft.server.level.ServerLevel level = player.level();
		// Shrinking the box slightly keeps blocks touching it flush from counting as collisions.
		AABB original = player.getBoundingBox().deflate(1.0e-5);
		net.minecraft.world.phys.Vec3 reached = from;
		boolean clear = true;
		// For a length of 2.5 the passes use offsets 0, 1 and 2 with steps 1, 1 and 0.5.
		for (double offset = 0.0; offset < length || offset == 0.0; offset += 1.0) {
			double step = Math.min(1.0, length - offset);
			AABB body = original.move(direction.scale(offset));
			AABB sweep = body.expandTowards(direction.scale(step));
			BlockPos low = BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ);
			BlockPos high = BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ);
			if (!level.hasChunksAt(low, high) || !level.getWorldBorder().isWithinBounds(sweep)
					|| sweep.minY < level.getMinY() || sweep.maxY > level.getMaxY() + 1) {
				clear = false;
				break;
			}
			ArrayList<Contact> contacts = new ArrayList<>();
			for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
				BlockState state = level.getBlockState(pos);
				for (AABB shape : state.getCollisionShape(level, pos).toAabbs()) {
					// Growing each block shape by half the body's size lets one ray from the
					// body's center stand in for sweeping the whole box.
					AABB expanded = shape.move(pos).inflate(body.getXsize() / 2.0, body.getYsize() / 2.0,
							body.getZsize() / 2.0);
					double hit = ShotGeometry.rayDistance(expanded, body.getCenter(), direction);
					if (hit <= step + 1.0e-8) {
						contacts.add(new Contact(pos.immutable(), hit));
						// One contact per block position is enough, because the whole block is
						// destroyed or refused as a unit.
						break;
					}
				}
			}
			// Nearest contacts are broken first; at the first unbreakable block (negative destroy
			// speed) or failed destroy, the player stops 0.001 short of that contact.
			contacts.sort(java.util.Comparator.comparingDouble(Contact::distance));
			for (Contact contact : contacts) {
				BlockState state = level.getBlockState(contact.pos());
				if (state.getDestroySpeed(level, contact.pos()) < 0.0
						|| !level.destroyBlock(contact.pos(), true, player)) {
					reached = from.add(direction.scale(offset + Math.max(0.0, contact.distance() - 1.0e-3)));
					clear = false;
					break;
				}
			}
			if (!clear) break;
			reached = from.add(direction.scale(offset + step));
			if (length < 1.0e-8) break;
		}
		net.minecraft.world.phys.Vec3 aim = facing.subtract(reached.add(0.0, player.getEyeHeight(), 0.0));
		float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance()));
		// Any descent during the move is added to the existing fall distance, so falling damage is
		// not lost by teleporting down.
		double fall = player.fallDistance + Math.max(0.0, from.y - reached.y);
		player.connection.teleport(new PositionMoveRotation(reached, net.minecraft.world.phys.Vec3.ZERO, yaw, pitch),
				Set.of());
		player.connection.resetPosition();
		player.setYHeadRot(yaw);
		player.setYBodyRot(yaw);
		player.fallDistance = fall;
		// The player counts as on ground if anything collides 0.02 below the final box.
		player.setOnGround(level.getBlockCollisions(player, player.getBoundingBox().move(0.0, -0.02, 0.0)).iterator()
				.hasNext());
		return clear;
	}

	private FrayTravel() {
	}
}
