// Stand-in for Sodium's BlockRenderer: buffers a block's quads; here each buffered quad is kept.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;

public class BlockRenderer extends AbstractBlockRenderContext {
    private final List<MutableQuadViewImpl> buffered = new ArrayList<>();

    /** Writes the quad with its per-vertex brightness; held here instead of drawn. */
    public void bufferQuad(MutableQuadViewImpl quad, float[] brightness, Material material) {
        buffered.add(quad);
    }

    public List<MutableQuadViewImpl> buffered() {
        return buffered;
    }
}
