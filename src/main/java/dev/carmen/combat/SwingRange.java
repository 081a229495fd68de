/*
 * Describes a swing by radius, angle, thickness and a roll about the aim direction, and turns an
 * eye pose into a SweepVolume with it.
 */
package dev.carmen.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record SwingRange(double radius, double degrees, double thickness, double rollDegrees) {
    public SwingRange { if (!Double.isFinite(radius) || radius <= 0 || !Double.isFinite(degrees) || degrees <= 0 || degrees > 180 || !Double.isFinite(thickness) || thickness <= 0 || !Double.isFinite(rollDegrees)) throw new IllegalArgumentException("Invalid swing range"); }

    /**
     * A 120-degree sector rolled 90 degrees, so it stands upright along the aim.
     */
    public static SwingRange vertical(double radius, double thickness) { return new SwingRange(radius, 120, thickness, 90); }

    public SweepVolume aimed(LivingEntity actor) {
        return at(actor.getEyePosition(), actor.getYRot(), actor.getXRot());
    }

    public SweepVolume at(Vec3 origin, float yaw, float pitch) {
        Vec3 horizontal = MeleeRange.forward(yaw);
        double horizontalRadians = Math.toRadians(pitch);
        double rollRadians = Math.toRadians(rollDegrees);
        Vec3 aimed = horizontal.scale(Math.cos(horizontalRadians)).add(0, -Math.sin(horizontalRadians), 0);
        Vec3 sector = new Vec3(horizontal.z, 0, -horizontal.x);
        Vec3 normal = aimed.cross(sector);
        // Roll turns the horizontal side axis about aimed toward the normal. At 0 the sector is
        // horizontal, as in SweepVolume.at; at 90, right becomes the old normal and the sector
        // lies in the vertical plane through aimed. Thickness is halved because SweepVolume takes
        // a half-thickness.
        Vec3 right = sector.scale(Math.cos(rollRadians)).add(normal.scale(Math.sin(rollRadians)));
        return new SweepVolume(origin, aimed, right, aimed.cross(right), radius, degrees,
                thickness / 2);
    }
}
