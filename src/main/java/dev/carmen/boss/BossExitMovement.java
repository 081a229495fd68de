/*
 * Decides whether an entity may not move, combining boss challenge freezes with the Happiness Path
 * and transformation movement locks.
 */
package dev.carmen.boss;

import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class BossExitMovement {
    public static boolean frozen(Entity entity) {
        return challengeFrozen(entity) || (entity instanceof Player player && HappinessPath.active(player))
                || MagicalGirlsTransformation.movementLocked(entity);
    }

    /** Frozen by the current Boss challenge, without taking other status systems as an input. */
    public static boolean challengeFrozen(Entity entity) {
        // && binds tighter than ||, so the attachment flag applies to any Player, while the
        // frozen-position lookups apply only to server players.
        return entity instanceof Player && entity.getData(ModAttachments.BOSS_EXIT_FROZEN)
                || entity instanceof ServerPlayer player
                && (FieryInvitationSceneManager.frozenPosition(player) != null
                || BossChallengeManager.frozenPosition(player) != null);
    }
    private BossExitMovement() {}
}
