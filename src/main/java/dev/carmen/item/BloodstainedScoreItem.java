/*
 * Spends one score to start the PIANIST boss challenge on the server, whether used in the air or
 * on a block. Entry is checked first, and a refusal key is shown to the player. Only then is the
 * held stack confirmed to be this item, shrunk by one and synced before the challenge starts. The
 * client returns SUCCESS without changes.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class BloodstainedScoreItem extends Item {
    public BloodstainedScoreItem(Item.Properties properties) { super(properties); }
    @Override public InteractionResult useOn(UseOnContext context) {
        // Using it on a block takes the same path as using it in the air. Without a player it
        // passes.
        return context.getPlayer() == null ? InteractionResult.PASS : use(context.getLevel(), context.getPlayer(), context.getHand());
    }
    @Override public InteractionResult use(Level level, Player who, InteractionHand hand) {
        if (!who.isAlive() || who.isSpectator()) return InteractionResult.FAIL;
        if (who instanceof ServerPlayer player) {
            String reason = BossChallengeManager.checkEntry(player, BossChallengeKind.PIANIST);
            if (!reason.isEmpty()) { player.sendSystemMessage(Component.translatable(reason)); return InteractionResult.FAIL; }
            ItemStack held = player.getItemInHand(hand);
            // Confirms that the hand still holds this item before anything is consumed.
            if (!held.is(this) || held.isEmpty()) return InteractionResult.FAIL;
            held.shrink(1); player.inventoryMenu.broadcastChanges();
            BossChallengeManager.start(player, BossChallengeKind.PIANIST);
        }
        return InteractionResult.SUCCESS;
    }
}
