// Stand-in for Minecraft's ClientboundLevelEventPacket: a numbered world event at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelEventPacket implements Packet<Object> {
    private final int type;
    private final BlockPos pos;
    private final int data;
    /**
     * The global flag is stored, but this stub has no getter for it, unlike Minecraft, which
     * exposes it through isGlobalEvent().
     */
    private final boolean globalEvent;

    public ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) {
        this.type = type;
        this.pos = pos;
        this.data = data;
        this.globalEvent = globalEvent;
    }

    public int getType() { return type; }
    public BlockPos getPos() { return pos; }
    public int getData() { return data; }
}
