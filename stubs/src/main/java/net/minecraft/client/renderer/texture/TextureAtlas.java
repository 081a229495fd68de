// Stand-in for Minecraft's TextureAtlas: an atlas by location; nothing is stitched into it here, so every name gives its 16x16 missing sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private final Identifier location;
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        NativeImage image = new NativeImage(16, 16);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        this.missing = new TextureAtlasSprite(new SpriteContents(image), 16, 16, 0, 0);
    }

    public Identifier location() {
        return location;
    }

    /**
     * Ignores the name; Minecraft returns the stitched sprite for a known name, and the missing
     * sprite only otherwise.
     */
    public TextureAtlasSprite getSprite(Identifier name) {
        return missing;
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
