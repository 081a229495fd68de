// Stand-in for Minecraft's ChunkSectionLayer: the terrain layers a block quad can be drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT, TRIPWIRE
}
