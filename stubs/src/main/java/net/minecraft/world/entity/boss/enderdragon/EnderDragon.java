// Stand-in for Minecraft's EnderDragon: a boss hit through its parts, with a fight phase.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;
    private final EnderDragonPart body;
    private final EnderDragonPart[] subEntities;
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager();

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        head = new EnderDragonPart(this, "head");
        body = new EnderDragonPart(this, "body");
        // This stub has only a head and a body, while Minecraft's dragon has eight parts,
        // including a neck, tail segments and wings.
        subEntities = new EnderDragonPart[] {head, body};
    }

    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public EnderDragonPart[] getParts() { return subEntities; }

    /** A hit on a part other than the head counts a quarter (at least one point); the dying dragon takes none. */
    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        if (phaseManager.getCurrentPhase().getPhase() == EnderDragonPhase.DYING) return false;
        if (part != head) amount = amount / 4.0F + Math.min(amount, 1.0F);
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return hurt(level, body, source, amount);
    }
}
