// Stand-in for NeoForge's event that decides whether a player's attack sweeps.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SweepAttackEvent extends PlayerEvent {
    private boolean sweeping;

    public SweepAttackEvent(Player player, Entity target, boolean sweeping) {
        super(player);
        this.sweeping = sweeping;
    }

    public boolean isSweeping() {
        return sweeping;
    }

    public void setSweeping(boolean sweeping) {
        this.sweeping = sweeping;
    }
}
