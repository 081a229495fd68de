// Stand-in for Minecraft's TextureAtlas: sprites laid out side by side in one row, looked up by name.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
    private final Identifier location;
    private Map<Identifier, TextureAtlasSprite> sprites = Map.of();
    private TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        upload(Map.of());
    }

    public Identifier location() {
        return location;
    }

    /** Lays the images out left to right after a 16x16 missing sprite and replaces the atlas's sprites. */
    public void upload(Map<Identifier, NativeImage> images) {
        Map<Identifier, NativeImage> all = new LinkedHashMap<>();
        NativeImage missingImage = new NativeImage(16, 16);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) missingImage.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        all.put(MISSING, missingImage);
        all.putAll(images);
        int width = all.values().stream().mapToInt(NativeImage::getWidth).sum();
        int height = all.values().stream().mapToInt(NativeImage::getHeight).max().orElse(1);
        Map<Identifier, TextureAtlasSprite> laid = new HashMap<>();
        int x = 0;
        for (var entry : all.entrySet()) {
            laid.put(entry.getKey(), new TextureAtlasSprite(location, new SpriteContents(entry.getKey(), entry.getValue()),
                    width, height, x, 0));
            x += entry.getValue().getWidth();
        }
        missing = laid.get(MISSING);
        sprites = Map.copyOf(laid);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
