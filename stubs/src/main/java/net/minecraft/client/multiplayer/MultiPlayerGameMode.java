// Stand-in for Minecraft's MultiPlayerGameMode: the client's item use and menu clicks, applied to the local player and sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    /** Uses the item on the client, then has the server player use it, facing as the client does. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = player.getItemInHand(hand).use(player.level(), player, hand);
        Minecraft.getInstance().getConnection().send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        return result;
    }

    /** Has the server player let go of its used item, then lets go on the client. */
    public void releaseUsingItem(Player player) {
        Minecraft.getInstance().getConnection().send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM));
        player.releaseUsingItem();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Minecraft.getInstance().getConnection().send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /** Clicks the client's menu, then has the server click the same slot of its menu. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        player.containerMenu.clicked(slotId, button, input, player);
        Minecraft.getInstance().getConnection().send(new ServerboundContainerClickPacket(containerId, slotId, button, input));
    }
}
