// Stand-in for Minecraft's Inventory: a player's 36 main slots, four armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds 41 stacks in one list, with main slots 0-35, armour 36-39 and the offhand at 40, and keeps
 * the selected hotbar slot within 0-8.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int SELECTION_SIZE = 9;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i <= SLOT_OFFHAND; i++) items.add(ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < SELECTION_SIZE) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < items.size()) items.set(slot, stack); }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (ItemStack stack : items) if (!stack.isEmpty() && predicate.test(stack)) return true;
        return false;
    }

    public boolean contains(ItemStack wanted) { return contains(stack -> ItemStack.isSameItemSameComponents(stack, wanted)); }

    /** Merges into matching main slots, then fills empty ones; the stack is lowered by what fit. True when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Merging looks only at the main slots, in order from 0, whereas Minecraft first tries the
        // selected slot and then the offhand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(moved));
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack, dropping what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    void save(ValueOutput output) {
        // Each non-empty stack is stored under its slot number as key, with the selected slot
        // beside it, whereas Minecraft writes a list of slot-tagged stacks.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) output.store(String.valueOf(i), ItemStack.CODEC, items.get(i));
        }
        output.putInt("selected", selected);
    }

    void load(ValueInput input) {
        clearContent();
        for (int i = 0; i < items.size(); i++) {
            int slot = i;
            input.read(String.valueOf(i), ItemStack.CODEC).ifPresent(stack -> items.set(slot, stack));
        }
        selected = input.getIntOr("selected", 0);
    }
}
