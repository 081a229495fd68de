// Stand-in for Minecraft's MultiPlayerGameMode: the client's item use and menu clicks, applied to the local player.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    public InteractionResult useItem(Player player, InteractionHand hand) {
        return player.getItemInHand(hand).use(player.level(), player, hand);
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    /** The click would go to the server; nothing is transmitted here. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        player.containerMenu.clicked(slotId, button, input, player);
    }
}
