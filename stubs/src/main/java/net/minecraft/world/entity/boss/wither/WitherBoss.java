// Stand-in for Minecraft's WitherBoss: a boss that cannot be hurt while its spawn timer runs.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public void setInvulnerableTicks(int ticks) { invulnerableTicks = ticks; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, this stub also blocks damage that bypasses invulnerability while the
        // timer runs.
        return invulnerableTicks <= 0 && super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        if (invulnerableTicks > 0) invulnerableTicks--;
        super.tick();
    }
}
