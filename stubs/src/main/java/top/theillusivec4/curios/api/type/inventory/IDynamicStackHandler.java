// Stand-in for Curios' IDynamicStackHandler: the item stacks of one curio slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);

    /** Whether the stack may be put into that slot (see CuriosApi.isStackValid). */
    boolean isItemValid(int slot, ItemStack stack);
}
