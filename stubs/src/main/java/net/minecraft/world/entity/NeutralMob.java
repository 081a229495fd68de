// Stand-in for Minecraft's NeutralMob: a mob that can hold a grudge against a target.
package net.minecraft.world.entity;

public interface NeutralMob {
    EntityReference<LivingEntity> getPersistentAngerTarget();

    void setPersistentAngerTarget(EntityReference<LivingEntity> target);

    void setPersistentAngerEndTime(long time);
}
