/*
 * On the server, swaps one coupon for a wig of a uniformly random WigItem style. A stack of
 * exactly one is replaced in the hand. A larger stack needs an empty slot among inventory indices
 * 0 to 35, and the wig goes there. If no slot is free, nothing is consumed and an action-bar
 * message is shown. The client only reports success.
 */
package dev.carmen.item;

import dev.carmen.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Converts the coupon into a random wig. A single coupon transforms directly;
 *  larger stacks consume one coupon and place one generated wig in inventory. */
public final class BargainHairCouponItem extends Item {
    public BargainHairCouponItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack coupon = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || coupon.isEmpty() || !coupon.is(this)) return InteractionResult.FAIL;
        if (player instanceof ServerPlayer source) {
            boolean transform = coupon.getCount() == 1;
            int slot = -1;
            // The search is skipped when transforming, because the wig then takes the coupon's
            // hand slot.
            for (int index = 0; !transform && index < 36; index++) if (player.getInventory().getItem(index).isEmpty()) { slot = index; break; }
            if (!transform && slot < 0) { source.sendSystemMessage(Component.translatable("message.carmen.hair_coupon_inventory_full"), true); return InteractionResult.FAIL; }
            WigItem.Style[] styles = WigItem.Style.values();
            ItemStack wig = new ItemStack(ModItems.WIGS.get(styles[player.getRandom().nextInt(styles.length)]).get());
            // The coupon is shrunk only after the space check and the wig roll, so a failed check
            // consumes nothing.
            coupon.shrink(1);
            if (transform) player.setItemInHand(hand, wig); else player.getInventory().setItem(slot, wig);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            // For a single coupon, the result reports that the held item became the wig.
            return transform ? InteractionResult.SUCCESS.heldItemTransformedTo(wig) : InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }
}
