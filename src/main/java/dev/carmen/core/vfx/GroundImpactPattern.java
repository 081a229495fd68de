/*
 * Plans a ground-impact burst as a list of puffs: one center puff, then one puff per ring along
 * each spoke direction, placed at that ring's fraction of the radius. Each spoke is walked outward
 * in steps of at most 0.20, asking the terrain for the height at each point and passing the
 * previous height as a hint. A step whose height is not finite, changes by more than maxStep, or
 * drifts more than maxHeightDifference from the source y ends that spoke, and its remaining rings
 * are dropped. The Random is seeded, so equal inputs give the same layout. The result is sorted by
 * delay and cannot be modified.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/** Bounded deterministic projection of one burst onto a shared ground height field. */
public final class GroundImpactPattern {
    public static final double MAX_RADIUS = 15;

    @FunctionalInterface
    public interface SurfaceHeight {
        double find(double x, double z, double sourceY);
    }

    public record Puff(double x, double y, double z, int delayTicks, boolean center) {
    }

    public static List<Puff> plan(GroundImpactProfile profile, double x, double y, double z, double radius,
                                  double yawRadians, long seed, SurfaceHeight terrain) {
        if (!Double.isFinite(radius) || radius <= 0 || radius > MAX_RADIUS) {
            throw new IllegalArgumentException("Invalid impact radius");
        }
        ArrayList<Puff> result = new ArrayList<>();
        // The center puff always comes first, with delay 0. Ring delays are at least 1, and the
        // stable sort keeps it in first place.
        result.add(new Puff(x, y, z, 0, true));
        Random random = new Random(seed);
        for (int spoke = 0; spoke < profile.spokes(); spoke++) {
            // Shifts each spoke by up to an eighth of its angular slot either way, so the pattern
            // does not look like a perfect star.
            double jitter = 0.25 * (random.nextDouble() - 0.5);
            double angle = yawRadians + Math.TAU * (spoke + jitter) / profile.spokes();
            double dx = Math.sin(angle);
            double dz = Math.cos(angle);
            double lastHeight = y;
            double distance = 0;
            boolean blocked = false;
            for (double ring : profile.rings()) {
                double target = radius * ring;
                // The epsilon stops floating-point leftovers from causing an extra zero-length
                // step once distance has reached target.
                while (distance < target - 1.0e-8) {
                    double next = Math.min(target, distance + 0.20);
                    // Rings are walked in order from the running distance, so each later ring
                    // continues from the last height reached.
                    double height = terrain.find(x + dx * next, z + dz * next, lastHeight);
                    if (!Double.isFinite(height) || Math.abs(height - lastHeight) > profile.maxStep() + 1.0e-6
                            || Math.abs(height - y) > profile.maxHeightDifference() + 1.0e-6) {
                        blocked = true;
                        break;
                    }
                    lastHeight = height;
                    distance = next;
                }
                if (blocked) {
                    break;
                }
                result.add(new Puff(x + dx * target, lastHeight, z + dz * target,
                        Math.max(1, (int) Math.ceil(profile.propagationTicks() * ring)), false));
            }
        }
        result.sort(Comparator.comparingInt(Puff::delayTicks));
        return List.copyOf(result);
    }

    private GroundImpactPattern() {
    }
}
