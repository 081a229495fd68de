// Stand-in for Minecraft's Enchantment: its name, highest level and the equipment slots it works in.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ItemStack;

public record Enchantment(Component description, int maxLevel, EquipmentSlotGroup slots, String exclusiveSet) {
    /** Two enchantments of the same exclusive set cannot be on one item. */
    public boolean clashesWith(Enchantment other) { return exclusiveSet != null && exclusiveSet.equals(other.exclusiveSet); }

    /** Items offered this enchantment at an enchanting table: the same as those it can go on. */
    public boolean isPrimaryItem(ItemStack stack) { return canEnchant(stack); }

    /** An enchantable item whose slot (its equippable slot, else the main hand) is one this enchantment works in. */
    public boolean canEnchant(ItemStack stack) {
        if (!stack.has(DataComponents.ENCHANTABLE)) return false;
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        return slots.test(equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND);
    }
}
