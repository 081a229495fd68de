/*
 * Casts the player's eye ray through every loaded entity, checking each part of a multipart entity
 * on its own, and keeps the nearest hit. A winning part is swapped for its parent, and the result
 * is dropped if it is not living, is an armor stand, cannot be attacked, is allied or is a player
 * who cannot be harmed. The hit point must also be in line of sight.
 */
package dev.carmen.core.ability;

import dev.carmen.combat.GunResolver;
import dev.carmen.combat.ShotGeometry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** Picks the Hunting Target along the player's aim ray. */
public final class AbnormalityBookTargeting {
    public static LivingEntity find(net.minecraft.world.entity.player.Player player, Iterable<? extends Entity> loaded, Vec3 dir) {
        Vec3 eye = player.getEyePosition();
        Entity selected = null;
        double best = Double.POSITIVE_INFINITY;
        for (Entity root : loaded) {
            PartEntity<?>[] parts = root.getParts();
            Iterable<? extends Entity> candidates = parts == null ? java.util.List.of(root) : java.util.Arrays.asList(parts);
            for (Entity entity : candidates) {
                // Entities sharing the player's root vehicle are skipped, so the mount and other
                // riders are never picked.
                if (entity == player || !entity.isAlive() || entity.isSpectator()
                        || !entity.isPickable() || entity.isInvisibleTo(player)
                        || entity.getRootVehicle() == player.getRootVehicle()) continue;
                // Each box is widened by the entity's pick radius; strict less-than keeps the
                // earlier of two equal distances.
                double distance = ShotGeometry.rayDistance(
                        entity.getBoundingBox().inflate(entity.getPickRadius()), eye, dir);
                if (distance < best) { selected = entity; best = distance; }
            }
        }
        if (selected instanceof PartEntity<?> part) selected = part.getParent();
        // Armor stands are never valid targets.
        if (!(selected instanceof LivingEntity living) || selected instanceof net.minecraft.world.entity.decoration.ArmorStand
                || !living.isAttackable() || player.isAlliedTo(living)
                || living instanceof net.minecraft.world.entity.player.Player other && !player.canHarmPlayer(other)) return null;
        // Line of sight is tested to the hit point, eye plus direction times the best distance.
        return visible(player, eye.add(dir.scale(best))) ? living : null;
    }

    /**
     * Checks only loaded blocks between the player's eye and the end point.
     */
    public static boolean visible(net.minecraft.world.entity.player.Player player, Vec3 end) {
        return GunResolver.visible(GunResolver.loadedBlocks(player.level()), player, player.getEyePosition(), end);
    }

    private AbnormalityBookTargeting() {
    }
}
