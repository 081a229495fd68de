// Stand-in for Minecraft's AbstractBoat: a boat entity.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractBoat extends Entity {
    public AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    public void setInitialPos(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit discards the boat here, unlike Minecraft, which adds up damage first.
        discard();
        return true;
    }
}
