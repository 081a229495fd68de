// Stand-in for Minecraft's Slot: one container slot shown in a menu at a position.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }
    public int getSlotIndex() { return slot; }
    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) { set(stack); }
    public void setChanged() { container.setChanged(); }
    public void onTake(Player player, ItemStack stack) { setChanged(); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    /** Takes up to amount when the player may pick it up. */
    public ItemStack safeTake(int amount, Player player) {
        // Minecraft takes nothing when asked for part of the stack from a slot that refuses its
        // own item, such as a result slot; this stub allows that partial take.
        if (!mayPickup(player)) return ItemStack.EMPTY;
        ItemStack taken = remove(Math.min(amount, getItem().getCount()));
        if (!taken.isEmpty()) onTake(player, taken);
        return taken;
    }

    /** Puts up to amount of the stack in, when it may be placed; returns what is left. */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack held = getItem();
        int moved = Math.min(Math.min(amount, stack.getCount()), getMaxStackSize(stack) - held.getCount());
        if (moved <= 0) return stack;
        if (held.isEmpty()) set(stack.split(moved));
        else if (ItemStack.isSameItemSameComponents(held, stack)) {
            stack.shrink(moved);
            held.grow(moved);
            set(held);
        }
        return stack;
    }
}
