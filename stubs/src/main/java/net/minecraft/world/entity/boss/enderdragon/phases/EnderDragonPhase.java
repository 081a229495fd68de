// Stand-in for Minecraft's EnderDragonPhase: a named phase of the dragon's fight.
package net.minecraft.world.entity.boss.enderdragon.phases;

public final class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonPhaseInstance> HOLDING_PATTERN = new EnderDragonPhase<>("HoldingPattern");
    public static final EnderDragonPhase<DragonPhaseInstance> DYING = new EnderDragonPhase<>("Dying");

    private final String name;

    private EnderDragonPhase(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
