// Stand-in for Minecraft's ProjectileUtil: finds what a moving entity hits along this tick's motion.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest block or entity (passing the filter) crossed by the motion, or a miss at the end of it. */
    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.position();
        Vec3 to = from.add(entity.getDeltaMovement());
        HitResult best = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (best.getType() != HitResult.Type.MISS) to = best.getLocation();
        double bestDistance = best.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : from.distanceToSqr(to);
        AABB sweep = entity.getBoundingBox().expandTowards(entity.getDeltaMovement()).inflate(1.0D);
        for (Entity target : entity.level().getEntities(entity, sweep, filter)) {
            Optional<Vec3> point = target.getBoundingBox().inflate(0.3D).clip(from, to);
            if (point.isEmpty()) continue;
            double distance = from.distanceToSqr(point.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new EntityHitResult(target, point.get());
            }
        }
        return best;
    }
}
