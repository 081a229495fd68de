// Stand-in for Minecraft's BlockAndTintGetter: what a block renderer reads from the world, here the per-face shading.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.CardinalLighting;

public interface BlockAndTintGetter {
    CardinalLighting cardinalLighting();
}
