/*
 * A single-quad dust particle built by its provider from a sprite set; appearance() overrides the
 * constructor's size, colour and 12-tick lifetime, and each tick picks the sprite frame by age and
 * lowers alpha linearly.
 */
package dev.carmen.client.impact;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * Dust puff of a ground impact. GroundImpactEffects sets its size, colour and lifetime through
 * appearance(); it drifts, slows and fades out over its life.
 */
public final class GroundDustParticle extends SingleQuadParticle {
    private final SpriteSet sprites;

    GroundDustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd, sprites.first());
        this.sprites = sprites;
        // Velocity is scaled by 0.90 each tick with no gravity, so after 10 ticks about 35% of the
        // initial drift remains.
        this.friction = 0.90F;
        this.gravity = 0.0F;
        this.lifetime = 12;
    }

    /**
     * Size in blocks, colour as 0xRRGGBB and lifetime in ticks.
     */
    public void appearance(double size, int rgb, int lifetime) {
        this.quadSize = (float) size;
        // Each channel is masked out and scaled to 0..1, e.g. 0xFF8000 gives 1.0, about 0.502 and
        // 0.0.
        setColor((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        setLifetime(lifetime);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick can remove the particle once its age reaches the lifetime, so sprite and
        // alpha are updated only while it lives.
        if (isAlive()) {
            setSprite(sprites.get(age, lifetime));
            // Alpha falls linearly, e.g. age 6 of a 12-tick life gives 0.5.
            alpha = 1.0F - (float) age / lifetime;
        }
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return new GroundDustParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
