// Stand-in for Minecraft's ExperienceOrb: an orb holding an amount of experience.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }

    /** Gives its experience to the player, unless the player picked one up too recently. */
    @Override
    public void playerTouch(Player player) {
        if (player.takeXpDelay > 0 || isRemoved()) return;
        player.takeXpDelay = 2;
        player.giveExperiencePoints(value);
        discard();
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }
}
