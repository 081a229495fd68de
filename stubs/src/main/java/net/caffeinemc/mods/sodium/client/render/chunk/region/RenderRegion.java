// Stand-in for Sodium's RenderRegion: an 8x4x8 block of sections, placed by its first section.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegion {
    private final int x;
    private final int y;
    private final int z;

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getChunkX() {
        return x << 3;
    }

    public int getChunkY() {
        return y << 2;
    }

    public int getChunkZ() {
        return z << 3;
    }
}
