// Stand-in for Minecraft's Zombie: a hostile mob that may be a baby.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) { this(EntityType.ZOMBIE, level); }

    @Override public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }
}
