// Stand-in for Minecraft's SingleQuadParticle: a camera-facing textured quad with a size and colour.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        this(level, x, y, z, 0.0, 0.0, 0.0, sprite);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.1F * (0.5F + (float) Math.random() * 0.5F) * 2.0F;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    protected int getLightCoords(float partialTick) {
        // Fixed full brightness, where the game reads the level's light at the particle's block.
        return 0xF000F0;
    }

    /** Adds this particle's quad, at its interpolated position relative to the camera, facing the camera. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        float px = (float) (Mth.lerp(partialTick, xo, x) - camera.position().x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - camera.position().y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - camera.position().z);
        int color = Math.round(alpha * 255) << 24 | Math.round(rCol * 255) << 16 | Math.round(gCol * 255) << 8
                | Math.round(bCol * 255);
        state.add(px, py, pz, camera.rotation(), getQuadSize(partialTick), sprite, getU0(), getU1(), getV0(), getV1(),
                color, getLightCoords(partialTick));
    }
}
