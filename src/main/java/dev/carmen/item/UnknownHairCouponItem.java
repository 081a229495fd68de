/*
 * Spends one coupon to start the RICARDO boss challenge for a server player. A dead or spectating
 * player fails at once, and the client returns SUCCESS without checking anything. On the server a
 * non-empty key from BossChallengeManager.checkEntry is shown as a translated denial and the use
 * fails. Otherwise the coupon is shrunk and synced before start decides the result.
 */
package dev.carmen.item;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Starts the Ricardo challenge; the server validates every gate. */
public final class UnknownHairCouponItem extends Item {
    public UnknownHairCouponItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
        if (!(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;
        // Only proceeds when the hand still holds this coupon, since that stack is the one shrunk
        // below.
        if (!server.getItemInHand(hand).is(this)) return InteractionResult.FAIL;
        String denial = BossChallengeManager.checkEntry(server, BossChallengeKind.RICARDO);
        if (!denial.isEmpty()) {
            server.sendSystemMessage(Component.translatable(denial));
            return InteractionResult.FAIL;
        }
        // The coupon is consumed before the challenge starts.
        server.getItemInHand(hand).shrink(1);
        server.inventoryMenu.broadcastChanges();
        // A false start still leaves the coupon spent, and the use reports FAIL.
        return BossChallengeManager.start(server, BossChallengeKind.RICARDO)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
