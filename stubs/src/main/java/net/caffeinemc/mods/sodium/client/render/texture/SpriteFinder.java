// Stand-in for the sprite finder Sodium uses: finds the atlas sprite under a texture coordinate.
package net.caffeinemc.mods.sodium.client.render.texture;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

@FunctionalInterface
public interface SpriteFinder {
    TextureAtlasSprite find(float u, float v);
}
