// Stand-in for NeoForge's event posted after the local player's movement input is read; listeners may change it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class MovementInputUpdateEvent extends Event {
    private final Player player;
    private final ClientInput input;

    public MovementInputUpdateEvent(Player player, ClientInput input) {
        this.player = player;
        this.input = input;
    }

    public Player getEntity() {
        return player;
    }

    public ClientInput getInput() {
        return input;
    }
}
