/*
 * Starts the default boss challenge, using the BossChallengeManager overloads that take no
 * challenge kind. The server checks entry first and reports any denial as a translated message. It
 * then confirms the hand holds this item, spends one, and starts the challenge. The client simply
 * reports success.
 */
package dev.carmen.item;

import dev.carmen.boss.BossChallengeManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PastInvitationItem extends Item {
	public PastInvitationItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator())
			return InteractionResult.FAIL;
		if (player instanceof ServerPlayer serverPlayer) {
			// With no kind given, the entry check and the start both use whatever challenge
			// BossChallengeManager picks by default.
			String requirement = BossChallengeManager.checkEntry(serverPlayer);
			if (!requirement.isEmpty()) {
				serverPlayer.sendSystemMessage(Component.translatable(requirement));
				return InteractionResult.FAIL;
			}
			ItemStack stack = serverPlayer.getItemInHand(hand);
			// The stack is checked after entry is approved, so a denial message can still show
			// even when the hand holds something else.
			if (!stack.is(this) || stack.isEmpty())
				return InteractionResult.FAIL;
			stack.shrink(1);
			serverPlayer.inventoryMenu.broadcastChanges();
			BossChallengeManager.start(serverPlayer);
		}
		return InteractionResult.SUCCESS;
	}
}
