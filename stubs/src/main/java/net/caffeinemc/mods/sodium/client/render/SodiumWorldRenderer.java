// Stand-in for Sodium's SodiumWorldRenderer: owns the section manager, which stays absent here: no level is loaded into it.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

public class SodiumWorldRenderer {
    private RenderSectionManager renderSectionManager;
}
