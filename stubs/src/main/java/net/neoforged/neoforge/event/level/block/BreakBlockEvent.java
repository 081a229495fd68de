// Stand-in for NeoForge's event posted before a player breaks a block; it is the break event the hooks post.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BreakBlockEvent extends BlockEvent.BreakEvent {
    private boolean notifyClient = true;

    public BreakBlockEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state, player);
    }

    /** Whether a cancelled break sends the real block back to the client, undoing its prediction. */
    public boolean shouldNotifyClient() {
        return notifyClient;
    }

    public void setNotifyClient(boolean notifyClient) {
        this.notifyClient = notifyClient;
    }
}
