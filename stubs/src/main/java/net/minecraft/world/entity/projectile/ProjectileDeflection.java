// Stand-in for Minecraft's ProjectileDeflection: how a projectile is turned away.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {};
    /** Sends the projectile where the deflecting entity looks, at its current speed. */
    ProjectileDeflection AIM_DEFLECT = (projectile, entity, random) -> {
        if (entity == null) return;
        Vec3 look = entity.getLookAngle();
        projectile.setDeltaMovement(look.scale(projectile.getDeltaMovement().length()));
    };

    void deflect(Projectile projectile, Entity entity, RandomSource random);
}
