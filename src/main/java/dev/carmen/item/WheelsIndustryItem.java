/*
 * Main-hand weapon held in a blocking pose. Use is refused while the player is dead, spectating,
 * already using an item, stunned or frozen. Otherwise the server cancels any action running
 * through ActionController and starts the use. The result reports success only when WheelsGuard
 * says the player is guarding.
 */
package dev.carmen.item;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.combat.ZelkovaStatusEffects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.Level;

public final class WheelsIndustryItem extends RolandModelWeaponItem {
	public WheelsIndustryItem(Item.Properties properties) {
		super(properties.component(DataComponents.USE_EFFECTS, new UseEffects(true, false, 1f)));
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND || !player.isAlive() || player.isSpectator() || player.isUsingItem()
			|| ZelkovaStatusEffects.isStunned(player) || BossExitMovement.frozen(player)) {
			return InteractionResult.FAIL;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			ActionController.cancel(serverPlayer);
		}
		// Use starts before the guard check, so the item stays in use even when FAIL is returned.
		player.startUsingItem(hand);
		return WheelsGuard.isGuarding(player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity user) {
		// 72,000 ticks keeps the use running until the player releases it.
		return 72_000;
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.BLOCK;
	}
}
