// Stand-in for Minecraft's SpriteContents: a sprite's pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final NativeImage image;

    public SpriteContents(NativeImage image) {
        this.image = image;
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public boolean isAnimated() {
        // Always false here; Minecraft reports true for a sprite with several animation frames.
        return false;
    }

    public int getPixel(int x, int y) {
        return image.getPixel(x, y);
    }
}
