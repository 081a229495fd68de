// Stand-in for Minecraft's MoveControl: turns a mob toward a wanted position and sets its walking input.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public double getWantedX() { return wantedX; }
    public double getWantedZ() { return wantedZ; }

    /**
     * The y argument is ignored in this stub, unlike Minecraft's MoveControl, which keeps a wanted
     * height that its tick checks and jumps toward.
     */
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void setWait() { operation = Operation.WAIT; }

    /** Faces the wanted position (at most 90 degrees a tick) and walks forward at the modified speed. */
    public void tick() {
        if (operation == Operation.MOVE_TO || operation == Operation.JUMPING) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            if (dx * dx + dz * dz < 2.5E-7D) {
                mob.setZza(0.0F);
                return;
            }
            float wantedYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), wantedYaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.clamp(diff, -max, max);
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
