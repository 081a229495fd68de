// Stand-in for Minecraft's ClientPacketListener: the client's connection; packets sent are not transmitted.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

public class ClientPacketListener {
    public void send(Packet<?> packet) {
    }

    /** The server opened a menu for this client's player. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), Minecraft.getInstance(), packet.containerId(), packet.title());
    }
}
