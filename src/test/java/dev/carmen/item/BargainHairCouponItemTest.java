/*
 * Checks the bargain hair coupon by using it through the player's game mode, as a real right-click
 * would. A single coupon is replaced in hand by a wig, and that wig, worn on the head, gives the
 * armor and toughness of a netherite helmet. From a stack of coupons the wig must fit into the
 * inventory. When it can't, the use fails, the coupons stay, and a chat message explains why.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.registry.ModItems;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** A bargain hair coupon turns into a random wig that wears like a netherite helmet. */
class BargainHairCouponItemTest {
    /**
     * Uses whatever the main hand holds, so each call consumes from the stack currently in hand,
     * and returns the result so callers can check for FAIL.
     */
    private static InteractionResult use(CarmenStart start) {
        var player = start.player;
        return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void couponBecomesAWigWithNetheriteHelmetStats() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BARGAIN_HAIR_COUPON.get()));
        use(start);
        ItemStack wig = player.getMainHandItem();
        assertInstanceOf(WigItem.class, wig.getItem());

        // The copy goes into the head slot while the hand keeps its own stack; the tick is what
        // lets the worn item's attribute modifiers reach the player.
        player.setItemSlot(EquipmentSlot.HEAD, wig.copy());
        start.tick();
        // Three armor and three toughness are the vanilla netherite helmet values, so both asserts
        // tie the wig to that helmet's stats.
        assertEquals(3.0D, player.getAttributeValue(Attributes.ARMOR));
        assertEquals(3.0D, player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    /** From a stack the wig needs a free slot: with none, the use fails and no coupon is spent. */
    @Test
    void aFullInventoryKeepsTheCoupons() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // Slots 0 to 35 cover the hotbar and main inventory; the next line overwrites the selected
        // hotbar slot with two coupons, leaving no empty slot anywhere.
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BARGAIN_HAIR_COUPON.get(), 2));
        assertEquals(InteractionResult.FAIL, use(start));
        assertEquals(2, player.getMainHandItem().getCount());
        assertEquals("message.carmen.hair_coupon_inventory_full",
                ((TranslatableContents) start.messages().getLast().getContents()).getKey());

        // Freeing slot 20 is the only change, so the second use must place the wig there and spend
        // exactly one coupon, 2 becoming 1.
        player.getInventory().setItem(20, ItemStack.EMPTY);
        use(start);
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(player.getInventory().getItem(20).getItem() instanceof WigItem);
    }
}
