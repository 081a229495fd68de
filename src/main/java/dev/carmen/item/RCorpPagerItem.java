/*
 * Lets a player summon a RabbitSquadEntity owned by them, except inside a boss arena dimension. On
 * the server, the rabbit is created, tied to its owner, placed near them, and added to the world.
 * The pager is used up only after all three of those steps succeed; any failure keeps the pager
 * and shows an action-bar message.
 */
package dev.carmen.item;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModSummonEntities;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RCorpPagerItem extends Item {
	public RCorpPagerItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// These checks run on both client and server, so the client also refuses use by dead or
		// spectating players and refuses stacks that are not this pager.
		if (!player.isAlive() || player.isSpectator() || stack.isEmpty() || !stack.is(this))
			return InteractionResult.FAIL;
		// The arena check also runs on both sides, so summoning is blocked in any arena dimension
		// before an entity is created.
		if (BossChallengeKind.isArena(level.dimension())) {
			if (player instanceof ServerPlayer owner)
				owner.sendSystemMessage(Component.translatable("message.carmen.r_corp_pager_boss_arena"), true);
			return InteractionResult.FAIL;
		}

		if (player instanceof ServerPlayer owner) {
			// The registry entry is cast to create the entity in the owner's level; if creation
			// returns null, the use fails with nothing spent.
			RabbitSquadEntity rabbit = (RabbitSquadEntity) ((EntityType<?>) ModSummonEntities.RABBIT_SQUAD.get())
					.create(owner.level(), EntitySpawnReason.MOB_SUMMONED);
			if (rabbit == null)
				return InteractionResult.FAIL;
			// The owner is set before teleportNearOwner, which is given the owner to place the
			// rabbit next to.
			rabbit.setOwner(owner.getUUID());
			// If placement or spawning fails, the half-made rabbit is discarded so it is not left
			// behind, and the pager is kept.
			if (!rabbit.teleportNearOwner(owner) || !owner.level().addFreshEntity(rabbit)) {
				rabbit.discard();
				owner.sendSystemMessage(Component.translatable("message.carmen.r_corp_pager_no_space"), true);
				return InteractionResult.FAIL;
			}
			// The pager is consumed only after the rabbit is in the world.
			stack.shrink(1);
			owner.inventoryMenu.broadcastChanges();
		}
		return InteractionResult.SUCCESS;
	}
}
