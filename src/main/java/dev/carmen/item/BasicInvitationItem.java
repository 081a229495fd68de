/*
 * Spends one invitation to start the RATS boss challenge on the server.
 * BossChallengeManager.checkEntry returns an empty string to allow entry, or a translation key
 * that is shown to the player as the refusal. The item is consumed before the challenge starts,
 * and the client returns SUCCESS without changes.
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

public final class BasicInvitationItem extends Item {
    public BasicInvitationItem(Item.Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player who, InteractionHand hand) {
        if (!who.isAlive() || who.isSpectator()) return InteractionResult.FAIL;
        if (who instanceof ServerPlayer player) {
            // Checked on the server before entry, so a stack that is no longer this item fails.
            if (!player.getItemInHand(hand).is(this)) return InteractionResult.FAIL;
            String reason = BossChallengeManager.checkEntry(player, BossChallengeKind.RATS);
            if (!reason.isEmpty()) { player.sendSystemMessage(Component.translatable(reason)); return InteractionResult.FAIL; }
            player.getItemInHand(hand).shrink(1); player.inventoryMenu.broadcastChanges();
            BossChallengeManager.start(player, BossChallengeKind.RATS);
        }
        return InteractionResult.SUCCESS;
    }
}
