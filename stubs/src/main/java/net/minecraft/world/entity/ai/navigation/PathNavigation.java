// Stand-in for Minecraft's PathNavigation: straight-line travel to a target position (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }

    public void stop() { target = null; }
    public boolean isDone() { return target == null; }
    public BlockPos getTargetPos() { return target == null ? null : BlockPos.containing(target); }
    public Vec3 getPath() { return target; }

    /** Hands the target to the move control until the mob is within half a block of it. */
    public void tick() {
        if (target == null) return;
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25D) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
}
