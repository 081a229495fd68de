// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player action from the client; here starting to break a block and letting go of the used item.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<Object> {
    /** An action on no block, as the release is sent. */
    public ServerboundPlayerActionPacket(Action action) {
        this(action, BlockPos.ZERO, Direction.DOWN);
    }

    public enum Action {
        START_DESTROY_BLOCK, RELEASE_USE_ITEM
    }
}
