/*
 * Chooses the one living entity a player soft-locks onto. The server overload gathers nearby
 * entities, or every entity when range is not finite, and passes them to the general overload.
 * That overload filters the list once and uses the result both as candidates and as occluders. A
 * winner needs an aim point in the cone and a ray free of blocks and nearer entities. It is ranked
 * by direction, then distance, then entity id.
 */
package dev.carmen.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Shared soft-lock target choice. Callers provide only their reach, aim cone, and weapon-specific
/// eligibility; directional score, eye-ray occlusion, and deterministic ties stay in this one policy.
public final class AssistedTargeting {
    /**
     * Tolerance used for the reach bound and for treating two cosines or two distances as tied.
     */
    private static final double EPSILON = 0.000001D;
    public static LivingEntity select(ServerPlayer player, double range, double fov, Predicate<LivingEntity> eligible) {
        Vec3 eye = player.getEyePosition();
        List<Entity> loaded = new ArrayList<>();
        if (Double.isFinite(range)) {
            // A zero-size box at the eye grown by the reach; the EPSILON slack matches the later
            // distance check, so an entity exactly at range is still gathered.
            loaded.addAll(player.level().getEntities(player, new AABB(eye, eye).inflate(range + EPSILON)));
        } else {
            player.level().getAllEntities().forEach(loaded::add);
        }
        return select(player, loaded, range, fov, eligible);
    }
    public static LivingEntity select(Player player, Iterable<Entity> loadedEntities, double range, double fov, Predicate<LivingEntity> eligible) {
        Vec3 eye = player.getEyePosition();
        Vec3 forward = player.getLookAngle().normalize();
        List<Entity> occludingEntities = new ArrayList<>();
        loadedEntities.forEach(occludingEntities::add);
        // A dropped entity can neither be chosen nor block another; comparing root vehicles also
        // drops the player's mount and fellow riders.
        occludingEntities.removeIf(entity -> entity == player || !entity.isAlive() || entity.isSpectator()
                || !entity.isPickable() || entity.isInvisibleTo(player)
                || entity.getRootVehicle() == player.getRootVehicle());
        BlockGetter blocks = GunResolver.loadedBlocks(player.level());
        LivingEntity best = null;
        double bestCosine = -1D;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Entity entity : occludingEntities) {
            if (!(entity instanceof LivingEntity candidate)
                    || !MeleeResolver.eligible(player, candidate) || !eligible.test(candidate)) continue;
            // With infinite range the search reach is the distance to the box centre plus its
            // width, height and one block, which always lies past the box's farthest corner.
            Optional<Vec3> aimPoint = ShotGeometry.nearestAimPoint(candidate.getBoundingBox(), eye, forward,
                    Double.isFinite(range) ? range
                            : eye.distanceTo(candidate.getBoundingBox().getCenter()) + candidate.getBbWidth()
                                    + candidate.getBbHeight() + 1D,
                    fov);
            if (aimPoint.isEmpty()) continue;
            Vec3 direction = aimPoint.get().subtract(eye).normalize();
            double cosine = direction.dot(forward);
            double distance = ShotGeometry.rayDistance(candidate.getBoundingBox(), eye, direction);
            // The block check ends where the ray enters the candidate's box, so blocks behind the
            // target do not matter.
            if (distance > range + EPSILON || !GunResolver.visible(blocks, player, eye, eye.add(direction.scale(distance))))
                continue;
            // Any other kept entity whose box the same ray enters more than EPSILON sooner hides
            // this candidate.
            boolean clear = occludingEntities.stream().noneMatch(other -> other != candidate
                    && ShotGeometry.rayDistance(other.getBoundingBox(), eye, direction) < distance - EPSILON);
            if (!clear) continue;
            // The best is replaced only on a clearly larger cosine, or a tied cosine with a
            // clearly shorter distance, or both tied with a lower id. For example, cosines 0.97
            // and 0.9700005 differ by under EPSILON and tie, so distances 3 and 5 decide for 3.
            if (best != null && !(cosine > bestCosine + EPSILON)
                    && (!(Math.abs(cosine - bestCosine) <= EPSILON)
                    || !(distance < bestDistance - EPSILON)
                    && (!(Math.abs(distance - bestDistance) <= EPSILON) || candidate.getId() >= best.getId())))
                continue;
            best = candidate;
            bestCosine = cosine;
            bestDistance = distance;
        }
        return best;
    }
    private AssistedTargeting() {}
}
