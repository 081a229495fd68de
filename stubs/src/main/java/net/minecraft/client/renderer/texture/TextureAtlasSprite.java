// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas, as texture coordinates.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas U at a fraction (0..1) across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** The atlas V at a fraction (0..1) down the sprite. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    public int getPixelRGBA(int frame, int x, int y) {
        return contents.getPixel(x, y);
    }
}
