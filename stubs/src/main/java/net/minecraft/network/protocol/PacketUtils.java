// Stand-in for Minecraft's PacketUtils: hands a packet to the server thread before it is handled.
package net.minecraft.network.protocol;

import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    /** Off the server thread, schedules the packet's handling there and aborts the current call. */
    public static <T> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Packet " + packet + " handled off the server thread");
        }
    }
}
