// Stand-in for NeoForge's CommonHooks: the block break hook, which posts the break event.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Posts the break event for a player about to break a block; spectators and adventurers start cancelled. */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
        if (gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE)
            event.setCanceled(true);
        return NeoForge.EVENT_BUS.post(event);
    }
}
