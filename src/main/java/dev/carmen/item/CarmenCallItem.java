/*
 * Trades light fragments for a Carmen badge on the server. The player must hold this item and have
 * a "carmen:light_fragment" balance of at least 10. The held stack is then replaced by one badge,
 * and 10 fragments are spent and committed to the player's data. Every path returns SUCCESS,
 * including client calls, failed checks and the message shown when the balance is short.
 */
package dev.carmen.item;

import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.CarmenBadgeEvents;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CarmenCallItem extends Item {
    public static final String CURRENCY = "carmen:light_fragment";
    public CarmenCallItem(Item.Properties properties) { super(properties); }
    @Override public InteractionResult use(Level level, Player user, InteractionHand hand) {
        if (!(user instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
                || !player.getItemInHand(hand).is(this)) return InteractionResult.SUCCESS;
        CallOfCarmenPlayerData data = PlayerDataManager.get(player);
        // The threshold matches the 10 fragments spent below, so the spend never exceeds the
        // balance checked here.
        if (data.balance(CURRENCY) < 10L) {
            player.sendSystemMessage(Component.translatable("message.carmen.carmen_call_waiting")); return InteractionResult.SUCCESS;
        }
        CarmenBadgeEvents.canEarnFragments(player);
        // Replaces the whole held stack with one badge, whatever the stack's count.
        player.setItemInHand(hand, new ItemStack(ModItems.CARMEN_BADGE.get()));
        // CurrencyManager.spend works on the loaded data, and commit then saves the result for the
        // player.
        PlayerDataManager.commit(player, CurrencyManager.spend(data, Map.of(CURRENCY, 10L)));
        player.inventoryMenu.broadcastChanges(); return InteractionResult.SUCCESS;
    }
}
