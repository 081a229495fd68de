// Stand-in for Sodium's SpriteFinderCache: the sprite finder of the blocks atlas.
package net.caffeinemc.mods.sodium.client.render.texture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class SpriteFinderCache {
    private SpriteFinderCache() {
    }

    /** The blocks atlas holds only its missing sprite here, so every coordinate finds that one. */
    public static SpriteFinder forBlockAtlas() {
        return (u, v) -> Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).missingSprite();
    }
}
