/*
 * Searches a swing's sector for a point on top of solid ground that the swing can reach and see.
 * Rays fan across the arc from the +right edge to the -right edge, each cast from the slab centre
 * and four offsets toward its faces. The first acceptable upward-facing hit in that order is
 * returned, or null if there is none.
 */
package dev.carmen.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SwingGroundContact {
    public static Vec3 find(LivingEntity actor, SweepVolume swing) {
        Level level = actor.level();
        // Because sample runs to samples inclusive, there is one ray per degree plus one: 120
        // degrees gives 121 rays at 60, 59 … -60.
        int samples = Math.max(1, (int) Math.ceil(swing.degrees()));
        for (int sample = 0; sample <= samples; sample++) {
            double angle = Math.toRadians(swing.degrees() * (0.5 - (double) sample / samples));
            Vec3 direction = swing.forward().scale(Math.cos(angle)).add(swing.right()
                    .scale(Math.sin(angle)));
            // Only downward rays can reach the ground.
            if (direction.y >= -1e-8)
                continue;
            // The offsets are fractions of halfThickness along the normal: the centre, halfway
            // out, and each face.
            for (double strip : new double[] { 0, -0.5, 0.5, -1, 1 }) {
                Vec3 start = swing.origin().add(swing.normal().scale(strip * swing.halfThickness()));
                Vec3 end = start.add(direction.scale(swing.radius()));
                // Rays whose span reaches into unloaded chunks are skipped before any clip is
                // made.
                if (!level.hasChunksAt(
                        BlockPos.containing(Math.min(start.x, end.x), Math.min(start.y, end.y),
                                Math.min(start.z, end.z)),
                        BlockPos.containing(Math.max(start.x, end.x), Math.max(start.y, end.y),
                                Math.max(start.z, end.z))))
                    continue;
                // Fluid.ANY lets liquid surfaces stop the ray, and such hits are refused below
                // because the block holds fluid.
                BlockHitResult hit = level.clip(new ClipContext(start, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, actor));
                if (hit.getType() != HitResult.Type.BLOCK || hit.isInside()) {
                    continue;
                } else if (hit.getDirection() != Direction.UP || !level.getWorldBorder()
                        .isWithinBounds(hit.getBlockPos())
                        || !level.getBlockState(hit.getBlockPos()).getFluidState().isEmpty()) {
                    continue;
                } else {
                    // Only a top face inside the world border on a block with no fluid gets here;
                    // the sight check ends 0.001 above the hit so the struck surface does not
                    // block it, and only a miss accepts the point.
                    BlockHitResult visible = level.clip(new ClipContext(swing.origin(),
                            hit.getLocation().add(0, .001, 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.ANY, actor));
                    if (visible.getType() == HitResult.Type.MISS)
                        return hit.getLocation();
                }
            }
        }
        return null;
    }

    private SwingGroundContact() {
    }
}
