// Stand-in for Minecraft's LavaParticle: a lava drop that pops up and falls under gravity.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class LavaParticle extends SingleQuadParticle {
    public LavaParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, 0.0, 0.0, 0.0, sprite);
        this.gravity = 0.75F;
        this.friction = 0.999F;
        this.yd = Math.random() * 0.4 + 0.05;
        this.quadSize *= (float) Math.random() * 2.0F + 0.2F;
        this.lifetime = (int) (16.0 / (Math.random() * 0.8 + 0.2));
    }
}
