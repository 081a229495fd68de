/*
 * Turns one held item into three suit pieces: a black suit, black trousers and black shoes. The
 * player and stack are checked, the client reports success without changing anything, and the
 * server finds the needed empty slots before consuming anything. If too few slots are empty, the
 * stack stays untouched. When the last item is used, the suit takes the emptied hand slot.
 */
package dev.carmen.item;

import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GradeNineFixerSuitItem extends Item {
    public GradeNineFixerSuitItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || stack.isEmpty() || !stack.is(this)) {
            return InteractionResult.FAIL;
        }

        // Only the server edits the inventory.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }

        List<ItemStack> suitParts = List.of(
                new ItemStack(ModItems.BLACK_SUIT.get()),
                new ItemStack(ModItems.BLACK_TROUSERS.get()),
                new ItemStack(ModItems.BLACK_SHOES.get())
        );
        // With a single item left, the first part takes its place in the hand instead of an inventory slot.
        boolean replaceAbilityInHand = stack.getCount() == 1;
        // A stack of 1 needs 2 empty slots, while a stack of 5 needs 3.
        int neededSlots = suitParts.size() - (replaceAbilityInHand ? 1 : 0);
        List<Integer> emptySlots = new ArrayList<>(neededSlots);
        // Stops as soon as enough empty slots are collected.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && emptySlots.size() < neededSlots; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                emptySlots.add(slot);
            }
        }

        if (emptySlots.size() < neededSlots) {
            serverPlayer.sendSystemMessage(Component.translatable("message.carmen.suit_inventory_full"), true);
            return InteractionResult.FAIL;
        }

        stack.shrink(1);
        for (int part = replaceAbilityInHand ? 1 : 0; part < suitParts.size(); part++) {
            // With hand replacement, part 1 maps to emptySlots[0] and part 2 to emptySlots[1].
            player.getInventory().setItem(emptySlots.get(part - (replaceAbilityInHand ? 1 : 0)), suitParts.get(part));
        }
        if (replaceAbilityInHand) {
            // After shrink the hand stack is empty, so the suit fills it.
            player.setItemInHand(hand, suitParts.getFirst());
        }
        player.getInventory().setChanged();
        // Sends the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
        return replaceAbilityInHand ? InteractionResult.SUCCESS.heldItemTransformedTo(suitParts.getFirst())
                : InteractionResult.SUCCESS;
    }
}
