// Stand-in for Minecraft's ClientboundContainerSetDataPacket: one menu data slot's new value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerSetDataPacket implements Packet<Object> {
    private final int containerId;
    private final int id;
    /**
     * The value stays a full int here. Minecraft sends the data id and value as shorts, so a value
     * outside that range would reach its clients changed.
     */
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    public int getContainerId() { return containerId; }
    public int getId() { return id; }
    public int getValue() { return value; }
}
