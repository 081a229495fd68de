// Stand-in for Curios' menu: the player's curio slots (worn, then cosmetic) above the player's inventory.
package top.theillusivec4.curios.common;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.Curios;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;
import top.theillusivec4.curios.api.type.ICurioSlot;
import top.theillusivec4.curios.api.type.ICuriosMenu;

public final class CuriosMenu extends AbstractContainerMenu implements ICuriosMenu {
    private final int wornSlots;
    private final int curioSlots;

    public CuriosMenu(int containerId, Inventory inventory) {
        super(Curios.MENU.get(), containerId);
        CuriosInventory curios = Curios.inventory(inventory.player);
        int worn = 0;
        for (boolean cosmetic : new boolean[] {false, true}) {
            for (var handler : curios.getCurios().values()) {
                var stacks = (CuriosInventory.Handler.Stacks) (cosmetic ? handler.getCosmeticStacks() : handler.getStacks());
                for (int i = 0; i < stacks.getSlots(); i++) {
                    addSlot(new CurioSlot(stacks, i, 8 + (slots.size() % 9) * 18, 8 + (slots.size() / 9) * 18));
                    if (!cosmetic) worn++;
                }
            }
        }
        wornSlots = worn;
        curioSlots = slots.size();
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** From a curio slot into the inventory; from the inventory into the first worn curio slot that takes it. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < curioSlots ? moveItemStackTo(stack, curioSlots, slots.size(), true) : moveItemStackTo(stack, 0, wornSlots, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** One curio slot: takes what the slot type accepts; a listener of CurioCanUnequipEvent may decide whether it can be taken out. */
    static final class CurioSlot extends Slot implements ICurioSlot {
        private final CuriosInventory.Handler.Stacks stacks;

        CurioSlot(CuriosInventory.Handler.Stacks stacks, int index, int x, int y) {
            super(stacks, index, x, y);
            this.stacks = stacks;
        }

        @Override
        public SlotContext getSlotContext() {
            return stacks.context(getSlotIndex());
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stacks.isItemValid(getSlotIndex(), stack);
        }

        /** Without a listener's answer, a stack with Curse of Binding stays unless the player is creative. */
        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = getItem();
            Boolean forced = NeoForge.EVENT_BUS.post(new CurioCanUnequipEvent(stack, getSlotContext())).getUnequipResult();
            if (forced != null) return forced;
            return stack.isEmpty() || player.isCreative() || !CuriosInventory.hasEnchantment(player, Enchantments.BINDING_CURSE, stack);
        }
    }
}
