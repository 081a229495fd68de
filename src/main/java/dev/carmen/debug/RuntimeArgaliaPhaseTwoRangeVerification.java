/*
 * Runs boundary checks against the three ArgaliaPhaseTwoRange hit tests (the overhead sector, the
 * expanding ground wave and the eruption rings) and records each result through the shared
 * report's check method. verify is the entry point. The overhead checks run once with their own
 * centers. The wave and eruption checks each run twice: once at the origin and once at a point
 * thirty million blocks out, so the same relative offsets also exercise large absolute
 * coordinates. Probe boxes are built through box, which shifts ground-relative offsets to
 * whichever ground point is under test.
 */
package dev.carmen.debug;

import dev.carmen.combat.ArgaliaPhaseTwoRange;
import dev.carmen.combat.MeleeRange;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class RuntimeArgaliaPhaseTwoRangeVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeArgaliaPhaseTwoRangeVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify() {
        verifyOverhead();
        // The far ground point repeats identical relative geometry, so any check that passes near
        // the origin but fails here points to coordinate precision loss.
        for (Vec3 ground : new Vec3[]{Vec3.ZERO, new Vec3(30_000_000.0, 70.0, -30_000_000.0)}) {
            verifyWaves(ground);
            verifyEruption(ground);
        }
    }

    private void verifyOverhead() {
        Vec3 center = new Vec3(20.0, 70.0, -40.0);
        for (float yaw : new float[]{0.0F, 45.0F, 90.0F, 180.0F}) {
            Vec3 forward = MeleeRange.forward(yaw);
            // right is forward turned a quarter turn in the horizontal plane. For forward (0,0,1)
            // it gives (1,0,0).
            Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
            // Each sample: radius, angle from vertical in degrees, sideways offset, expected hit (1.0 = hit).
            for (double[] sample : new double[][]{
                    {8.0, -0.1, 0.0, 0.0}, {8.0, 0.0, 0.0, 1.0}, {8.0, 99.9, 0.0, 1.0}, {8.0, 100.1, 0.0, 0.0},
                    {15.99, 45.0, 0.0, 1.0}, {16.01, 45.0, 0.0, 0.0},
                    {8.0, 45.0, 2.99, 1.0}, {8.0, 45.0, 3.01, 0.0}}) {
                // The sample point lies in the vertical plane through forward, at
                // radius·sin(angle) ahead and radius·cos(angle) up, then shifted sideways. For
                // example, radius 8 at angle 0 is 8 blocks straight up. At 100.1 degrees the point
                // has dipped below horizontal, past the sector edge the samples expect at 100.
                double angle = Math.toRadians(sample[1]);
                Vec3 point = center.add(forward.scale(sample[0] * Math.sin(angle)))
                        .add(0.0, sample[0] * Math.cos(angle), 0.0).add(right.scale(sample[2]));
                // The point is inflated by 0.001 because overhead takes a box, not a point.
                report.check(ArgaliaPhaseTwoRange.overhead(
                                new AABB(point, point).inflate(0.001), center, forward) == (sample[3] == 1.0),
                        "Overhead keeps the filled sixteen-block, hundred-degree sector and six-block thickness at yaw="
                                + yaw + ", radius/angle/side=" + sample[0] + "/" + sample[1] + "/" + sample[2]);
            }
        }

        Vec3 forward = new Vec3(0.0, 0.0, 1.0);
        // The first box spans z 15.99 to 16.1. Its center at z≈16.05 lies outside the
        // sixteen-block radius, but its near face does not.
        report.check(ArgaliaPhaseTwoRange.overhead(new AABB(-4.0, -1.0, 15.99, 4.0, 1.0, 16.1), Vec3.ZERO, forward)
                        && ArgaliaPhaseTwoRange.overhead(new AABB(-0.1, 5.0, -0.1, 0.1, 6.0, 0.1), Vec3.ZERO, forward),
                "Overhead hits partial radial and angular box overlap even when the center or corners miss");
        // The point (3,0,16) sits exactly on the radius and the three-block side face at once. The
        // check expects contact to count and a 0.001 sideways step to miss.
        report.check(ArgaliaPhaseTwoRange.overhead(new AABB(3.0, 0.0, 16.0, 3.0, 0.0, 16.0), Vec3.ZERO, forward)
                        && !ArgaliaPhaseTwoRange.overhead(new AABB(3.001, 0.0, 16.0, 3.001, 0.0, 16.0), Vec3.ZERO, forward),
                "Overhead radial and side boundaries include contact but exclude a separated side face");
        // With diagonal forward, the side offset is 0.707·(x−z) and the forward offset is
        // 0.707·(x+z). The box's separate projections (nearest forward ≈15.84, nearest side ≈2.55)
        // both fit. Clipping to side ≤3 leaves the nearest forward distance at ≈16.23, which
        // misses. Shifted 0.4 in −x, that distance drops to ≈15.67 and hits.
        Vec3 diagonal = new Vec3(1.0, 0.0, 1.0).normalize();
        AABB falseOverlap = new AABB(13.6, -0.01, 8.8, 14.6, 0.01, 10.0);
        report.check(!ArgaliaPhaseTwoRange.overhead(falseOverlap, Vec3.ZERO, diagonal)
                        && ArgaliaPhaseTwoRange.overhead(falseOverlap.move(-0.4, 0.0, 0.0), Vec3.ZERO, diagonal),
                "Overhead clips the side slab before testing the disk, preventing separate projections from creating a hit");
        // The same clipped-slab case is moved by the distant offset, both box and center, to
        // confirm the ≈16.23 vs ≈15.67 decision survives there.
        Vec3 distant = new Vec3(30_000_000.0, 70.0, -30_000_000.0);
        report.check(!ArgaliaPhaseTwoRange.overhead(falseOverlap.move(distant), distant, diagonal)
                        && ArgaliaPhaseTwoRange.overhead(falseOverlap.move(-0.4, 0.0, 0.0).move(distant), distant, diagonal),
                "The clipped overhead volume preserves edge decisions at large world coordinates");
    }

    private void verifyWaves(Vec3 ground) {
        // The last two arguments act as the radius interval swept this tick. A box near 10 lies
        // within 8–12, while one near 7 is behind the inner edge.
        report.check(ArgaliaPhaseTwoRange.wave(box(ground, -0.3, 0.0, 9.7, 0.3, 0.4, 10.3), ground, 8.0, 12.0)
                        && !ArgaliaPhaseTwoRange.wave(box(ground, -0.3, 0.0, 6.7, 0.3, 0.4, 7.3), ground, 8.0, 12.0),
                "A fast outward wave hits the swept interval without damaging boxes already inside its wake");
        // The box's center is at radius 0 and its corners are beyond 12, yet its long faces cross
        // the 8–10 band.
        report.check(ArgaliaPhaseTwoRange.wave(box(ground, -12.0, 0.1, -0.1, 12.0, 0.4, 0.1), ground, 8.0, 10.0),
                "Wave intersection finds a box face even with its center inside and all corners outside the annulus");
        // A box touching y 0.5 exactly still hits. Lifting the bottom to 0.501, or dropping the
        // top to −0.001, misses.
        report.check(ArgaliaPhaseTwoRange.wave(box(ground, 0.0, 0.5, 10.0, 0.0, 0.5, 10.0), ground, 9.0, 11.0)
                        && !ArgaliaPhaseTwoRange.wave(box(ground, -0.1, 0.501, 9.9, 0.1, 2.0, 10.1), ground, 9.0, 11.0)
                        && !ArgaliaPhaseTwoRange.wave(box(ground, -0.1, -2.0, 9.9, 0.1, -0.001, 10.1), ground, 9.0, 11.0),
                "Waves occupy only the ground-to-half-block slab, so a clear jump avoids them");
        // The interval 47–49 is cut at 48, so a point at 48 hits and one at 48.01 does not. An
        // interval wholly past 48 hits nothing.
        report.check(ArgaliaPhaseTwoRange.wave(box(ground, 0.0, 0.0, 48.0, 0.0, 0.4, 48.0), ground, 47.0, 49.0)
                        && !ArgaliaPhaseTwoRange.wave(box(ground, 0.0, 0.0, 48.01, 0.0, 0.4, 48.01), ground, 47.0, 49.0)
                        && !ArgaliaPhaseTwoRange.wave(box(ground, 0.0, 0.0, 49.5, 0.0, 0.4, 49.5), ground, 49.0, 50.0),
                "Wave sweeps stop at forty-eight blocks even when one tick crosses the endpoint");
        // A wholly negative interval stands for a wave not yet emitted.
        report.check(!ArgaliaPhaseTwoRange.wave(box(ground, -0.1, 0.0, -0.1, 0.1, 0.4, 0.1), ground, -1.0, -0.1)
                        && ArgaliaPhaseTwoRange.wave(box(ground, -0.1, 0.0, -0.1, 0.1, 0.4, 0.1), ground, -0.1, 0.4),
                "Unemitted waves cannot hit; the first emitted sweep includes the center");
    }

    private void verifyEruption(Vec3 ground) {
        // Each sample: radius, expected hit (1.0 = hit).
        for (double[] sample : new double[][]{
                {2.0, 0.0}, {8.0, 1.0}, {14.0, 0.0}, {22.0, 1.0}, {30.0, 0.0}, {40.0, 1.0}, {50.0, 0.0}}) {
            // A 0.6-wide, 1.8-tall box is centered at each radius on the +z axis. The radii
            // alternate: 2, 14 and 30 are safe, 8, 22 and 40 are danger, and 50 is outside.
            report.check(ArgaliaPhaseTwoRange.eruption(
                            box(ground, -0.3, 0.0, sample[0] - 0.3, 0.3, 1.8, sample[0] + 0.3), ground)
                            == (sample[1] == 1.0),
                    "Eruption distinguishes all three safe regions, all three danger rings and outside the field at radius="
                            + sample[0]);
        }
        // The first ring's edges lie between 3.9 and 4.1 and between 11.9 and 12.1. The paired
        // boxes pin those bounds.
        report.check(ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, 1.0, 3.9, 0.1, 3.0, 4.1), ground)
                        && !ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, 1.0, 3.8, 0.1, 3.0, 3.9), ground)
                        && ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, 1.0, 11.9, 0.1, 3.0, 12.1), ground)
                        && !ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, 1.0, 12.1, 0.1, 3.0, 12.2), ground),
                "Eruption uses actual collision-box overlap at both edges of a danger ring");
        // A point exactly at height 20 still hits. A box starting at 20.001, or ending at −0.001,
        // misses.
        report.check(ArgaliaPhaseTwoRange.eruption(box(ground, 0.0, 20.0, 8.0, 0.0, 20.0, 8.0), ground)
                        && !ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, 20.001, 7.9, 0.1, 22.0, 8.1), ground)
                        && !ArgaliaPhaseTwoRange.eruption(box(ground, -0.1, -2.0, 7.9, 0.1, -0.001, 8.1), ground),
                "Eruption extends twenty blocks above the ground and rejects boxes entirely above or below the column");
    }

    /**
     * Offsets are relative to origin, so one box literal serves every ground point.
     */
    private static AABB box(Vec3 origin, double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).move(origin);
    }
}
