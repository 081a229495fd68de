// Stand-in for the game's sprite set of one particle type: the sprites named by its description file, particles/<id>.json.
package net.minecraft.client.particle;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Each sprite is its texture (textures/particle/<name>.png) alone, not stitched with others. */
public final class ParticleSpriteSet implements SpriteSet {
    private final List<TextureAtlasSprite> sprites = new ArrayList<>();

    /** Reads the particle's description ({"textures": [name, ...]}) and each texture it names. */
    public ParticleSpriteSet(ResourceManager resources, Identifier particle) {
        Identifier description = particle.withPrefix("particles/").withSuffix(".json");
        try (Reader reader = resources.openAsReader(description)) {
            for (var texture : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                Identifier name = Identifier.parse(texture.getAsString());
                try (InputStream stream = resources.open(name.withPrefix("textures/particle/").withSuffix(".png"))) {
                    NativeImage image = NativeImage.read(stream);
                    sprites.add(new TextureAtlasSprite(new SpriteContents(image), image.getWidth(), image.getHeight(), 0, 0));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the sprites of particle " + particle, e);
        }
        if (sprites.isEmpty()) throw new IllegalStateException("No sprites for particle " + particle);
    }

    /** The sprites in order over the particle's life. */
    @Override
    public TextureAtlasSprite get(int age, int lifetime) {
        return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
    }

    @Override
    public TextureAtlasSprite first() {
        return sprites.getFirst();
    }
}
