// Stand-in for Sodium's MutableQuadViewImpl: one quad's four vertices (position, colour, UV) held for editing; the light set on it is not kept.
package net.caffeinemc.mods.sodium.client.render.model;

import net.caffeinemc.mods.sodium.client.render.texture.SpriteFinder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class MutableQuadViewImpl {
    private final float[] x = new float[4];
    private final float[] y = new float[4];
    private final float[] z = new float[4];
    private final float[] u = new float[4];
    private final float[] v = new float[4];
    private final int[] color = {-1, -1, -1, -1};
    /**
     * Fixed at UP and true in this stub, whereas the library's quad view reads the light face and
     * the shade flag from each quad's own data.
     */
    private final Direction lightFace = Direction.UP;
    private final boolean shade = true;
    private TextureAtlasSprite cachedSprite;

    public float getX(int vertex) {
        return x[vertex];
    }

    public float getY(int vertex) {
        return y[vertex];
    }

    public float getZ(int vertex) {
        return z[vertex];
    }

    public int baseColor(int vertex) {
        return color[vertex];
    }

    public MutableQuadViewImpl setColor(int vertex, int color) {
        this.color[vertex] = color;
        return this;
    }

    public MutableQuadViewImpl setLight(int vertex, int light) {
        return this;
    }

    public float getTexU(int vertex) {
        return u[vertex];
    }

    public float getTexV(int vertex) {
        return v[vertex];
    }

    public MutableQuadViewImpl setUV(int vertex, float u, float v) {
        this.u[vertex] = u;
        this.v[vertex] = v;
        cachedSprite = null;
        return this;
    }

    public Direction getLightFace() {
        return lightFace;
    }

    public boolean hasShade() {
        return shade;
    }

    /** The quad's sprite, found once from the centre of its UVs and then cached. */
    public TextureAtlasSprite sprite(SpriteFinder finder) {
        if (cachedSprite == null) {
            cachedSprite = finder.find((u[0] + u[1] + u[2] + u[3]) / 4.0F, (v[0] + v[1] + v[2] + v[3]) / 4.0F);
        }
        return cachedSprite;
    }

    public void cachedSprite(TextureAtlasSprite sprite) {
        cachedSprite = sprite;
    }
}
