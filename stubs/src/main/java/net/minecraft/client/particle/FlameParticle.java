// Stand-in for Minecraft's FlameParticle: a slowly rising flame that shrinks as it ages.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class FlameParticle extends SingleQuadParticle {
    public FlameParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
        this.friction = 0.96F;
        this.lifetime = 8 + (int) (Math.random() * 4);
    }

    @Override
    public float getQuadSize(float partialTick) {
        float life = (age + partialTick) / lifetime;
        return quadSize * (1.0F - life * life * 0.5F);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Fixed full brightness, unlike the game's flame, which lights from the level at its
        // place.
        return 0xF000F0;
    }
}
