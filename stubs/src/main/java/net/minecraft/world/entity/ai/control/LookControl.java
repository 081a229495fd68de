// Stand-in for Minecraft's LookControl: turns a mob's head toward a position it wants to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    protected boolean resetXRotOnTick() { return true; }

    public void tick() {
        if (resetXRotOnTick()) mob.setXRot(0.0F);
    }
}
