// Stand-in for Minecraft's Slime: a mob whose size scales its box and health.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public int getSize() { return size; }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.clamp(size, 1, 127);
        setPos(getX(), getY(), getZ());
        // Only health follows size in this stub, while Minecraft's slime also sets its movement
        // speed and attack damage from size.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(this.size * this.size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override protected AABB makeBoundingBox(Vec3 pos) {
        double half = getType().getWidth() * size / 2.0D;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + getType().getHeight() * size, pos.z + half);
    }
}
