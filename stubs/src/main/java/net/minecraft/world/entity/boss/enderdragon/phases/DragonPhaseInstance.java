// Stand-in for Minecraft's DragonPhaseInstance: the dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public record DragonPhaseInstance(EnderDragonPhase<? extends DragonPhaseInstance> getPhase) {
}
