// Stand-in for Minecraft's ChunkTrackingView: which chunks a player sees.
package net.minecraft.server.level;

public interface ChunkTrackingView {
    /** Whether chunk (x, z) lies within a circle of the view distance (in chunks) around the centre chunk. */
    static boolean isInViewDistance(int centerX, int centerZ, int viewDistance, int x, int z) {
        long dx = x - centerX;
        long dz = z - centerZ;
        return dx * dx + dz * dz <= (long) viewDistance * viewDistance;
    }
}
