// Stand-in for Sodium's BlockRenderer: buffers a block's quads; nothing is drawn here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;

public class BlockRenderer extends AbstractBlockRenderContext {
    /** Writes the quad with its per-vertex brightness; nothing is drawn here. */
    public void bufferQuad(MutableQuadViewImpl quad, float[] brightness, Material material) {
    }
}
