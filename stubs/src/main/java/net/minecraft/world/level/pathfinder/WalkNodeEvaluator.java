// Stand-in for Minecraft's WalkNodeEvaluator: classifies a cell for walking mobs.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WalkNodeEvaluator {
    /** Blocked where the cell collides, walkable where it is free above ground that collides, else open. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        Level level = mob.level();
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return PathType.BLOCKED;
        BlockPos below = pos.below();
        return level.getBlockState(below).getCollisionShape(level, below).isEmpty() ? PathType.OPEN : PathType.WALKABLE;
    }
}
