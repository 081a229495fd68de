// Stand-in for Minecraft's ClientPacketListener: the client's connection; packets sent reach the integrated server in-process, packets received are handled here.
package net.minecraft.client.multiplayer;

import com.mojang.logging.LogUtils;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

public class ClientPacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** To the integrated server, as the game's local connection: handled there by the player's connection. */
    public void send(Packet<?> packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getSingleplayerServer() == null) return;
        ServerPlayer sender = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (sender == null) return;
        switch (packet) {
            case ServerboundMovePlayerPacket move -> sender.connection.handleMovePlayer(move);
            case ServerboundAcceptTeleportationPacket accept -> sender.connection.handleAcceptTeleportPacket(accept);
            case ServerboundUseItemPacket use -> sender.connection.handleUseItem(use);
            case ServerboundUseItemOnPacket use -> sender.connection.handleUseItemOn(use);
            case ServerboundInteractPacket interact -> sender.connection.handleInteract(interact);
            case ServerboundPlayerActionPacket action -> sender.connection.handlePlayerAction(action);
            case ServerboundContainerButtonClickPacket click -> sender.connection.handleContainerButtonClick(click);
            case ServerboundContainerClickPacket click -> sender.connection.handleContainerClick(click);
            case ServerboundContainerClosePacket close -> sender.connection.handleContainerClose(close);
            case ServerboundSetCarriedItemPacket carried -> sender.connection.handleSetCarriedItem(carried);
            // Any packet type not listed is dropped here, and so is every packet when there is no
            // local player or integrated server; Minecraft sends each one over its connection.
            default -> { }
        }
    }

    /** A packet from the server, handled on the client's side: a failure is logged here, never thrown back into the server. */
    public void handle(Packet<?> packet) {
        try {
            switch (packet) {
                case ClientboundAddEntityPacket add -> handleAddEntity(add);
                case ClientboundSetEntityDataPacket data -> entity(data.id(), entity -> entity.getEntityData().assignValues(data.packedItems()));
                case ClientboundEntityPositionSyncPacket move -> entity(move.id(), entity -> moveTo(entity, move));
                case ClientboundRotateHeadPacket head -> entity(head.id(), entity -> entity.setYHeadRot(head.yHeadRot()));
                case ClientboundRemoveEntitiesPacket remove -> remove.entityIds().forEach(id -> entity(id, entity -> entity.setRemoved(Entity.RemovalReason.DISCARDED)));
                case ClientboundSystemChatPacket chat -> handleSystemChat(chat);
                case ClientboundContainerSetSlotPacket slot -> handleContainerSetSlot(slot);
                case ClientboundContainerSetDataPacket data -> {
                    AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
                    if (menu.containerId == data.getContainerId()) menu.setData(data.getId(), data.getValue());
                }
                case ClientboundContainerClosePacket close -> Minecraft.getInstance().player.clientSideCloseContainer();
                case ClientboundOpenScreenPacket open -> handleOpenScreen(open);
                case ClientboundRespawnPacket respawn -> handleRespawn(respawn);
                case ClientboundSetHeldSlotPacket held -> Minecraft.getInstance().player.getInventory().setSelectedSlot(held.slot());
                case ClientboundSetHealthPacket health -> {
                    LocalPlayer player = Minecraft.getInstance().player;
                    // Health is set directly here; Minecraft passes it through the local player's
                    // hurtTo, which also starts the hurt flash when health drops.
                    player.setHealth(health.health());
                    player.getFoodData().setFoodLevel(health.food());
                    player.getFoodData().setSaturation(health.saturation());
                }
                case ClientboundUpdateMobEffectPacket update -> entity(update.entityId(), entity -> {
                    // The packet's duration, amplifier and display flags are not read here, so the
                    // effect takes the constructor's defaults; Minecraft builds the instance from
                    // them.
                    if (entity instanceof LivingEntity living) living.forceAddEffect(new MobEffectInstance(update.effect()), null);
                });
                case ClientboundRemoveMobEffectPacket remove -> entity(remove.entityId(), entity -> {
                    if (entity instanceof LivingEntity living && living.removeEffectNoUpdate(remove.effect()) != null)
                        remove.effect().value().removeAttributeModifiers(living.getAttributes());
                });
                case ClientboundUpdateAttributesPacket attributes -> entity(attributes.entityId(), entity -> {
                    if (entity instanceof LivingEntity living) for (var value : attributes.values()) {
                        // An attribute the entity lacks gives null here, and the exception, logged
                        // by handle, ends the whole packet; Minecraft warns and goes on with the
                        // next attribute.
                        AttributeInstance instance = living.getAttribute(value.attribute());
                        instance.setBaseValue(value.base());
                        instance.removeModifiers();
                        value.modifiers().forEach(instance::addTransientModifier);
                    }
                });
                case ClientboundPlayerPositionPacket position -> {
                    LocalPlayer player = Minecraft.getInstance().player;
                    PositionMoveRotation moved = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(player), position.change(), position.relatives());
                    player.snapTo(moved.position(), moved.yRot(), moved.xRot());
                    player.setDeltaMovement(moved.deltaMovement());
                    // Only the acceptance goes back here; Minecraft then also sends the player's
                    // new place and turn in a move packet.
                    send(new ServerboundAcceptTeleportationPacket(position.id()));
                }
                default -> { }
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Failed to handle packet {} on the client", packet, e);
        }
    }

    /** The action on the client's copy of the entity; packets for an entity the client does not have are dropped. */
    private static void entity(int id, Consumer<Entity> action) {
        Entity entity = Minecraft.getInstance().level.getEntity(id);
        if (entity != null) action.accept(entity);
    }

    /** A new copy of the entity's type in the client's level, with the server entity's id, UUID, place and turn. */
    private static void handleAddEntity(ClientboundAddEntityPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = packet.type().create(level, EntitySpawnReason.LOAD);
        if (entity == null) return;
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        // Only id, UUID, place and turns are set here; Minecraft's recreateFromPacket also takes
        // the packet's movement and lets each entity type read its extra data.
        entity.snapTo(packet.position(), packet.yRot(), packet.xRot());
        entity.setYHeadRot(packet.yHeadRot());
        level.addFreshEntity(entity);
    }

    /** The client's copy moves there at once (the stand-in does not interpolate); the local player keeps the look its client turns. */
    private static void moveTo(Entity entity, ClientboundEntityPositionSyncPacket packet) {
        boolean own = entity instanceof LocalPlayer;
        entity.snapTo(packet.position(), own ? entity.getYRot() : packet.yRot(), own ? entity.getXRot() : packet.xRot());
        entity.setOnGround(packet.onGround());
    }

    /** Told to the client's chat listeners; unless one cancels, shown on the action bar or in the chat. */
    private static void handleSystemChat(ClientboundSystemChatPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(packet.content(), packet.overlay())).isCanceled()) return;
        if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content(), false);
        else minecraft.gui.getChat().addServerSystemMessage(packet.content());
    }

    /** Id 0 is the player's own inventory menu; another id must be the menu the player has open. */
    private static void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        var player = Minecraft.getInstance().player;
        AbstractContainerMenu menu = packet.containerId() == 0 ? player.inventoryMenu : player.containerMenu;
        if (menu.containerId == packet.containerId()) menu.getSlot(packet.slot()).set(packet.item());
    }

    /** A new level of the dimension, and in it a new local player with the old one's id; its place follows in a position packet. */
    private void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer old = minecraft.player;
        ClientLevel level = new ClientLevel(packet.dimension(), packet.dimensionType(), old.level().registryAccess());
        // Only the id and profile carry over here; Minecraft can also keep the old player's
        // attributes and entity data as the packet's flags say, and sets its game mode.
        LocalPlayer player = new LocalPlayer(minecraft, level, old.getGameProfile(), this);
        player.setId(old.getId());
        level.addFreshEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.particleEngine.setLevel(level);
    }

    /** The server opened a menu for this client's player. */
    private static void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), Minecraft.getInstance(), packet.containerId(), packet.title());
    }
}
