// Stand-in for Minecraft's MultiPlayerGameMode: the client's item use, block and entity clicks, attacks, block breaking, menu clicks and selected hotbar slot, applied to the local player where the game does and sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    /** The hotbar slot the server was last told is selected. */
    private int carriedIndex;

    public void tick() {
        ensureHasSentCarriedItem();
    }

    /** Tells the server the local player's selected hotbar slot when it changed. */
    private void ensureHasSentCarriedItem() {
        int selected = Minecraft.getInstance().player.getInventory().getSelectedSlot();
        if (selected == carriedIndex) return;
        carriedIndex = selected;
        Minecraft.getInstance().getConnection().send(new ServerboundSetCarriedItemPacket(selected));
    }

    /** Uses the item on the client unless RightClickItem is cancelled there (a pass), then has the server player use it, facing as the client does. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ensureHasSentCarriedItem();
        InteractionResult result = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()
                ? InteractionResult.PASS : player.getItemInHand(hand).use(player.level(), player, hand);
        Minecraft.getInstance().getConnection().send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        return result;
    }

    /** Has the server player attack the entity. */
    public void attack(Player player, Entity target) {
        ensureHasSentCarriedItem();
        Minecraft.getInstance().getConnection().send(new ServerboundInteractPacket(target.getId(), true, null, Vec3.ZERO));
    }

    /** Has the server player interact with the entity where it was hit, then interacts on the client. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ensureHasSentCarriedItem();
        Vec3 location = hit.getLocation().subtract(target.position());
        Minecraft.getInstance().getConnection().send(new ServerboundInteractPacket(target.getId(), false, hand, location));
        return player.interactOn(target, hand, location);
    }

    /** Uses the hand on the block on the client as the server does, then has the server player use it there. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        InteractionResult result = ServerPlayerGameMode.performUseItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
        Minecraft.getInstance().getConnection().send(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    /** Starts breaking the block: the server player's break action there. */
    public void startDestroyBlock(BlockPos pos, Direction face) {
        ensureHasSentCarriedItem();
        Minecraft.getInstance().getConnection().send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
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
