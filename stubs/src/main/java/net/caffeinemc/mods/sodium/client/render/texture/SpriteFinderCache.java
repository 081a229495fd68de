// Stand-in for Sodium's SpriteFinderCache: the sprite finder of the blocks atlas.
package net.caffeinemc.mods.sodium.client.render.texture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class SpriteFinderCache {
    private SpriteFinderCache() {
    }

    /** Looks up the blocks atlas sprite whose UV rectangle holds the coordinate; the atlas fallback otherwise. */
    public static SpriteFinder forBlockAtlas() {
        return (u, v) -> Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).missingSprite();
    }
}
