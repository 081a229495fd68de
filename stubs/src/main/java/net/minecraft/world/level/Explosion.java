// Stand-in for Minecraft's Explosion: an explosion's centre and the damage it deals.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Vec3 center();

    DamageSource getDamageSource();

    enum BlockInteraction {
        KEEP
    }
}
