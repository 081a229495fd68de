/*
 * Grants 5,000 light fragments to the using server player by building an updated player data
 * record with CurrencyManager.add and committing it through PlayerDataManager. The item is spent
 * only outside creative mode. An ArithmeticException from the addition is reported as a balance
 * overflow.
 */
package dev.carmen.item;

import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Test item that grants light fragments when used. */
public final class TestLightFragmentItem extends Item {
    public TestLightFragmentItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) return InteractionResult.SUCCESS;
        try {
            // When add throws, commit and shrink are skipped, so neither the stored data nor the
            // item changes.
            CallOfCarmenPlayerData updated = CurrencyManager.add(
                    PlayerDataManager.get(p), "carmen:light_fragment", 5_000L);
            PlayerDataManager.commit(p, updated);
            // Creative players keep the item, so one can be used repeatedly.
            if (!p.isCreative()) p.getItemInHand(hand).shrink(1);
            p.sendSystemMessage(Component.translatable("message.carmen.test_fragments_added"));
        } catch (ArithmeticException e) {
            p.sendSystemMessage(Component.translatable("message.carmen.balance_overflow"));
        }
        return InteractionResult.SUCCESS;
    }
}
