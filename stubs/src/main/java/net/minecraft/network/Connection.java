// Stand-in for Minecraft's Connection: a network connection; nothing goes over a wire here.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private boolean connected = true;

    public Connection(PacketFlow receiving) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
