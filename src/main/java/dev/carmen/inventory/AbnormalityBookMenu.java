/*
 * A container menu for an abnormality book held in one slot of the player's inventory. It shows
 * all 36 player inventory slots and locks the book's slot against placing, taking and number-key
 * swaps. Three integers reach the client through data slots: the book's slot index, the selected
 * page set and an availability value the server recomputes on every broadcast. Menu buttons pick a
 * set, which is written into the book stack. On the server the menu stays valid only while that
 * same stack sits alone in its original slot.
 */
package dev.carmen.inventory;

import dev.carmen.core.player.AbnormalityPageCollection;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AbnormalityBookMenu extends AbstractContainerMenu {
    public static final int WIDTH = 360;
    public static final int HEIGHT = 268;

    private final Inventory inventory;
    private final ItemStack book;
    /**
     * Data slots are added in the order bookSlot, selected, available, which is the order they
     * sync to the client.
     */
    private final DataSlot bookSlot = DataSlot.standalone();
    private final DataSlot selected = DataSlot.standalone();
    private final DataSlot available = DataSlot.standalone();
    private boolean closed;

    public AbnormalityBookMenu(int id, Inventory inventory) {
        // Without an explicit slot, the player's currently selected hotbar slot is taken to hold
        // the book.
        this(id, inventory, inventory.getSelectedSlot());
    }

    public AbnormalityBookMenu(int id, Inventory inventory, int bookSlot) {
        super(ModMenus.ABNORMALITY_BOOK.get(), id);
        this.inventory = inventory;
        this.book = inventory.getItem(bookSlot);
        this.bookSlot.set(bookSlot);
        // Migration runs before the stored selection and availability are read from the book.
        AbnormalityPageCollection.migrateBook(inventory.player, book);
        this.selected.set(AbnormalityPages.selected(book));
        this.available.set(AbnormalityPages.available(inventory.player, selected.get()));
        addDataSlot(this.bookSlot);
        addDataSlot(selected);
        addDataSlot(available);
        layoutInventory(61, 184);
    }

    /**
     * Maps menu indices 0-26 to inventory slots 9-35 and menu indices 27-35 to hotbar slots 0-8.
     * For example, row 0, column 0 maps to inventory slot 9, and row 3, column 0 maps to slot 0.
     * The hotbar row is drawn 4 pixels lower.
     */
    public void layoutInventory(int left, int top) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                int storageIndex = row * 9 + column;
                // Rows 0-2 are the main inventory, row 3 is the hotbar.
                int inventorySlot = row == 3 ? column : 9 + storageIndex;
                Slot slot = new Slot(inventory, inventorySlot, left + column * 18,
                        top + row * 18 + (row == 3 ? 4 : 0)) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // The slot holding the book can neither receive nor give up items; other
                        // slots keep the default rules.
                        return getContainerSlot() != bookSlot.get();
                    }

                    @Override
                    public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                        return getContainerSlot() != bookSlot.get();
                    }
                };
                // On the first layout the slots are appended in order; a later call replaces each
                // slot at the same index, so indices stay 0-35.
                if (storageIndex == slots.size()) {
                    addSlot(slot);
                } else {
                    slot.index = storageIndex;
                    slots.set(storageIndex, slot);
                }
            }
        }
    }

    public int selected() { return selected.get(); }
    public int available() { return available.get(); }
    public AbnormalityPages.SetDefinition set() { return AbnormalityPages.SETS.get(selected()); }

    @Override
    public void broadcastChanges() {
        if (!inventory.player.level().isClientSide()) {
            // Only the server recomputes availability; the data slot then carries the new value to
            // the client.
            available.set(AbnormalityPages.available(inventory.player, selected.get()));
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        if (closed || player != inventory.player || !player.isAlive() || player.isSpectator()) return false;
        // The client accepts once the basic checks pass. The server also requires the same stack
        // object in the book slot, still an abnormality book, with a count of exactly 1.
        return player.level().isClientSide()
                || inventory.getItem(bookSlot.get()) == book && book.is(ModItems.ABNORMALITY_BOOK) && book.getCount() == 1;
    }

    @Override
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        // Button ids are set indices, and any id outside SETS is rejected. The client returns true
        // without changing state, while the server stores the choice in the data slot and the
        // book, then broadcasts.
        if (!stillValid(player) || id < 0 || id >= AbnormalityPages.SETS.size()) return false;
        if (player.level().isClientSide()) return true;
        selected.set(id);
        AbnormalityPages.select(book, id);
        inventory.setChanged();
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(int slotId, int dragType, ContainerInput input, net.minecraft.world.entity.player.Player player) {
        // Accepted slot ids are the menu's own indices, -1, and -999 for a click outside the
        // window.
        if (!stillValid(player) || slotId >= slots.size() || slotId < -1 && slotId != -999) return;
        // A number-key swap whose hotbar index is the book's slot is dropped, so the book cannot
        // be swapped out.
        if (input == ContainerInput.SWAP && dragType == bookSlot.get()) return;
        super.clicked(slotId, dragType, input, player);
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Shift-click sends main inventory slots (menu 0-26) to the hotbar (27-35) and hotbar
        // slots to the main inventory; for example, index 30 moves into 0-26.
        if (!moveItemStackTo(stack, index < 27 ? 27 : 0, index < 27 ? 36 : 27, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        // The closed flag makes super.removed run only once and also makes stillValid fail from
        // then on.
        if (closed) return;
        closed = true;
        super.removed(player);
    }
}
