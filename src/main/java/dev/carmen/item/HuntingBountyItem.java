/*
 * Starts the RED_WOLF challenge when this item is used. The steps run in a fixed order: the item
 * must still be in the hand, entry must be approved, one item is consumed, and only then is the
 * challenge started. Unlike the plain invitations, the result reported to the game follows the
 * boolean returned by BossChallengeManager.start.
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

public final class HuntingBountyItem extends Item {
	public HuntingBountyItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator())
			return InteractionResult.FAIL;
		if (player instanceof ServerPlayer serverPlayer) {
			if (!serverPlayer.getItemInHand(hand).is(this))
				return InteractionResult.FAIL;
			// A non-empty string is a translation key that explains why entry was refused.
			String requirement = BossChallengeManager.checkEntry(serverPlayer, BossChallengeKind.RED_WOLF);
			if (!requirement.isEmpty()) {
				serverPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable(requirement));
				return InteractionResult.FAIL;
			}
			serverPlayer.getItemInHand(hand).shrink(1);
			serverPlayer.inventoryMenu.broadcastChanges();
			// By this point the stack has already shrunk by one, so start's result only decides
			// whether SUCCESS or FAIL is reported.
			return BossChallengeManager.start(serverPlayer, BossChallengeKind.RED_WOLF)
					? InteractionResult.SUCCESS
					: InteractionResult.FAIL;
		}
		return InteractionResult.SUCCESS;
	}
}
