// Stand-in for Minecraft's PlayerList: the players on a server, joined and left with the login events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PlayerDataStorage playerIo = new PlayerDataStorage();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts the player into its level, sends it the data packs' state and posts the login event. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** After a reload of the data packs: every player is sent their new state. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }

    /** Posts the logout event and takes the player out of its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerIo.save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * Replaces a dead player with a new one in the overworld, on the same connection: what survives
     * death is carried over (attachments, then the clone event), then the respawn event is posted.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), old.getGameProfile(), old.clientInformation());
        player.connection = old.connection;
        if (old.connection != null) old.connection.player = player;
        player.copyAttachmentsFrom(old, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        old.level().removePlayerImmediately(old, Entity.RemovalReason.KILLED);
        players.set(players.indexOf(old), player);
        player.level().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    /** Operators may run every command. */
    public void op(UUID player) {
        ops.add(player);
    }

    public boolean isOp(UUID player) {
        return ops.contains(player);
    }

    public PlayerDataStorage getPlayerIo() {
        return playerIo;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
