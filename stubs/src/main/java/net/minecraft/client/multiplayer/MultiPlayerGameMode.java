// Stand-in for Minecraft's MultiPlayerGameMode: the client's item use and menu clicks, applied to the local player and recorded.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final List<String> sent = new ArrayList<>();

    public InteractionResult useItem(Player player, InteractionHand hand) {
        sent.add("use " + hand);
        return player.getItemInHand(hand).use(player.level(), player, hand);
    }

    public void releaseUsingItem(Player player) {
        sent.add("release");
        player.releaseUsingItem();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        sent.add("button " + containerId + " " + buttonId);
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        sent.add("slot " + containerId + " " + slotId + " " + button + " " + input);
        player.containerMenu.clicked(slotId, button, input, player);
    }

    /** What the client sent, in order. */
    public List<String> sent() {
        return sent;
    }
}
