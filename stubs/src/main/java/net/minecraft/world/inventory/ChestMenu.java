// Stand-in for Minecraft's ChestMenu: a container's rows above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        // Minecraft also calls startOpen on the container here and stopOpen when the menu closes;
        // this stub does neither.
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        // The null type makes getType throw here; Minecraft passes the generic nine-by-three type.
        return new ChestMenu(null, containerId, inventory, container, 3);
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    /** Chest slots go to the player's inventory (filled from the end), inventory slots to the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int chestEnd = containerRows * 9;
        return quickMoveSlot(index, stack -> index < chestEnd ? moveItemStackTo(stack, chestEnd, slots.size(), true) : moveItemStackTo(stack, 0, chestEnd, false));
    }
}
