/*
 * Soulbound gloves that cannot go inside container items, with dropping decided by
 * SoulboundItems.rejectDrop.
 */
package dev.carmen.item;

import dev.carmen.core.player.SoulboundItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Soulbound gloves that cannot be put inside container items. */
public final class BlackSilenceGlovesItem extends Item {
    @Override public boolean canFitInsideContainerItems(ItemStack stack) { return false; }
    public BlackSilenceGlovesItem(Item.Properties properties) { super(properties); }
    @Override public boolean onDroppedByPlayer(ItemStack stack, Player player) { return SoulboundItems.rejectDrop(player); }
}
