/*
 * Walks the blocks at one x and z downward through a short window around a reference Y, casting a
 * vertical ray through each block's collision shape. The first shape the ray meets decides: an
 * upward face in range gives a Surface, anything else gives null. find also requires a block that
 * spawns terrain particles, while findCollision does not.
 */
package dev.carmen.vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Finds the surface under a point near a nominal Y without using the full-height column heightmap. */
public final class GroundSurface {
    public record Surface(Vec3 position, BlockPos block, BlockState state) {
    }

    public static Surface find(BlockGetter level, double x, double z, double referenceY,
                               double upward, double downward) {
        return find(level, x, z, referenceY, upward, downward, true);
    }

    /**
     * Collision-only search that also accepts surfaces which do not produce
     * terrain particles.
     */
    public static Surface findCollision(BlockGetter level, double x, double z, double referenceY,
                                        double upward, double downward) {
        return find(level, x, z, referenceY, upward, downward, false);
    }

    private static Surface find(BlockGetter level, double x, double z, double referenceY,
                                double upward, double downward, boolean requireTerrain) {
        // An unloaded chunk under a real Level gives null.
        if (level instanceof Level real && !real.hasChunkAt(BlockPos.containing(x, referenceY, z))) {
            return null;
        }
        // Padding of 1e-3 lets the ray cross a face lying exactly on a window bound; the 1e-6
        // check below rejects hits beyond it.
        Vec3 start = new Vec3(x, referenceY + upward + 1.0e-3, z);
        Vec3 end = new Vec3(x, referenceY - downward - 1.0e-3, z);
        int maxY = (int) Math.floor(start.y);
        // One extra block below lets a shape taller than its cell, such as a fence, be hit:
        // reference 64.2 with upward 0.55 and downward 0.75 spans 64.751 to 63.449 and scans y 64
        // down to 62.
        int minY = (int) Math.floor(end.y) - 1;
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = level.getBlockState(pos);
            // A fluid within the searched range means there is no usable surface.
            if (!state.getFluidState().isEmpty() && y + 1 > end.y) return null;
            BlockHitResult hit = state.getCollisionShape(level, pos).clip(start, end, pos);
            if (hit == null) continue;
            if (!hit.isInside() && hit.getDirection() == Direction.UP
                    && (!requireTerrain || state.shouldSpawnTerrainParticles())) {
                double surfaceY = hit.getLocation().y;
                if (surfaceY < referenceY - downward - 1.0e-6
                        || surfaceY > referenceY + upward + 1.0e-6) {
                    return null;
                }
                return new Surface(new Vec3(x, surfaceY, z), pos, state);
            }
            // A side hit, a ray starting inside the shape, or a top without terrain particles ends
            // the search instead of looking lower.
            return null;
        }
        return null;
    }

    private GroundSurface() {
    }
}
