/*
 * Uses the ampule for a living, non-spectator player holding it. On the server it applies
 * KCorpAmpuleEffects, spends one ampule unless the player is in creative mode, and pushes the
 * change out. Both sides return SUCCESS, and a failed check returns FAIL.
 */
package dev.carmen.item;

import dev.carmen.core.ability.KCorpAmpuleEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** K Corp ampule: each use heals through KCorpAmpuleEffects and spends one ampule. */
public final class KCorpAmpuleItem extends Item {
    public KCorpAmpuleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isAlive() || player.isSpectator() || !player.getItemInHand(hand).is(this)) return InteractionResult.FAIL;
        // The client also reaches SUCCESS but changes nothing, because the effect and the count
        // belong to the server.
        if (player instanceof ServerPlayer p) {
            KCorpAmpuleEffects.use(p);
            // Creative players keep the ampule.
            if (!p.isCreative()) p.getItemInHand(hand).shrink(1);
            // Pushes the shrunken stack's slot out after the shrink.
            p.inventoryMenu.broadcastChanges();
        }
        return InteractionResult.SUCCESS;
    }
}
