// Stand-in for NeoForge's PacketDistributor: sends payloads to players through their connection (which hands them to this process's client).
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload other : payloads) send(player, other);
    }

    /** Every player of the level within radius of the point, except the excluded one (may be null). */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players(level))
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius)
                sendToPlayer(player, payload, payloads);
    }

    /** Every other player in the entity's level (the stand-in tracks whole levels). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : tracking(entity))
            if (player != entity) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> players = tracking(entity);
        if (entity instanceof ServerPlayer self && !players.contains(self)) players.add(self);
        for (ServerPlayer player : players) sendToPlayer(player, payload, payloads);
    }

    private static List<ServerPlayer> tracking(Entity entity) {
        return entity.level() instanceof ServerLevel level ? players(level) : new ArrayList<>();
    }

    /** A copy of the level's server players, so that handlers may change the level while it is sent. */
    private static List<ServerPlayer> players(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : level.players()) if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        return players;
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }
}
