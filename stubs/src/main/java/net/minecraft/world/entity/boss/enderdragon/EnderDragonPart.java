// Stand-in for Minecraft's EnderDragonPart: a named hitbox of the dragon that passes damage to it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parent, String name) {
        super(parent);
        this.parentMob = parent;
        this.name = name;
    }

    @Override public boolean isPickable() { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return parentMob.hurt(level, this, source, amount);
    }
}
