/*
 * Consumes one box per server-side use and gives one random food stack. rollReward first chooses
 * between the special mod foods and the vanilla food list, then picks a uniformly random item from
 * that list. When the used box was the last in its stack, the reward replaces it in the hand;
 * otherwise it goes back into the inventory.
 */
package dev.carmen.item;

import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Opens into one random food item. */
public final class UCorpPreservationBoxItem extends Item {
    public UCorpPreservationBoxItem(Properties properties) { super(properties); }

    /** Vanilla and special food pools the box draws from. */
    private static final class FoodPool {
        /**
         * Twenty-four vanilla foods, each equally likely once the vanilla list is chosen.
         */
        private static final List<Item> ITEMS = List.of(
                Items.APPLE, Items.BREAD, Items.CARROT, Items.GOLDEN_CARROT,
                Items.POTATO, Items.BAKED_POTATO, Items.BEETROOT, Items.DRIED_KELP,
                Items.MELON_SLICE, Items.SWEET_BERRIES, Items.GLOW_BERRIES, Items.COOKIE,
                Items.PUMPKIN_PIE, Items.HONEY_BOTTLE, Items.MUSHROOM_STEW,
                Items.BEETROOT_SOUP, Items.RABBIT_STEW, Items.COOKED_BEEF,
                Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN, Items.COOKED_MUTTON,
                Items.COOKED_RABBIT, Items.COOKED_COD, Items.COOKED_SALMON);
        /**
         * The get calls on these item holders run only when FoodPool is first accessed, because a
         * nested class is initialised lazily rather than when the outer item class loads.
         */
        private static final List<Item> SPECIAL_ITEMS = List.of(
                ModItems.HOT_SCALLION_PANCAKE.get(),
                ModItems.WELL_CHEERS_SODA.get(),
                ModItems.DRY_CHICKEN_BREAST.get(),
                ModItems.JUICY_CHICKEN_DRUMETTE.get(),
                ModItems.EUNBONG_FRIED_CHICKEN_BUCKET.get(),
                ModItems.SARDINE_WHALE_ICE_CREAM.get());
    }

    public static List<Item> vanillaFoods() { return FoodPool.ITEMS; }

    /** 15% table gives a special; the other 85% rolls the vanilla pool. */
    public static ItemStack rollReward(RandomSource random) {
        // nextInt(100) yields 0 to 99, so 0 to 14 picks the six specials at 2.5% each; the other
        // 85% spreads over 24 vanilla foods at about 3.5% each.
        List<Item> foods = random.nextInt(100) < 15
                ? FoodPool.SPECIAL_ITEMS : vanillaFoods();
        return new ItemStack(foods.get(random.nextInt(foods.size())));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || stack.isEmpty() || !stack.is(this)) {
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack reward = rollReward(serverPlayer.getRandom());
            stack.shrink(1);
            // For the last box the reward takes the emptied hand slot through
            // heldItemTransformedTo, and the early return keeps it from also being placed in the
            // inventory.
            if (stack.isEmpty()) return InteractionResult.SUCCESS.heldItemTransformedTo(reward);
            player.getInventory().placeItemBackInInventory(reward);
            player.inventoryMenu.broadcastChanges();
        }
        return InteractionResult.SUCCESS;
    }
}
