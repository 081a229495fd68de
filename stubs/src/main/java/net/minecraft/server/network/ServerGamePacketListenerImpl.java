// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection; records the packets sent, hands them to this process's client, and handles the client's.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    public final Connection connection;
    public ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;
    private boolean clientLoaded;
    private Vec3 lastGoodPosition = Vec3.ZERO;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /**
     * Records the packet and, when this process's client has joined as this player, hands it to
     * the client's connection (a payload goes through the payload registry, encoded here first).
     */
    public void send(Packet<?> packet) {
        sent.add(packet);
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.deliverToClient(player, custom.payload());
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(player.getUUID()) && client.getConnection() != null)
            client.getConnection().handle(packet);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet);
    }

    public List<Packet<?>> getSentPackets() {
        return List.copyOf(sent);
    }

    public boolean hasClientLoaded() { return clientLoaded; }
    public void markClientLoaded() { clientLoaded = true; }

    public void resetPosition() {
        lastGoodPosition = player.position();
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(new PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, yRot, xRot), Set.of());
    }

    /** Moves the player now (its relative parts added to the player's own) and waits for the client to accept the new position. */
    public void teleport(PositionMoveRotation destination, Set<Relative> relatives) {
        if (++awaitingTeleport == Integer.MAX_VALUE) awaitingTeleport = 0;
        PositionMoveRotation absolute = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(player), destination, relatives);
        awaitingPositionFromClient = absolute.position();
        player.snapTo(absolute.position(), absolute.yRot(), absolute.xRot());
        player.setDeltaMovement(absolute.deltaMovement());
        resetPosition();
        send(new ClientboundPlayerPositionPacket(awaitingTeleport, destination, relatives));
    }

    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        if (packet.id() == awaitingTeleport && awaitingPositionFromClient != null) {
            player.snapTo(awaitingPositionFromClient, player.getYRot(), player.getXRot());
            awaitingPositionFromClient = null;
            resetPosition();
        }
    }

    /** Takes the client's position and rotation, unless a teleport is still unaccepted. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (awaitingPositionFromClient != null || !clientLoaded) return;
        player.snapTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()),
                packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
        player.setOnGround(packet.isOnGround());
        resetPosition();
    }

    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) player.getInventory().setSelectedSlot(packet.slot());
    }

    /** The client's item use: the player turns as the client faced and uses the item in that hand, if any. */
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        if (stack.isEmpty()) return;
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.gameMode.useItem(player, player.level(), stack, packet.hand());
    }

    /** The client's use of a hand on a block. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(), packet.hitResult());
    }

    /** The client's attack on, or interaction with, an entity of the player's level. */
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        if (target == null) return;
        if (packet.attack()) player.attack(target);
        else player.interactOn(target, packet.hand(), packet.location());
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        if (packet.action() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) player.releaseUsingItem();
        else player.gameMode.handleBlockBreakAction(packet.pos(), packet.action(), packet.direction());
    }

    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId()
                && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** The client's slot click, made on the open menu here too; its changes go back through the slot sync. */
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId != packet.containerId()) return;
        player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        player.containerMenu.broadcastChanges();
    }

    /** The client closed its screen: the menu closes here without a close sent back. */
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.doCloseContainer();
    }

    /** Closes the connection and takes the player off the server. */
    public void disconnect(Component reason) {
        connection.disconnect();
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
    }
}
