package dev.carmen.item;

import dev.carmen.inventory.AbnormalityBookMenu;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Abnormality Book. Worn in its curio slot it casts pages; used from the hand it opens the
 * page collection menu, with the slot that holds the book locked.
 */
public final class AbnormalityBookItem extends Item {
    public AbnormalityBookItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack book = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || !book.is(this) || book.getCount() != 1) return InteractionResult.FAIL;
        // Only the server opens the menu; both sides return SUCCESS.
        if (!level.isClientSide()) {
            int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, owner) -> new AbnormalityBookMenu(id, inventory, slot), book.getHoverName()));
        }
        return InteractionResult.SUCCESS;
    }
}
