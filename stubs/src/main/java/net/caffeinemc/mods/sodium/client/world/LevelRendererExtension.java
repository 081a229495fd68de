// Stand-in for Sodium's LevelRendererExtension: a level renderer that hands out Sodium's world renderer.
package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

public interface LevelRendererExtension {
    SodiumWorldRenderer sodium$getWorldRenderer();
}
