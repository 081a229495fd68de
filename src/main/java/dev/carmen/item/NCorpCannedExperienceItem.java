/*
 * Wraps the standard item use and finish hooks so that only a living player who is not spectating
 * can use the item. On the server, finishing use also grants a fixed amount of experience.
 */
package dev.carmen.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Consumable that grants experience points to the player who finishes using it. */
public final class NCorpCannedExperienceItem extends Item {
	/**
	 * This is counted in experience points, not levels.
	 */
	public static final int EXPERIENCE = 20;

	public NCorpCannedExperienceItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
		// Hands off to the base Item.use, which starts the normal use action for whatever
		// components the item's properties carry.
		return super.use(level, player, hand);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// If the stack is empty, is no longer this item, or the user is dead or spectating, the
		// stack is returned untouched: nothing is consumed and no experience is given.
		if (stack.isEmpty() || !stack.is(this) || !user.isAlive() || user.isSpectator()) return stack;
		// The base method runs first, so the returned remainder reflects normal consumption, and
		// experience is only added after that.
		ItemStack remainder = super.finishUsingItem(stack, level, user);
		// Only a server-side player receives points; other living users, and the client copy, just
		// get the remainder.
		if (user instanceof ServerPlayer player) player.giveExperiencePoints(EXPERIENCE);
		return remainder;
	}
}
