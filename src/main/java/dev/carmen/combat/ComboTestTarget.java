/*
 * After each entity tick, gives a server-side zombie that is alive, AI-free, not riding, not
 * stunned and tagged with TAG one travel step with zero input.
 */
package dev.carmen.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/// After each tick, runs a zero-input movement step for a tagged, no-AI, unstunned test zombie.
public final class ComboTestTarget {
    /**
     * Entity tag that a zombie needs before afterTick moves it.
     */
    public static final String TAG = "carmen:combo_test_target";

    private ComboTestTarget() {
    }

    public static void afterTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof Zombie zombie && zombie.level() instanceof ServerLevel
                && zombie.isAlive() && zombie.isNoAi() && !zombie.isPassenger()
                && !ZelkovaStatusEffects.isStunned(zombie) && zombie.entityTags().contains(TAG))
            zombie.travel(Vec3.ZERO);
    }
}
