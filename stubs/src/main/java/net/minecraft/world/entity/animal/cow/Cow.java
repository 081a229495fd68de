// Stand-in for Minecraft's Cow: a plain animal.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cow extends PathfinderMob {
    /**
     * This stub keeps a plain flag, where Minecraft derives babyhood from the animal's age.
     */
    private boolean baby;

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }
}
