/*
 * A drink tied to WellCheersVoyage. Use refuses to begin drinking while a voyage is pending for
 * the server player, and finishing the drink runs the inherited behaviour before requesting a
 * voyage. On the client the pending state is not checked and the inherited use runs.
 */
package dev.carmen.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A drinkable soda that requests a voyage when finished. */
public final class WellCheersSodaItem extends Item {
    public WellCheersSodaItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
        if (player instanceof ServerPlayer serverPlayer && WellCheersVoyage.isPending(serverPlayer)) {
            // Refuse drinking while a voyage is already pending.
            return InteractionResult.FAIL;
        }
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // A wrong or empty stack, or a dead or spectating user, gets the stack back unchanged,
        // with nothing consumed and no request.
        if (stack.isEmpty() || !stack.is(this) || !user.isAlive() || user.isSpectator()) return stack;
        ItemStack remainder = super.finishUsingItem(stack, level, user);
        // The request comes after super.finishUsingItem, so the inherited consumption has already
        // happened.
        if (user instanceof ServerPlayer player) WellCheersVoyage.request(player);
        return remainder;
    }
}
