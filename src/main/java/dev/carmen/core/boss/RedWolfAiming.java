/*
 * Computes a gun aim for a target given in a frame whose origin lies on the vertical yaw axis.
 * solve first finds the yaw that lines the offset muzzle up with the target horizontally, then the
 * elevation about the grip, and passes both to transform. transform pitches the muzzle and axis
 * about a horizontal axis through the grip, then yaws them. The returned Aim holds new vectors;
 * the gun's vectors are only read.
 */
package dev.carmen.core.boss;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Solves the yaw and elevation that point a gun's muzzle axis at a target.
 *
 * <p>The yaw is solved first in the horizontal plane; the elevation is then solved from the
 * remaining vertical equation around the grip.
 */
public final class RedWolfAiming {
    private RedWolfAiming() {
    }

    public record Gun(Vector3d muzzle, Vector3d axis, Vector3d grip) {
    }

    public record Aim(double yaw, double elevation, Vector3d muzzle, Vector3d axis) {
    }

    public static Aim solve(Gun gun, Vector3d target) {
        double yawMuzzle = Math.atan2(gun.axis.x, gun.axis.z);
        // The 1e-9 floors keep the divisions finite when the target lies on the yaw axis, and
        // clamping keeps asin defined when the target is nearer than the muzzle's offset.
        double rigRange = Math.max(1.0e-9, Math.hypot(target.x, target.z));
        // This is the muzzle's sideways offset once the axis heading is removed; deflection turns
        // the aim by the angle that offset subtends at the target's horizontal range.
        double muzzleInRigX = gun.muzzle.x * Math.cos(yawMuzzle) - gun.muzzle.z * Math.sin(yawMuzzle);
        double deflection = Math.asin(Math.clamp(muzzleInRigX / rigRange, -1.0, 1.0));
        double yaw = Math.atan2(-target.x, target.z) + yawMuzzle + deflection;

        // Undoes the chosen yaw so the target sits in the unyawed gun frame relative to the grip,
        // then splits it into forward distance along the axis heading and height.
        Vector3d unyawed = rotate(target, -yaw).sub(gun.grip);
        Vector3d horizontal = new Vector3d(gun.axis.x, 0.0, gun.axis.z).normalize();
        double forward = unyawed.dot(horizontal);
        double vertical = unyawed.y;
        double range = Math.max(1.0e-9, Math.hypot(forward, vertical));
        double axisPitch = Math.atan2(gun.axis.y, Math.hypot(gun.axis.x, gun.axis.z));

        Vector3d muzzleOffset = new Vector3d(gun.muzzle).sub(gun.grip);
        // This is the muzzle's height off the tilted axis through the grip. launch corrects the
        // elevation for it as deflection does for yaw, and axisPitch is subtracted because
        // transform adds elevation on top of the axis's own pitch.
        double muzzleVertical = muzzleOffset.y * Math.cos(axisPitch) - muzzleOffset.dot(horizontal) * Math.sin(axisPitch);
        double launch = Math.asin(Math.clamp(muzzleVertical / range, -1.0, 1.0));
        double elevation = Math.atan2(vertical, forward) - launch - axisPitch;

        return transform(gun, yaw, elevation);
    }

    public static Aim transform(Gun gun, double yaw, double elevation) {
        // The pitch axis is horizontal and perpendicular to the gun axis; rotating about the grip
        // keeps the grip fixed while the muzzle swings.
        Vector3d horizontal = new Vector3d(-gun.axis.z, 0.0, gun.axis.x).normalize();
        Quaterniond rotation = new Quaterniond().rotationAxis(elevation, horizontal.x, horizontal.y, horizontal.z);
        Vector3d pitchedMuzzle = rotation.transform(new Vector3d(gun.muzzle).sub(gun.grip)).add(gun.grip);
        Vector3d pitchedAxis = rotation.transform(new Vector3d(gun.axis)).normalize();
        return new Aim(yaw, elevation, rotate(pitchedMuzzle, yaw), rotate(pitchedAxis, yaw));
    }

    /**
     * Rotates about +Y in the x-z plane: a yaw of π/2 maps (1, 0, 0) to (0, 0, 1).
     */
    private static Vector3d rotate(Vector3d point, double yaw) {
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        return new Vector3d(
                cosine * point.x - sine * point.z,
                point.y,
                sine * point.x + cosine * point.z);
    }
}
