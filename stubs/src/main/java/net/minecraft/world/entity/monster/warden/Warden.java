// Stand-in for Minecraft's Warden: a monster that attacks whoever it is angriest at.
package net.minecraft.world.entity.monster.warden;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Keeps per-entity anger in its own AngerManagement and offers as a target only the angriest
 * living entity at 80 anger or more.
 */
public class Warden extends Monster {
    private static final int ANGRY = 80;
    private final AngerManagement angerManagement = new AngerManagement();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    public AngerManagement getAngerManagement() { return angerManagement; }

    public boolean canTargetEntity(Entity entity) {
        return entity instanceof LivingEntity living && living != this && living.isAlive() && !living.isInvulnerable()
                && !(entity instanceof Player player && (player.isSpectator() || player.isCreative()));
    }

    public void increaseAngerAt(Entity entity, int amount, boolean playSound) {
        // The sound flag is ignored here, whereas Minecraft's warden plays its listening sound
        // when asked to and the anger rises.
        if (!isNoAi() && canTargetEntity(entity)) angerManagement.increaseAnger(entity, amount);
    }

    public void clearAnger(Entity entity) {
        angerManagement.clearAnger(entity);
        if (getTarget() == entity) setTarget(null);
    }

    /** The entity the warden is angry enough at to attack. */
    public Optional<LivingEntity> getEntityAngryAt() {
        return angerManagement.getActiveEntity().filter(entity -> angerManagement.getActiveAnger(entity) >= ANGRY);
    }

    public void setAttackTarget(LivingEntity target) { setTarget(target); }
}
