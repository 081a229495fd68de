package dev.carmen.item;

import dev.carmen.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Carmen's badge: using it opens the skill screen, which the server asks for with an open snapshot. */
public final class CarmenBadgeItem extends Item {
    public CarmenBadgeItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        if (user instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()
                && player.getItemInHand(hand).is(this)) {
            // The catalog goes with it, so the screen opens on the current skills and shops.
            NetworkHandler.sync(player, true, true, "");
        }
        return InteractionResult.SUCCESS;
    }
}
