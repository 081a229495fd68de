// Stand-in for Sodium's SodiumWorldRenderer: owns the section manager, which is absent until a level is loaded.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

public class SodiumWorldRenderer {
    private RenderSectionManager renderSectionManager;

    public void setRenderSectionManager(RenderSectionManager renderSectionManager) {
        this.renderSectionManager = renderSectionManager;
    }
}
