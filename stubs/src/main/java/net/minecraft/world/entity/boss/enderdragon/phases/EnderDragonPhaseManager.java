// Stand-in for Minecraft's EnderDragonPhaseManager: holds and switches the dragon's phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhaseManager {
    private DragonPhaseInstance current = new DragonPhaseInstance(EnderDragonPhase.HOLDING_PATTERN);

    public DragonPhaseInstance getCurrentPhase() { return current; }
    public void setPhase(EnderDragonPhase<?> phase) { current = new DragonPhaseInstance(phase); }
}
