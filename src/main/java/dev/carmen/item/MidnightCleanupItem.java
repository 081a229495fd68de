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

/**
 * Item that starts the SWEEPERS challenge.
 */
public final class MidnightCleanupItem extends Item {
	public MidnightCleanupItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator())
			return InteractionResult.FAIL;
		// Validation, consumption and the start run only on the server.
		if (player instanceof ServerPlayer serverPlayer) {
			if (!serverPlayer.getItemInHand(hand).is(this))
				return InteractionResult.FAIL;
			String requirement = BossChallengeManager.checkEntry(serverPlayer, BossChallengeKind.SWEEPERS);
			if (!requirement.isEmpty()) {
				serverPlayer.sendSystemMessage(Component.translatable(requirement));
				return InteractionResult.FAIL;
			}
			// Consumed only after entry is allowed, so a refused player keeps the item.
			serverPlayer.getItemInHand(hand).shrink(1);
			serverPlayer.inventoryMenu.broadcastChanges();
			BossChallengeManager.start(serverPlayer, BossChallengeKind.SWEEPERS);
		}
		return InteractionResult.SUCCESS;
	}
}
