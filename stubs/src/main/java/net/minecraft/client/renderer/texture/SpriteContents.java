// Stand-in for Minecraft's SpriteContents: a sprite's name and pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final NativeImage image;

    public SpriteContents(Identifier name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public boolean isAnimated() {
        return false;
    }

    public int getPixel(int x, int y) {
        return image.getPixel(x, y);
    }
}
