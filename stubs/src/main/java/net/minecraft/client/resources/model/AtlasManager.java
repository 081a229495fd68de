// Stand-in for Minecraft's AtlasManager: the texture atlases by id.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /**
     * Atlases get in only through this method in this stub; Minecraft's AtlasManager has no such
     * method, and its atlases are fixed when it is made.
     */
    public void register(Identifier id, TextureAtlas atlas) {
        atlases.put(id, atlas);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }
}
