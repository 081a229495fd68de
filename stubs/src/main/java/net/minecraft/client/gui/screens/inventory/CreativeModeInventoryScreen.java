// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory, only its slot-click step.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.search"), 195, 136);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        // Clicks go on as a normal container click; Minecraft's creative screen handles them
        // itself.
        super.slotClicked(slot, slotId, button, input);
    }
}
