package dev.carmen.core.summon;

/** Pure tuning and cadence rules for Carmen's controllable militia rabbits. */
public final class RabbitSquadRules {
    public static final float MAX_HEALTH = 40.0F;
    public static final double ARMOR = 15.0D;
    public static final float CARROT_HEAL = 10.0F;
    public static final float SHOT_DAMAGE = 8.0F;
    public static final double TARGET_RANGE = 48.0D;
    public static final double FOLLOW_DISTANCE = 6.0D;
    public static final double TELEPORT_DISTANCE = 12.0D;
    /**
     * The hold is twice the shot interval, so a rabbit firing steadily stays in its shooting pose
     * between shots.
     */
    public static final int SHOT_INTERVAL_TICKS = 10;
    public static final int SHOOTING_HOLD_TICKS = 20;

    /**
     * Muzzle position for an unturned, level body, relative to the feet.
     */
    public static final double MUZZLE_X = -0.3970670998096466D;
    public static final double MUZZLE_Y = 1.3478074073791504D;
    public static final double MUZZLE_Z = 1.052194595336914D;

    /** Height of the pivot the muzzle is pitched around when aiming. */
    public static final double AIM_PIVOT_Y = 0.75D;

    /** A position relative to the rabbit's feet. */
    public record Offset(double x, double y, double z) {}

    /** Muzzle position relative to the rabbit's feet for the given body yaw and pitch. */
    public static Offset muzzleOffset(float bodyYaw, float xRot) {
        // Pitch around the aim pivot first, then turn the result around the body by yaw.
        var pitch = Math.toRadians(xRot);
        var yaw = Math.toRadians(-bodyYaw);
        var armY = MUZZLE_Y - AIM_PIVOT_Y;
        var armZ = MUZZLE_Z;
        var aimY = armY * Math.cos(pitch) - armZ * Math.sin(pitch);
        var aimZ = armY * Math.sin(pitch) + armZ * Math.cos(pitch);
        // At yaw 0 and pitch 0 this returns exactly (MUZZLE_X, MUZZLE_Y, MUZZLE_Z), because aimY
        // equals armY and AIM_PIVOT_Y is added back.
        return new Offset(
                MUZZLE_X * Math.cos(yaw) + aimZ * Math.sin(yaw),
                AIM_PIVOT_Y + aimY,
                -MUZZLE_X * Math.sin(yaw) + aimZ * Math.cos(yaw));
    }

    public static boolean holdingShootingPose(long gameTime, long lastShotTick) {
        // A negative lastShotTick means no shot yet, and a clock behind the shot tick never
        // counts. A shot at tick 100 holds through tick 119.
        return lastShotTick >= 0 && gameTime >= lastShotTick && gameTime - lastShotTick < SHOOTING_HOLD_TICKS;
    }

    private RabbitSquadRules() {}
}
