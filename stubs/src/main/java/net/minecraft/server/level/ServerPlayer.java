// Stand-in for Minecraft's ServerPlayer: a player on the server; records the system messages it is sent and sends them, its menus' changes and closes, its attributes, health, food and effects to its client, and after a change of dimension its inventory, selected slot and synced attachments.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.RemoteSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private final List<Component> systemMessages = new ArrayList<>();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private SectionPos lastSectionPos = SectionPos.of(this);
    /** The health and food the client was last sent (none yet). */
    private float lastSentHealth = -1.0F;
    private int lastSentFood = -1;
    /** Sends the slots and data slots of this player's menus to its client; carried stacks are not read there, so not sent. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            for (int slot = 0; slot < items.size(); slot++) sendSlotChange(menu, slot, items.get(slot));
            for (int slot = 0; slot < data.length; slot++) sendDataChange(menu, slot, data[slot]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (connection != null) connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack));
        }

        @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {}
        @Override
        public void sendDataChange(AbstractContainerMenu menu, int slot, int value) {
            if (connection != null) connection.send(new ClientboundContainerSetDataPacket(menu.containerId, slot, value));
        }

        @Override public RemoteSlot createSlot() { return RemoteSlot.PLACEHOLDER; }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
        inventoryMenu.setSynchronizer(synchronizer);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ClientInformation clientInformation() { return clientInformation; }
    public SectionPos getLastSectionPos() { return lastSectionPos; }

    /** Moves the player object into another level without anything else a teleport does. */
    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    /**
     * Ticks as a player, records the section the player is now in, and sends its client the open menu's changes, its changed
     * attributes and then its changed health or food (so a raised maximum comes before the health it allows).
     */
    @Override
    public void tick() {
        super.tick();
        lastSectionPos = SectionPos.of(this);
        containerMenu.broadcastChanges();
        level().getChunkSource().chunkMap.sendChangedAttributes(this);
        if (connection != null && (getHealth() != lastSentHealth || foodData.getFoodLevel() != lastSentFood)) {
            lastSentHealth = getHealth();
            lastSentFood = foodData.getFoodLevel();
            connection.send(new ClientboundSetHealthPacket(lastSentHealth, lastSentFood, foodData.getSaturationLevel()));
        }
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance instance) {
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), instance, false));
    }

    @Override
    protected void onEffectRemoved(MobEffectInstance instance) {
        if (connection != null) connection.send(new ClientboundRemoveMobEffectPacket(getId(), instance.getEffect()));
    }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Records the message (chat or action bar) so it can be read back, and sends it to the client. */
    public void sendSystemMessage(Component message, boolean overlay) {
        systemMessages.add(message);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public List<Component> getSystemMessages() {
        return List.copyOf(systemMessages);
    }

    /** Whether the connection is gone. */
    public boolean hasDisconnected() {
        return connection == null || !connection.connection.isConnected();
    }

    // ---- game mode ----------------------------------------------------------------------------

    /** Posts the change event, then switches mode; false when already in it. */
    public boolean setGameMode(GameType type) {
        if (type == gameMode.getGameModeForPlayer()) return false;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this));
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean canUseGameMasterBlocks() {
        return isCreative() && server.getPlayerList().isOp(getUUID());
    }

    public boolean preventsBlockDrops() {
        return isCreative();
    }

    public void stopFallFlying() {
    }

    // ---- menus, commands and travel -----------------------------------------------------------

    /** Opens the provider's menu and tells the client to show it. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (connection != null) connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        return OptionalInt.of(containerCounter);
    }

    /** Tells the client to close the menu's screen, then closes the menu. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /**
     * Closes the menu (its removed() hands back what it holds) without telling the client; the inventory menu takes over
     * the closed one's record of what the client holds, so a slot that differs from it is sent.
     */
    public void doCloseContainer() {
        AbstractContainerMenu closed = containerMenu;
        super.closeContainer();
        inventoryMenu.transferState(closed);
    }

    /** A command source for this player, with operator permission when the player is an operator. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), this, server.getPlayerList().isOp(getUUID()) ? 4 : 0, false);
    }

    /**
     * Moves (relative parts added to the current values) through the connection's teleport, joining the level first if
     * it is another one; an EntityTravelToDimensionEvent listener may refuse that travel (false, nothing moves).
     */
    @Override
    public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        if (travelRefused(destination)) return false;
        Vec3 target = new Vec3(relatives.contains(Relative.X) ? getX() + x : x, relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z);
        float yaw = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float pitch = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        ServerLevel from = level();
        if (destination != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(destination);
            snapTo(target, yaw, pitch);
            // The client leaves its level for one of the new dimension before the new level's entities reach it.
            if (connection != null) connection.send(new ClientboundRespawnPacket(destination.dimension(), destination.dimensionTypeRegistration()));
            destination.addNewPlayer(this);
        }
        if (connection != null) connection.teleport(new PositionMoveRotation(target, Vec3.ZERO, yaw, pitch), Set.of());
        else snapTo(target, yaw, pitch);
        if (destination != from) {
            // As after a respawn into another level: the client's fresh player gets this one's attributes, effects, inventory,
            // selected slot and own synced attachments now, its health and food next tick.
            if (connection != null) {
                connection.send(new ClientboundUpdateAttributesPacket(getId(), getAttributes().getSyncableAttributes()));
                getActiveEffects().forEach(effect -> connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect, false)));
                inventoryMenu.sendAllDataToRemote();
                connection.send(new ClientboundSetHeldSlotPacket(getInventory().getSelectedSlot()));
                AttachmentSync.syncInitialEntityAttachments(this, this, connection::send);
            }
            lastSentHealth = -1.0F;
            lastSentFood = -1;
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), destination.dimension()));
        }
        return true;
    }
}
