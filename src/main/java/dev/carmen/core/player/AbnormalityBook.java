/*
 * Finds the abnormality book a living entity wears in its Curios slot. It returns the first active
 * slot holding exactly one book item. It returns an empty stack when the entity has no Curios
 * inventory, has no such slot, or has no matching book.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class AbnormalityBook {
    public static final String SLOT = "abnormality_book";

    public static ItemStack equippedStack(LivingEntity wearer) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            ICurioStacksHandler handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null) return ItemStack.EMPTY;
            for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                ItemStack stack = handler.getStacks().getStackInSlot(i);
                // Inactive slots and stacked books are skipped, so a stack of two books never
                // counts as equipped.
                if (inventory.isSlotActive(SLOT, i)
                        && stack.is(ModItems.ABNORMALITY_BOOK.get())
                        && stack.getCount() == 1) return stack;
            }
            return ItemStack.EMPTY;
        }).orElse(ItemStack.EMPTY);
    }

    private AbnormalityBook() {}
}
