// Stand-in for NeoForge's payload context: who a payload is handled for (the sender on the server, the receiving player on the client side).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
