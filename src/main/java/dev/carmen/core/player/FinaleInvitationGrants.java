/*
 * Gives a player who has the black silence skill one finale invitation item, at most once per
 * grant flag. refresh returns early without the skill or once the FINALE_INVITATION_GRANTED
 * attachment is set. Otherwise it asks hasItem whether the player already holds the item anywhere.
 * If so, it only sets the flag; if not, it places a new item and then sets the flag.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FinaleInvitationGrants {
    public static final String SKILL = "carmen:black_silence";

    /**
     * Looks in every inventory slot, then at the stack on the cursor of the open menu and of the
     * player's own inventory menu, then in the RETURNED_GLOVES list. A match in any of these
     * counts.
     */
    public static boolean hasItem(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.FINALE_INVITATION.get()))
                return true;
        }
        return player.containerMenu.getCarried().is(ModItems.FINALE_INVITATION.get())
                || player.inventoryMenu.getCarried().is(ModItems.FINALE_INVITATION.get())
                || player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .anyMatch(stack -> stack.is(ModItems.FINALE_INVITATION.get()));
    }

    public static void refresh(ServerPlayer player) {
        if (!PlayerDataManager.get(player).hasSkill(SKILL)
                || player.getData(ModAttachments.FINALE_INVITATION_GRANTED))
            return;
        if (hasItem(player)) {
            player.setData(ModAttachments.FINALE_INVITATION_GRANTED, true);
            return;
        }
        // Only slots 0 to 35 are tried. If all 36 are full, nothing is placed and the flag stays
        // unset, so a later call tries again.
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                player.getInventory().setItem(slot, new ItemStack(ModItems.FINALE_INVITATION.get()));
                player.setData(ModAttachments.FINALE_INVITATION_GRANTED, true);
                // Sends the changed slot to the client at once.
                player.inventoryMenu.broadcastChanges();
                return;
            }
        }
    }

    private FinaleInvitationGrants() {
    }
}
