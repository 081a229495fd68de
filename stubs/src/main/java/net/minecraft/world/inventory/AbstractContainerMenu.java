// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, the carried stack, clicks and change sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private int dragButton = -1;
    private final List<Slot> dragSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Valid while the block at the access position is still the given block and the player is within eight blocks. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** The 27 main slots in three rows, then the nine hotbar slots below them. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    public OptionalInt findSlot(Container container, int slot) {
        for (int i = 0; i < slots.size(); i++) {
            Slot candidate = slots.get(i);
            if (candidate.container == container && candidate.getContainerSlot() == slot) return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            lastSlots.set(i, stack);
            items.add(stack);
        }
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, lastCarried.copy(), data);
    }

    /** Sends every slot, the carried stack and every data slot that changed since the last broadcast. */
    public void broadcastChanges() {
        // Compares only with this menu's own last copies, unlike Minecraft, which also keeps a
        // RemoteSlot from createSlot for each slot and notifies container listeners.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), current)) {
                ItemStack copy = current.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, lastCarried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, slot.get());
        }
    }

    /** Takes over the other menu's record of what the client was last sent, for each slot that both menus show. */
    public void transferState(AbstractContainerMenu other) {
        for (int i = 0; i < slots.size(); i++) {
            OptionalInt shared = other.findSlot(slots.get(i).container, slots.get(i).getContainerSlot());
            if (shared.isPresent()) lastSlots.set(i, other.lastSlots.get(shared.getAsInt()));
        }
    }

    public void removed(Player player) {
        // This stub always puts the carried stack back in the inventory; Minecraft drops it
        // instead when the player is dead or has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives the container's stacks back to the player (dropping what does not fit). */
    protected void clearContainer(Player player, Container container) {
        // Minecraft drops these stacks instead of returning them when the player is dead or has
        // disconnected; this stub always returns them.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /** Merges the stack into matching slots in [start, end), then fills empty ones; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack held = slot.getItem();
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held) && slot.mayPlace(stack)) {
                    int room = slot.getMaxStackSize(held) - held.getCount();
                    int take = Math.min(room, stack.getCount());
                    if (take > 0) {
                        stack.shrink(take);
                        held.grow(take);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(slot.getMaxStackSize(stack)));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** A shift-click's move of the slot's stack (true when any of it moved): the stack as it was, or empty when none moved. */
    protected ItemStack quickMoveSlot(int index, Predicate<ItemStack> move) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!move.test(stack)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case QUICK_CRAFT -> drag(slotId, button, player);
            case THROW -> {
                if (slotId >= 0 && carried.isEmpty()) {
                    Slot slot = slots.get(slotId);
                    ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), player);
                    if (!taken.isEmpty()) player.drop(taken, true);
                }
            }
            // CLONE and PICKUP_ALL do nothing here, unlike Minecraft, which copies a full stack
            // for creative players and gathers matching stacks into the carried one.
            default -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack held = slot.getItem();
        // This stub skips item-specific click handling, such as a bundle taking in or giving out
        // items, which Minecraft applies first.
        if (carried.isEmpty()) {
            if (!held.isEmpty()) carried = slot.safeTake(button == 0 ? held.getCount() : (held.getCount() + 1) / 2, player);
        } else if (slot.mayPlace(carried)) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                ItemStack previous = held;
                slot.setByPlayer(carried);
                slot.onTake(player, previous);
                carried = previous;
            }
        } else if (ItemStack.isSameItemSameComponents(held, carried) && slot.mayPickup(player)) {
            int take = Math.min(held.getCount(), carried.getMaxStackSize() - carried.getCount());
            if (take > 0) carried.grow(slot.safeTake(take, player).getCount());
        }
        slot.setChanged();
    }

    private void quickMove(int slotId, Player player) {
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
    }

    /** Exchanges the slot with hotbar slot "button" (0-8) or the offhand (40). */
    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || (button < 0 || button > 8) && button != Inventory.SLOT_OFFHAND) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInventory = inventory.getItem(button);
        ItemStack fromSlot = slot.getItem();
        if (fromInventory.isEmpty() && fromSlot.isEmpty()) return;
        if (!fromSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInventory.isEmpty() && !slot.mayPlace(fromInventory)) return;
        // The whole stack moves even past the slot's limit here; Minecraft places only what fits
        // and leaves or re-adds the rest in the inventory.
        inventory.setItem(button, fromSlot);
        slot.setByPlayer(fromInventory);
        if (!fromSlot.isEmpty()) slot.onTake(player, fromSlot);
    }

    /** A drag: button 0/4 on -999 starts it, 1/5 adds a slot, 2/6 on -999 spreads the carried stack evenly (or one each). */
    private void drag(int slotId, int button, Player player) {
        int stage = button & 3;
        if (stage == 0) {
            dragButton = button >> 2;
            dragSlots.clear();
        } else if (stage == 1 && slotId >= 0 && dragButton >= 0) {
            Slot slot = slots.get(slotId);
            // Slots keep being added here even when they outnumber the carried items; Minecraft
            // stops adding them then, except for creative cloning.
            if (!carried.isEmpty() && slot.mayPlace(carried) && (slot.getItem().isEmpty()
                    || ItemStack.isSameItemSameComponents(slot.getItem(), carried)) && !dragSlots.contains(slot)) dragSlots.add(slot);
        } else if (stage == 2 && dragButton >= 0) {
            if (!dragSlots.isEmpty() && !carried.isEmpty()) {
                // Type 2 (buttons 8-10) also gives one per slot here, unlike Minecraft, which
                // gives creative players a full stack in each slot.
                int share = dragButton == 0 ? Math.max(1, carried.getCount() / dragSlots.size()) : 1;
                for (Slot slot : dragSlots) {
                    if (carried.isEmpty()) break;
                    carried = slot.safeInsert(carried, share);
                }
            }
            dragButton = -1;
            dragSlots.clear();
        }
    }
}
