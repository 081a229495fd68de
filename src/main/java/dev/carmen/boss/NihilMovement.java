/*
 * Adjusts a proposed movement vector so that players in the Nihil arena dimension stay inside the
 * arena; other entities and other dimensions pass through unchanged. Server players are bounded by
 * BossChallengeManager. Any other player is bounded here by scaling the horizontal components
 * against the nearest arena centre, and vertical movement is never scaled.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Keeps players inside the Nihil arena bounds. */
public final class NihilMovement {
    public static Vec3 constrainMove(Entity entity, Vec3 movement) {
        if (!(entity instanceof Player)
                || !entity.level().dimension().equals(ModWorldgen.NIHIL_ARENA)) return movement;
        if (entity instanceof ServerPlayer player) {
            return BossChallengeManager.boundedNihilMovement(player, movement);
        }
        // Other players are clamped to the radius of the nearest arena.
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                (int) Math.floor(entity.getX()), (int) Math.floor(entity.getZ()));
        // The usable radius is the arena radius minus half the entity's bounding width, so the
        // whole box stays inside, not just its centre.
        double appliedFraction = RedWolfCombatRules.safeFraction(
                entity.getX() - center.x(), entity.getZ() - center.z(),
                movement.x, movement.z, NihilBattle.ARENA_RADIUS - entity.getBbWidth() * 0.5D);
        // The same fraction scales x and z, so the direction of the horizontal move is kept and
        // only its length shrinks.
        return new Vec3(
                movement.x * appliedFraction, movement.y, movement.z * appliedFraction);
    }

    private NihilMovement() {}
}
