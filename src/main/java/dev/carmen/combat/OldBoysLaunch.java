/*
 * Computes and applies launch velocities by simulating entity flight tick by tick with a fixed
 * drag model and bisecting for the starting speed that reaches a wanted height or distance.
 * verticalImpulse finds the upward speed whose ascent sums to a height, and flightTicks counts
 * ticks until the entity is back at launch height. impulse then finds the horizontal speed that
 * covers the distance in exactly those ticks. apply sets that result on a target, scaled by
 * knockback resistance, while verticalLaunch and scaleJumpHeight reuse the same ascent model.
 */
package dev.carmen.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class OldBoysLaunch {
    /**
     * Float 0.91F widened to double; horizontalDistance applies it on every tick after the first.
     */
    private static final double AIR_DRAG = 0.9100000262260437;
    /**
     * Per-tick vertical multiplier, applied after gravity is subtracted.
     */
    private static final double VERTICAL_DRAG = 0.9800000190734863;
    /**
     * Speeds below this count as stopped: ascents end, and small horizontal components snap to
     * zero.
     */
    private static final double STOP_SPEED = 0.003D;
    /**
     * Cap on ticks in each flight simulation, so extreme inputs end in an exception or cutoff
     * instead of looping on.
     */
    private static final int MAX_FLIGHT_TICKS = 4096;

    public static boolean apply(LivingEntity attacker, LivingEntity target, double height, double distance) {
        if (!Double.isFinite(height) || height <= 0 || !Double.isFinite(distance) || distance < 0) {
            throw new IllegalArgumentException("Launch requires a positive finite height and nonnegative finite distance");
        }
        // Knockback resistance of 1 or more means no launch; resistance 0.4 keeps 0.6 of the
        // impulse, vertical part included.
        double resistance = Math.clamp(1 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        if (resistance == 0) {
            return false;
        }
        Impulse impulse = impulse(target, MeleeRange.forward(attacker.getYRot()), height, distance);
        target.setDeltaMovement(impulse.movement().scale(resistance));
        target.needsSync = true;
        target.hurtMarked = true;
        // Scaling can leave the upward speed below the stop threshold, and then the target is
        // reported as not launched.
        return target.getDeltaMovement().y >= STOP_SPEED;
    }

    public record Impulse(Vec3 movement, int flightTicks) {
    }

    public record VerticalLaunch(double velocity, int apexTicks) {
    }

    public static VerticalLaunch verticalLaunch(double height, double gravity) {
        if (!Double.isFinite(height) || height < STOP_SPEED || !Double.isFinite(gravity) || gravity <= 0) {
            throw new IllegalArgumentException(
                    "Vertical launch requires height >= 0.003 and positive finite gravity");
        }
        // The max keeps the starting speed at least STOP_SPEED; apexTicks counts the ticks before
        // the speed falls below it.
        double velocity = Math.max(STOP_SPEED, verticalImpulse(height, gravity));
        double point = velocity;
        for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
            if (point < STOP_SPEED) {
                return new VerticalLaunch(velocity, tick);
            }
            point = (point - gravity) * VERTICAL_DRAG;
        }
        // Covers an ascent whose final allowed tick brings the speed below the threshold.
        if (point < STOP_SPEED) {
            return new VerticalLaunch(velocity, MAX_FLIGHT_TICKS);
        }
        throw new IllegalArgumentException("Vertical launch exceeds supported ascent duration");
    }

    public static Impulse impulse(LivingEntity target, Vec3 forward, double height, double distance) {
        if (!Double.isFinite(height) || height <= 0 || !Double.isFinite(distance) || distance < 0
                || forward == null || !Double.isFinite(forward.lengthSqr())
                || Math.abs(forward.y) > 1.0E-8D || Math.abs(forward.lengthSqr() - 1) > 1.0E-8D) {
            throw new IllegalArgumentException("Jump requires a horizontal unit direction and valid height/distance");
        }
        double gravity = target.getAttributeValue(Attributes.GRAVITY);
        // !(gravity > 0) is also true for NaN, so zero, negative, NaN and infinite gravity all
        // fall back to 0.08.
        if (!(gravity > 0) || !Double.isFinite(gravity)) {
            gravity = 0.08D;
        }
        double vertical = verticalImpulse(height, gravity);
        // The horizontal search uses the airtime of this vertical speed, so the distance is
        // covered by the time the target returns to launch height.
        int ticks = flightTicks(vertical, gravity);
        float firstFriction = 0.91F;
        // On the first tick the target still stands on its support block, so that block's friction
        // multiplies 0.91.
        if (target.onGround()) {
            BlockPos support = target.getBlockPosBelowThatAffectsMyMovement();
            firstFriction *= target.level().getBlockState(support).getFriction(target.level(), support, target);
        }
        double low = 0;
        double high = distance;
        // Horizontal distance grows with starting speed; distance works as the upper bound because
        // the first tick moves the full starting speed before friction.
        for (int i = 0; i < 48; i++) {
            double candidate = low + (high - low) / 2;
            if (horizontalDistance(forward, candidate, ticks, firstFriction, target instanceof Player) < distance) {
                low = candidate;
            } else {
                high = candidate;
            }
        }
        // Example: distance 0 keeps both bounds at 0, giving a purely vertical impulse.
        return new Impulse(forward.scale((low + high) / 2).add(0, vertical, 0), ticks);
    }

    public static double scaleJumpHeight(double velocity, double gravity, double multiplier) {
        if (!Double.isFinite(velocity) || !Double.isFinite(gravity) || !Double.isFinite(multiplier)
                || multiplier <= 0) {
            throw new IllegalArgumentException("Invalid jump height parameters");
        }
        // Non-positive velocity or gravity has no ascent to rescale, so the input is returned
        // unchanged.
        if (velocity <= 0 || gravity <= 0) {
            return velocity;
        }
        double height = 0;
        int tick = 0;
        for (double point = velocity; tick < MAX_FLIGHT_TICKS && point >= STOP_SPEED; tick++) {
            height += point;
            point = (point - gravity) * VERTICAL_DRAG;
        }
        // Scales apex height rather than speed: multiplier 2 returns the speed whose ascent sums
        // to twice the original height.
        return height > 0 ? verticalImpulse(height * multiplier, gravity) : velocity;
    }

    private static double verticalImpulse(double height, double gravity) {
        double low = 0;
        // A starting speed of at least height (and STOP_SPEED) climbs height on its first tick, so
        // max(1, height) brackets the answer.
        double high = Math.max(1, height);
        for (int i = 0; i < 48; i++) {
            double candidate = low + (high - low) / 2;
            double climbed = 0;
            int tick = 0;
            for (double point = candidate; tick < MAX_FLIGHT_TICKS && point >= STOP_SPEED; tick++) {
                climbed += point;
                point = (point - gravity) * VERTICAL_DRAG;
            }
            if (climbed < height) {
                low = candidate;
            } else {
                high = candidate;
            }
        }
        return low + (high - low) / 2;
    }

    private static int flightTicks(double verticalVelocity, double gravity) {
        double velocity = verticalVelocity;
        double elevation = 0;
        for (int ticks = 1; ticks <= MAX_FLIGHT_TICKS; ticks++) {
            // Snaps with the same threshold as the ascent model; a launch under 0.003 adds no
            // elevation and returns 1.
            if (Math.abs(velocity) < STOP_SPEED) {
                velocity = 0;
            }
            elevation += velocity;
            // The returned count includes the tick that brings the target back to launch height.
            if (elevation <= 0) {
                return ticks;
            }
            velocity = (velocity - gravity) * VERTICAL_DRAG;
        }
        throw new IllegalArgumentException("Launch exceeds supported flight duration");
    }

    private static double horizontalDistance(
            Vec3 forward, double initialSpeed, int ticks, double firstFriction, boolean player) {
        double velocityX = forward.x * initialSpeed;
        double velocityZ = forward.z * initialSpeed;
        double x = 0;
        double z = 0;
        double friction;
        for (int tick = 0; tick < ticks; tick++) {
            // Players snap both axes together once squared horizontal speed is under 9.0E-6, which
            // is 0.003 squared; other entities snap each axis separately against STOP_SPEED.
            if (player) {
                if (velocityX * velocityX + velocityZ * velocityZ < 9.0E-6D) {
                    velocityX = 0;
                    velocityZ = 0;
                }
            } else {
                if (Math.abs(velocityX) < STOP_SPEED) {
                    velocityX = 0;
                }
                if (Math.abs(velocityZ) < STOP_SPEED) {
                    velocityZ = 0;
                }
            }
            // Position moves before friction, so the first tick covers the full starting speed.
            x += velocityX;
            z += velocityZ;
            friction = tick == 0 ? firstFriction : AIR_DRAG;
            velocityX *= friction;
            velocityZ *= friction;
        }
        return Math.hypot(x, z);
    }

    private OldBoysLaunch() {
    }
}
