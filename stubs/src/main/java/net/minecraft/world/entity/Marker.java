// Stand-in for Minecraft's Marker: an invisible entity that only holds a position and data.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
