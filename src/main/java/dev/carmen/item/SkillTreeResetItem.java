/*
 * A consumable item that resets the server-side player data on a sneaking use; a plain use only
 * sends a hint message, and the item is spent only when PlayerDataManager.reset returns true.
 */
package dev.carmen.item;

import dev.carmen.core.player.PlayerDataManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class SkillTreeResetItem extends Item {
    public SkillTreeResetItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Clients, dead players and spectators get SUCCESS with no effect, so only a living,
        // non-spectating server player reaches the reset.
        if (!(player instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) return InteractionResult.SUCCESS;
        if (!p.isShiftKeyDown()) p.sendSystemMessage(Component.translatable("message.carmen.reset_hint"));
        else if (PlayerDataManager.reset(p)) p.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
