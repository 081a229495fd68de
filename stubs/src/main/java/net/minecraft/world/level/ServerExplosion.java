// Stand-in for Minecraft's ServerExplosion: an explosion on the server with its centre, radius and damage source.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    private final DamageSource damageSource;
    private final Vec3 center;

    /** Without a damage source, the explosion's own: an explosion caused by the source entity, at no position. */
    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.damageSource = damageSource != null ? damageSource
                : level.damageSources().source(DamageTypes.EXPLOSION, source, source);
        this.center = center;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public DamageSource getDamageSource() {
        return damageSource;
    }
}
