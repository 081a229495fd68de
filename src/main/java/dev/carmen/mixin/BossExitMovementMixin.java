/*
 * Filters entity movement for boss encounters. Move vectors are first constrained by
 * NihilMovement, then the whole move is skipped for entities frozen by BossExitMovement and for
 * players held by the fiery invitation scene. Direct setPos calls on server players are held at
 * the first frozen position found, or clamped to the bounded Nihil position when no freeze
 * applies.
 */
package dev.carmen.mixin;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.boss.NihilMovement;
import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.ability.MagicalGirlsTransformation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class BossExitMovementMixin {
    // Guards against re-entering the handler while applying the constrained position
    @Unique
    private boolean carmen$settingNihilPosition;

    @ModifyVariable(
            method = "move",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 carmen$constrainNihilMovement(Vec3 movement) {
        // The constrained vector only matters when the frozen check below does not cancel the
        // move.
        return NihilMovement.constrainMove((Entity) (Object) this, movement);
    }

    @Inject(
            method = "move",
            at = @At("HEAD"),
            cancellable = true
    )
    private void carmen$holdDefeatedMovement(MoverType type, Vec3 movement, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        if (BossExitMovement.frozen(entity) || entity instanceof ServerPlayer player
                && FieryInvitationSceneManager.frozenPosition(player) != null) {
            // Delta movement is cleared as well, so velocity does not build up while moves are
            // skipped.
            entity.setDeltaMovement(Vec3.ZERO);
            callback.cancel();
        }
    }

    @Inject(method = "setPos(DDD)V", at = @At("HEAD"), cancellable = true)
    private void carmen$holdDefeatedPosition(double x, double y, double z, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer player) {
            // Freeze sources are checked in a fixed order, and the first non-null position wins
            // without the later ones being consulted.
            Vec3 fixed = BossChallengeManager.frozenPosition(player);
            if (fixed == null) fixed = FieryInvitationSceneManager.frozenPosition(player);
            if (fixed == null) fixed = HappinessPath.frozenPosition(player);
            if (fixed == null) fixed = MagicalGirlsTransformation.frozenPosition(player);
            // A setPos to exactly the frozen coordinates goes through, while any other coordinates
            // are cancelled. For example, with the freeze at (5, 70, 5), setPos(5, 70, 5) passes
            // but setPos(5, 71, 5) does not.
            if (fixed != null && (x != fixed.x || y != fixed.y || z != fixed.z)) {
                callback.cancel();
            }
            // Clamping applies only when no freeze holds and this call is not the nested one made
            // below.
            if (fixed == null && !carmen$settingNihilPosition) {
                Vec3 requested = new Vec3(x, y, z);
                Vec3 constrained = BossChallengeManager.boundedNihilPosition(player, requested);
                if (!requested.equals(constrained)) {
                    carmen$settingNihilPosition = true;
                    try {
                        // This call reaches setPos(DDD) again and so re-enters this handler, which
                        // is why the flag is set first.
                        player.setPos(constrained);
                    } finally {
                        // The finally block clears the flag even if the nested call throws, so
                        // later calls are clamped again.
                        carmen$settingNihilPosition = false;
                    }
                    // The original call is cancelled because the nested call already placed the
                    // player at the constrained position.
                    callback.cancel();
                }
            }
        }
    }
}
