/*
 * Entry item for the NIHIL challenge. On the server it checks that the hand still holds this item,
 * asks BossChallengeManager whether the player may enter, and sends any denial as a translated
 * chat message. It then consumes one item before starting the challenge. The result reported to
 * the game follows whether the start succeeded.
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

public final class NihilPerformanceItem extends Item {
	public NihilPerformanceItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
		if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
		// This makes sure the stack being spent below is really this item.
		if (!serverPlayer.getItemInHand(hand).is(this)) return InteractionResult.FAIL;

		// An empty string means the player may enter; any other value is the translation key sent
		// to the player.
		String denial = BossChallengeManager.checkEntry(serverPlayer, BossChallengeKind.NIHIL);
		if (!denial.isEmpty()) {
			serverPlayer.sendSystemMessage(Component.translatable(denial));
			return InteractionResult.FAIL;
		}
		serverPlayer.getItemInHand(hand).shrink(1);
		serverPlayer.inventoryMenu.broadcastChanges();
		// The item is already consumed here, so a false from start changes only the reported
		// result, not the stack.
		return BossChallengeManager.start(serverPlayer, BossChallengeKind.NIHIL)
				? InteractionResult.SUCCESS
				: InteractionResult.FAIL;
	}
}
