/*
 * Starts the FIERY_INVITATION boss challenge when a player right-clicks with this item. On the
 * server, BossChallengeManager first decides whether the player may enter. If entry is denied, the
 * player gets the returned key as a chat message and keeps the item. Otherwise one item is spent
 * and the challenge starts. The client side does no checks and just reports success.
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

public final class FieryInvitationItem extends Item {
	public FieryInvitationItem(Properties properties) {
		super(properties);
	}

	/**
	 * Returns an empty string when entry is allowed; any other value is a translation key for the
	 * unmet requirement. It is public and static so other code can run the same check without
	 * using the item.
	 */
	public static String checkUse(ServerPlayer player) {
		return BossChallengeManager.checkEntry(player, BossChallengeKind.FIERY_INVITATION);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator())
			return InteractionResult.FAIL;
		// Only the server instance does real work, so the client never consumes the item or starts
		// anything on its own.
		if (player instanceof ServerPlayer serverPlayer) {
			if (!serverPlayer.getItemInHand(hand).is(this))
				return InteractionResult.FAIL;
			String requirement = checkUse(serverPlayer);
			if (!requirement.isEmpty()) {
				serverPlayer.sendSystemMessage(Component.translatable(requirement));
				return InteractionResult.FAIL;
			}
			// The item is spent only after the entry check passes, so a denied player loses
			// nothing.
			serverPlayer.getItemInHand(hand).shrink(1);
			serverPlayer.inventoryMenu.broadcastChanges();
			BossChallengeManager.start(serverPlayer, BossChallengeKind.FIERY_INVITATION);
		}
		return InteractionResult.SUCCESS;
	}
}
