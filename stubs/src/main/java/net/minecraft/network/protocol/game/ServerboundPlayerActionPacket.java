// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player action from the client; here only letting go of the used item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action) implements Packet<Object> {
    public enum Action {
        RELEASE_USE_ITEM
    }
}
