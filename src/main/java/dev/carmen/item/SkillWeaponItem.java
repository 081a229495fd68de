/*
 * A weapon item limited to stacks of one that cannot go inside container items, and whose drop by
 * a player is decided by the boolean SoulboundItems.rejectDrop returns.
 */
package dev.carmen.item;

import dev.carmen.core.player.SoulboundItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SkillWeaponItem extends Item {
    public SkillWeaponItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override
    public boolean canFitInsideContainerItems(ItemStack stack) { return false; }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return SoulboundItems.rejectDrop(player);
    }
}
