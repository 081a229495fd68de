/*
 * Starts the ARGALIA challenge from this item with the same flow as the other invitations. The
 * server checks entry through checkUse and sends a denial as a translated message. If entry is
 * allowed, it takes one item from the hand and starts the challenge. The client side returns
 * success without acting.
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

public final class FinaleInvitationItem extends Item {
	public FinaleInvitationItem(Properties properties) {
		super(properties);
	}

	/**
	 * An empty result means the player may enter the ARGALIA challenge; otherwise the result is
	 * the translation key shown to the player.
	 */
	public static String checkUse(ServerPlayer player) {
		return BossChallengeManager.checkEntry(player, BossChallengeKind.ARGALIA);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator())
			return InteractionResult.FAIL;
		if (player instanceof ServerPlayer serverPlayer) {
			// This re-checks that the hand still holds this item when the server handles the use,
			// so some other stack cannot be spent.
			if (!serverPlayer.getItemInHand(hand).is(this))
				return InteractionResult.FAIL;
			String requirement = checkUse(serverPlayer);
			if (!requirement.isEmpty()) {
				serverPlayer.sendSystemMessage(Component.translatable(requirement));
				return InteractionResult.FAIL;
			}
			serverPlayer.getItemInHand(hand).shrink(1);
			// Sends the shrunk stack to the client at once, so the hotbar count matches what the
			// server holds.
			serverPlayer.inventoryMenu.broadcastChanges();
			BossChallengeManager.start(serverPlayer, BossChallengeKind.ARGALIA);
		}
		return InteractionResult.SUCCESS;
	}
}
