// Stand-in for NeoForge's ClientPacketDistributor: payloads from the client reach the server handlers in-process, sent by the local player's server-side self.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        // A client that has not joined a server has no connection: what it sends goes nowhere.
        if (mc.player == null || mc.getSingleplayerServer() == null) return;
        ServerPlayer sender = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) throw new IllegalStateException("The local player is not on the server");
        NetworkRegistry.deliverToServer(sender, payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.deliverToServer(sender, other);
    }
}
