/*
 * Smooths a facing rotation that switches between following the view yaw and holding an attack
 * aim, and computes aims for gun attacks. sample keeps state across calls: the last clock, the
 * blend start rotation, the target, the time the target changed, and whether an attack was active.
 * A change of mode or of attack aim starts a one-second blend from the rotation currently shown.
 * gunAim chooses the gun for the current hit from the attack's hit times and eases between two
 * guns' solved aims.
 */
package dev.carmen.core.model;

import dev.carmen.core.boss.RedWolfAiming;
import dev.carmen.core.boss.RedWolfCombatRules;

import java.util.function.IntFunction;

import org.joml.Vector3d;

public final class CrimsonScarFacing {
    public record Rotation(float yaw, float pitch) {
    }

    /**
     * NaN means sample has not run yet, which forces the reset branch on the first call.
     */
    private double clock = Double.NaN;
    private double changedAt;
    private Rotation from, target;
    private boolean attacking;
    private float lastViewYaw;

    public Rotation sample(double now, boolean action, boolean followView, float viewYaw,
                           float attackYaw, float attackPitch) {
        Rotation next = action ? new Rotation(attackYaw, attackPitch) :
                new Rotation(viewYaw, 0f);
        // The state resets on the first call, when time runs backwards, or after a gap of more
        // than 5 seconds. Setting changedAt one second back makes the blend weight 1 at once, so
        // the result snaps to next.
        if (Double.isNaN(clock) || now < clock || now - clock > 5) {
            target = next;
            from = next;
            changedAt = now - 1;
            attacking = action;
        } else {
            // Both ends of the blend turn with the view, so an ongoing blend stays fixed relative
            // to the view.
            if (followView) {
                float turn = delta(lastViewYaw, viewYaw);
                from = new Rotation(from.yaw + turn, from.pitch);
                target = new Rotation(target.yaw + turn, target.pitch);
            }
            // An aim change counts only while an attack continues and the yaw or pitch moves by
            // more than 1e-4 degrees.
            boolean aimChanged = action == attacking && action && (Math.abs(
                    delta(target.yaw, next.yaw)) > 1.0E-4 ||
                    Math.abs(target.pitch - next.pitch) > 1.0E-4);
            if (action != attacking || aimChanged) {
                // The new blend starts from the rotation currently shown, so switching mid-blend
                // causes no jump.
                from = interpolate(now);
                target = next;
                changedAt = now;
                attacking = action;
            } else if (!action) {
                // While idle, the target follows the view without restarting the blend.
                target = next;
            }
        }
        clock = now;
        lastViewYaw = viewYaw;
        return interpolate(now);
    }

    private Rotation interpolate(double now) {
        // Blends last one second; yaw takes the shorter way around through delta.
        float weight = (float) Math.clamp(now - changedAt, 0, 1);
        return new Rotation(from.yaw + delta(from.yaw, target.yaw) * weight,
                from.pitch + (target.pitch - from.pitch) * weight);
    }

    public static Rotation gunAim(RedWolfCombatRules.Attack attack, double time, float viewYaw,
                                  float viewPitch, double eyeHeight,
                                  IntFunction<RedWolfAiming.Gun> guns) {
        // Attacks other than SINGLE and TRIPLE face along the view yaw with zero pitch.
        if (attack != RedWolfCombatRules.Attack.SINGLE && attack != RedWolfCombatRules.Attack.TRIPLE) {
            return new Rotation(viewYaw, 0f);
        }
        double yaw = Math.toRadians(viewYaw), pitch = Math.toRadians(viewPitch);
        double range = attack.reach;
        // The aim point lies attack.reach along the view direction, raised by eyeHeight. For
        // example, yaw 0 and pitch 0 give (0, eyeHeight, reach).
        Vector3d point = new Vector3d(-Math.sin(yaw) * Math.cos(pitch) * range,
                eyeHeight - Math.sin(pitch) * range,
                Math.cos(yaw) * Math.cos(pitch) * range);
        int hit = 0;
        // Advance to the last hit whose start time has been reached.
        while (hit + 1 < attack.hitCount() && time >= attack.hit(hit + 1)) {
            hit++;
        }
        RedWolfAiming.Aim a = RedWolfAiming.solve(guns.apply(hit), point);
        // On the final hit, or at or before the current hit's time, the current gun's aim is used
        // alone.
        if (hit + 1 == attack.hitCount() || time <= attack.hit(hit)) {
            return new Rotation((float) Math.toDegrees(a.yaw()),
                    (float) Math.toDegrees(a.elevation()));
        }
        RedWolfAiming.Aim b = RedWolfAiming.solve(guns.apply(hit + 1), point);
        double w = (time - attack.hit(hit)) / (attack.hit(hit + 1) - attack.hit(hit));
        // Smoothstep easing: w = 0.25 becomes 0.15625, and 0.5 stays 0.5.
        w = w * w * (3 - 2 * w);
        float start = (float) Math.toDegrees(a.yaw());
        return new Rotation(start + delta(start, (float) Math.toDegrees(b.yaw())) * (float) w,
                (float) Math.toDegrees(a.elevation() + (b.elevation() - a.elevation()) * w));
    }

    private static float delta(float from, float to) {
        // Java's % keeps the sign of the dividend, so the result is folded into [-180, 180). For
        // example, from 350 to 10 gives -340, then 20.
        float angle = (to - from) % 360;
        if (angle >= 180) angle -= 360;
        if (angle < -180) angle += 360;
        return angle;
    }
}
