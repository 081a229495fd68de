/*
 * Spends one invitation to start the TAILOR boss challenge for a server player. After the life and
 * spectator checks, the server asks BossChallengeManager.checkEntry for a denial key; a non-empty
 * key is sent as a translated message and the use fails. Otherwise one item is shrunk and synced,
 * then start is called, and its boolean picks SUCCESS or FAIL.
 */
package dev.carmen.item;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Starts the Tailor challenge; the server validates every gate. */
public final class TailorInvitationItem extends Item {
    public TailorInvitationItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
        if (!(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;
        // Re-checks the held stack on the server, so a use goes on only while this item is in the
        // hand.
        if (!server.getItemInHand(hand).is(this)) return InteractionResult.FAIL;
        String denial = BossChallengeManager.checkEntry(server, BossChallengeKind.TAILOR);
        if (!denial.isEmpty()) {
            server.sendSystemMessage(Component.translatable(denial));
            return InteractionResult.FAIL;
        }
        // The invitation is consumed before the challenge starts.
        server.getItemInHand(hand).shrink(1);
        server.inventoryMenu.broadcastChanges();
        // If start returns false the invitation stays spent and FAIL is returned.
        return BossChallengeManager.start(server, BossChallengeKind.TAILOR)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
