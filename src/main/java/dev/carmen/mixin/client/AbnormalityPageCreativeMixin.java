/*
 * Intercepts shift-clicks in the creative inventory on abnormality pages in the player's own
 * inventory. Instead of the normal creative quick move, it asks the server to collect the page
 * from the matching inventory-menu slot. The click is cancelled only when that packet is sent;
 * every other click falls through to the vanilla handler.
 */
package dev.carmen.mixin.client;

import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.network.AbnormalityBookNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
abstract class AbnormalityPageCreativeMixin {
    @Inject(at = @At("HEAD"), method = "slotClicked", cancellable = true)
    private void carmen$collectOwnedPage(Slot slot, int slotId, int button, ContainerInput input, CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || slot == null || input != ContainerInput.QUICK_MOVE || button != 0 || slot.container != player.getInventory()) return;
        ItemStack stack = slot.getItem();
        // A stack counts as a page when any set in AbnormalityPages.SETS returns a non-negative
        // page index for it.
        if (AbnormalityPages.SETS.stream().noneMatch(set -> set.pageIndex(stack) >= 0)) return;
        for (Slot owned : player.inventoryMenu.slots) {
            // The slot is found again in inventoryMenu by reference identity, so the packet
            // carries that menu's index rather than the creative screen's slotId.
            if (owned.container == player.getInventory() && owned.getItem() == stack) {
                ClientPacketDistributor.sendToServer(new AbnormalityBookNetwork.CollectPage(owned.index));
                callback.cancel();
                return;
            }
        }
    }
}
