// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players, who are sent its changes.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /**
     * Sends the add packet to each newly added player, unlike Minecraft, which sends it only while
     * the bar is visible.
     */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            send(player, ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) send(player, ClientboundBossEventPacket.createRemovePacket(getId()));
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    @Override
    public void setProgress(float progress) {
        if (progress != getProgress()) {
            super.setProgress(progress);
            players.forEach(player -> send(player, ClientboundBossEventPacket.createUpdateProgressPacket(this)));
        }
    }

    @Override
    public void setName(Component name) {
        if (!name.equals(getName())) {
            super.setName(name);
            players.forEach(player -> send(player, ClientboundBossEventPacket.createUpdateNamePacket(this)));
        }
    }

    private static void send(ServerPlayer player, ClientboundBossEventPacket packet) {
        if (player.connection != null) player.connection.send(packet);
    }
}
