// Stand-in for Minecraft's TextureManager: textures by id, each made on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture(key.toString()));
    }
}
