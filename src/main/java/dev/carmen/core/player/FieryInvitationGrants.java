/*
 * Gives a player one Fiery Invitation once they own the fervent_emotions skill. A flag in an
 * attachment records the grant so it is not repeated.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FieryInvitationGrants {
    public static final String SKILL = "carmen:fervent_emotions";

    private FieryInvitationGrants() {}

    /**
     * Also checks the cursor stacks of the open container and the inventory menu, and the
     * RETURNED_GLOVES attachment list, so an invitation held there still counts as owned.
     */
    private static boolean hasItem(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.FIERY_INVITATION.get())) return true;
        }
        return player.containerMenu.getCarried().is(ModItems.FIERY_INVITATION.get())
                || player.inventoryMenu.getCarried().is(ModItems.FIERY_INVITATION.get())
                || player.getData(ModAttachments.RETURNED_GLOVES).stream()
                .anyMatch(stack -> stack.is(ModItems.FIERY_INVITATION.get()));
    }

    /**
     * Players without the skill, or already flagged as granted, are skipped.
     */
    public static void refresh(ServerPlayer player) {
        if (!PlayerDataManager.get(player).hasSkill(SKILL)
                || player.getData(ModAttachments.FIERY_INVITATION_GRANTED)) return;
        // An invitation the player already holds anywhere only sets the flag, so no copy is added.
        if (hasItem(player)) {
            player.setData(ModAttachments.FIERY_INVITATION_GRANTED, true);
            return;
        }
        // Only slots 0 to 35 are tried; when none is empty, the flag stays unset and a later call
        // tries again.
        for (int slot = 0; slot < 36; slot++) {
            if (!player.getInventory().getItem(slot).isEmpty()) continue;
            player.getInventory().setItem(slot, new ItemStack(ModItems.FIERY_INVITATION.get()));
            player.setData(ModAttachments.FIERY_INVITATION_GRANTED, true);
            player.inventoryMenu.broadcastChanges();
            return;
        }
    }
}
