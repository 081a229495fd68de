// Stand-in for Minecraft's VoxelShape: a block-local union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The nearest hit of the segment on this shape placed at pos, or null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            // Minecraft returns null for a near-zero segment and tests a point nudged 0.001 along
            // it, reporting the face opposite the ray's main axis; this stub tests from itself and
            // names the nearest box side.
            if (box.contains(from)) {
                return new BlockHitResult(from, face(box, from), pos, true);
            }
            var hit = box.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), face(box, hit.get()), pos, false);
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double[] d = {p.y - box.minY, box.maxY - p.y, p.z - box.minZ, box.maxZ - p.z, p.x - box.minX, box.maxX - p.x};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < d.length; i++) if (Math.abs(d[i]) < Math.abs(d[best])) best = i;
        return faces[best];
    }
}
