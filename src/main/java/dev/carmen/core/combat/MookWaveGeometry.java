/*
 * Tests whether a footprint in the x-z plane, given in coordinates relative to the wave's origin,
 * touches a ring sector between two radii and two angles around a forward direction, and returns a
 * contact point if it does. The box form validates its input, normalizes the direction, turns the
 * box into a four-corner polygon and passes it to the polygon form. That form clips the polygon to
 * the sector's two edge rays and compares the nearest and farthest distances that remain against
 * the ring. It then picks a point between those two extremes.
 */
package dev.carmen.core.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class MookWaveGeometry {
    public record Point(double x, double z) {}

    public static boolean intersects(double minX, double minZ, double maxX, double maxZ,
            double forwardX, double forwardZ, double innerRadius, double outerRadius,
            double minAngleRadians, double maxAngleRadians) {
        return contact(minX, minZ, maxX, maxZ, forwardX, forwardZ, innerRadius,
                outerRadius, minAngleRadians, maxAngleRadians).isPresent();
    }

    public static Optional<Point> contact(double minX, double minZ, double maxX, double maxZ,
            double forwardX, double forwardZ, double innerRadius, double outerRadius,
            double minAngleRadians, double maxAngleRadians) {
        for (double value : new double[] {minX, minZ, maxX, maxZ, forwardX, forwardZ,
                innerRadius, outerRadius, minAngleRadians, maxAngleRadians})
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite wave geometry");
        double length = Math.hypot(forwardX, forwardZ);
        // The angular span is limited to about a half turn because the sector is built by
        // intersecting two half-planes. That intersection only matches the sector when the sector
        // is no wider than a half turn.
        if (minX > maxX || minZ > maxZ || innerRadius < 0.0D || outerRadius < innerRadius
                || length < 1.0e-9D || maxAngleRadians <= minAngleRadians
                || maxAngleRadians - minAngleRadians > 3.141592654589793D)
            throw new IllegalArgumentException("Invalid wave geometry bounds");
        forwardX /= length;
        forwardZ /= length;
        // The corners go counterclockwise in x-z, which is the winding the origin test below
        // relies on.
        List<Point> polygon = new ArrayList<>(List.of(new Point(minX, minZ),
                new Point(maxX, minZ), new Point(maxX, maxZ), new Point(minX, maxZ)));
        return contact(polygon, forwardX, forwardZ, innerRadius, outerRadius,
                minAngleRadians, maxAngleRadians);
    }

    public static Optional<Point> contact(List<Point> polygon, double forwardX, double forwardZ,
            double innerRadius, double outerRadius, double minAngleRadians, double maxAngleRadians) {
        List<Point> source = new ArrayList<>(polygon);
        // right and left are the forward vector rotated by the minimum and maximum angles. The two
        // clips keep only the points lying between these rays.
        double rightX = forwardX * Math.cos(minAngleRadians) + forwardZ * Math.sin(minAngleRadians);
        double rightZ = forwardZ * Math.cos(minAngleRadians) - forwardX * Math.sin(minAngleRadians);
        double leftX = forwardX * Math.cos(maxAngleRadians) + forwardZ * Math.sin(maxAngleRadians);
        double leftZ = forwardZ * Math.cos(maxAngleRadians) - forwardX * Math.sin(maxAngleRadians);
        source = clip(source, rightZ, -rightX);
        source = clip(source, -leftZ, leftX);
        if (source.isEmpty()) return Optional.empty();
        double nearestLength = Double.POSITIVE_INFINITY;
        double farthestLength = 0.0D;
        Point nearest = source.getFirst();
        Point farthest = source.getFirst();
        // The origin counts as inside only when the clipped polygon has at least three vertices
        // and the origin lies to the left of every edge, within a small tolerance.
        boolean containsOrigin = source.size() >= 3;
        for (int index = 0; index < source.size(); index++) {
            Point first = source.get(index);
            Point second = source.get((index + 1) % source.size());
            containsOrigin &= cross(second.x - first.x, second.z - first.z, -first.x, -first.z) >= -1.0e-9D;
            // The farthest point of a convex polygon from the origin is one of its vertices. The
            // nearest point lies on an edge and is found by projecting the origin onto each
            // segment, clamped to the segment's ends.
            double firstLength = first.x * first.x + first.z * first.z;
            if (firstLength > farthestLength) {
                farthestLength = firstLength;
                farthest = first;
            }
            double dx = second.x - first.x;
            double dz = second.z - first.z;
            double denominator = dx * dx + dz * dz;
            double fraction = denominator <= 1.0e-18D ? 0.0D
                    : Math.clamp(-(first.x * dx + first.z * dz) / denominator, 0.0D, 1.0D);
            double pointX = first.x + fraction * dx;
            double pointZ = first.z + fraction * dz;
            double pointLength = pointX * pointX + pointZ * pointZ;
            if (pointLength < nearestLength) {
                nearestLength = pointLength;
                nearest = new Point(pointX, pointZ);
            }
        }
        if (containsOrigin) {
            nearestLength = 0.0D;
            nearest = new Point(0.0D, 0.0D);
        }
        // The comparisons use squared distances. There is no contact when all that remains lies
        // beyond the outer radius or short of the inner one.
        if (nearestLength > outerRadius * outerRadius + 1.0e-8D
                || farthestLength + 1.0e-8D < innerRadius * innerRadius)
            return Optional.empty();
        // Aims for the ring's midline, held within the distance range the polygon actually covers.
        double targetRadius = Math.clamp((innerRadius + outerRadius) / 2.0D,
                Math.sqrt(nearestLength), Math.sqrt(farthestLength));
        double segmentX = farthest.x - nearest.x;
        double segmentZ = farthest.z - nearest.z;
        // Solves |nearest + t*segment| = targetRadius for t and takes the larger root. Example:
        // nearest (1,0), farthest (3,0) and radii 1.5 and 2.5 give a target of 2, with a 4, b 2
        // and c -3, so t is 0.5 and the contact is (2,0).
        double a = segmentX * segmentX + segmentZ * segmentZ;
        double b = nearest.x * segmentX + nearest.z * segmentZ;
        double c = nearestLength - targetRadius * targetRadius;
        double fraction = a < 1.0e-18D ? 0.0D
                : Math.clamp((-b + Math.sqrt(Math.max(0.0D, b * b - a * c))) / a, 0.0D, 1.0D);
        return Optional.of(new Point(nearest.x + segmentX * fraction, nearest.z + segmentZ * fraction));
    }

    /**
     * Performs one Sutherland-Hodgman pass. It keeps vertices whose dot product with the normal is
     * non-negative and inserts an interpolated crossing point wherever an edge changes side; empty
     * input gives empty output.
     */
    private static ArrayList<Point> clip(List<Point> input, double normalX, double normalZ) {
        ArrayList<Point> output = new ArrayList<>();
        if (input.isEmpty()) return output;
        Point previous = input.getLast();
        double previousValue = previous.x * normalX + previous.z * normalZ;
        for (Point current : input) {
            double currentValue = current.x * normalX + current.z * normalZ;
            boolean previousInside = previousValue >= -1.0e-9D;
            boolean currentInside = currentValue >= -1.0e-9D;
            if (previousInside != currentInside) {
                double fraction = Math.clamp(previousValue / (previousValue - currentValue), 0.0D, 1.0D);
                output.add(new Point(previous.x + (current.x - previous.x) * fraction,
                        previous.z + (current.z - previous.z) * fraction));
            }
            if (currentInside) output.add(current);
            previous = current;
            previousValue = currentValue;
        }
        return output;
    }

    private static double cross(double firstX, double firstZ, double secondX, double secondZ) {
        return firstX * secondZ - firstZ * secondX;
    }

    private MookWaveGeometry() {}
}
