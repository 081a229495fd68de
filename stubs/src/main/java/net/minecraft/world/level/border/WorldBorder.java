// Stand-in for Minecraft's WorldBorder: the square limit of a level around its centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private final double centerX = 0.0D;
    private final double centerZ = 0.0D;
    private final double size = 5.9999968E7D;

    private double minX() { return centerX - size / 2.0D; }
    private double maxX() { return centerX + size / 2.0D; }
    private double minZ() { return centerZ - size / 2.0D; }
    private double maxZ() { return centerZ + size / 2.0D; }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= minX() && pos.getX() + 1 <= maxX() && pos.getZ() >= minZ() && pos.getZ() + 1 <= maxZ();
    }

    /** Whether the box lies wholly inside the border. */
    public boolean isWithinBounds(AABB box) {
        return box.minX >= minX() && box.maxX <= maxX() && box.minZ >= minZ() && box.maxZ <= maxZ();
    }
}
