/*
 * Gives a player who has the gebura skill one past invitation item, at most once per grant flag.
 * refresh returns early without the skill or once INVITATION_GRANTED is set. It only sets the flag
 * if hasItem already finds the item; otherwise it places a new item in a free slot and sets the
 * flag.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GeburaEquipment {
    public static final String SKILL = "carmen:gebura";

    /**
     * Searches the inventory slots, the cursor stacks of the open menu and of the inventory menu,
     * and the RETURNED_GLOVES list.
     */
    public static boolean hasItem(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(ModItems.PAST_INVITATION.get()))
                return true;
        return player.containerMenu.getCarried().is(ModItems.PAST_INVITATION.get())
                || player.inventoryMenu.getCarried().is(ModItems.PAST_INVITATION.get())
                || player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .anyMatch(stack -> stack.is(ModItems.PAST_INVITATION.get()));
    }

    public static void refresh(ServerPlayer player) {
        if (!PlayerDataManager.get(player).hasSkill(SKILL) || player.getData(ModAttachments.INVITATION_GRANTED))
            return;
        if (hasItem(player)) {
            player.setData(ModAttachments.INVITATION_GRANTED, true);
            return;
        }
        // Only slots 0 to 35 are tried. With all of them full nothing is placed and the flag stays
        // unset, so the grant is retried on a later call.
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                player.getInventory().setItem(slot, new ItemStack(ModItems.PAST_INVITATION.get()));
                player.setData(ModAttachments.INVITATION_GRANTED, true);
                player.inventoryMenu.broadcastChanges();
                return;
            }
        }
    }

    private GeburaEquipment() {
    }
}
