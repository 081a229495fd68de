/*
 * Models a thrust as a cylinder of a given radius along an aim direction and tests world boxes
 * against it. at places a Volume whose length may be shortened. The Volume keeps the part of a
 * box, or of a box and its earlier position, lying between the end caps, projects it onto the
 * cross-section, hulls it and checks it against the radius. The helpers hull and
 * segmentDistanceSquared are shared with SweepVolume for the same kind of test.
 */
package dev.carmen.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ThrustRange(double length, double radius) {
    private static final Vec3[] WORLD = { new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1) };
    private static final double EPSILON = 1e-9;

    public ThrustRange { if (!Double.isFinite(length) || length <= 0 || !Double.isFinite(radius) || radius <= 0) throw new IllegalArgumentException("Invalid thrust dimensions"); }

    /**
     * Only the heading of direction matters. The side axes come from crossing with world up, or
     * with +Z when the aim is within about 8 degrees of vertical, where up would give a near-zero
     * cross product. The cylinder starts at origin: a length of 2 puts the centre at origin +
     * forward with halfLength 1.
     */
    public Volume at(Vec3 origin, Vec3 direction, double availableLength) { if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1e-12 || !Double.isFinite(availableLength) || availableLength <= 0 || availableLength > length) throw new IllegalArgumentException("Invalid thrust pose or clipped length"); Vec3 forward = direction.normalize(); Vec3 reference = Math.abs(forward.y) > .99 ? WORLD[2] : WORLD[1]; Vec3 right = reference.cross(forward).normalize(); Vec3 up = forward.cross(right).normalize(); return new Volume(origin.add(forward.scale(availableLength / 2)), forward, right, up, availableLength / 2, radius); }

    public record Volume(Vec3 center, Vec3 forward, Vec3 right, Vec3 up, double halfLength, double radius) {
        private double projection(Vec3 axis) {
            // Half-extent along axis: halfLength times how far forward points along it, plus
            // radius times the length of the axis's part in the cross-section. With forward along
            // +X this gives halfLength on X and radius on Y and Z.
            return halfLength * Math.abs(forward.dot(axis)) + radius * Math.hypot(right.dot(axis), up
                    .dot(axis));
        }

        public AABB bounds() {
            Vec3 extent = new Vec3(projection(WORLD[0]), projection(WORLD[1]), projection(WORLD[2]));
            return new AABB(center.subtract(extent), center.add(extent));
        }

        public boolean contains(AABB box) {
            return containsSwept(box, Vec3.ZERO);
        }

        public boolean containsSwept(AABB box, Vec3 travel) {
            if (!Double.isFinite(travel.x) || !Double.isFinite(travel.y) || !Double.isFinite(travel.z))
                throw new IllegalArgumentException("Nonfinite thrust travel");
            // Same corner layout as SweepVolume.containsSwept: indices 8 to 15 are the corners
            // shifted back by travel, so the hull covers both positions.
            int count = travel.lengthSqr() == 0 ? 8 : 16;
            Vec3[] corners = new Vec3[count];
            double[] depths = new double[count];
            List<Point> points = new ArrayList<>();
            for (int index = 0; index < corners.length; index++) {
                Vec3 corner = new Vec3((index & 1) == 0 ? box.minX : box.maxX, (index & 2) == 0 ? box.minY
                        : box.maxY, (index & 4) == 0 ? box.minZ : box.maxZ).subtract(center);
                if ((index & 8) != 0)
                    corner = corner.subtract(travel);
                corners[index] = corner;
                // Depth runs along the cylinder axis, and the caps sit at plus and minus
                // halfLength from the centre.
                depths[index] = corner.dot(forward);
                if (Math.abs(depths[index]) <= halfLength + EPSILON)
                    project(points, corner);
            }
            // Add the points where edges cross the end caps.
            for (int index = 0; index < corners.length; index++)
                for (int bit : new int[] { 1, 2, 4, 8 })
                    if ((index & bit) == 0 && (index | bit) < count) {
                        int next = index | bit;
                        double delta = depths[next] - depths[index];
                        // Edges nearly perpendicular to the axis are skipped, which avoids
                        // dividing by an almost-zero delta.
                        if (Math.abs(delta) < 1e-12)
                            continue;
                        for (double cap : new double[] { -halfLength, halfLength }) {
                            double amount = (cap - depths[index]) / delta;
                            if (amount >= 0 && amount <= 1)
                                project(points,
                                        corners[index].add(corners[next].subtract(corners[index]).scale(amount)));
                        }
                    }
            if (points.isEmpty())
                return false;
            List<Point> polygon = hull(points);
            double radiusSq = radius * radius + EPSILON;
            // A single hull point, such as when all kept points coincide, is judged by its own
            // distance from the axis.
            if (polygon.size() == 1)
                return polygon.getFirst().squaredLength() <= radiusSq;
            // Fewer than three vertices enclose nothing, so two-point hulls can hit only through
            // edge distance.
            boolean inside = polygon.size() >= 3;
            for (int index = 0; index < polygon.size(); index++) {
                Point current = polygon.get(index);
                Point next = polygon.get((index + 1) % polygon.size());
                if (segmentDistanceSquared(current, next) <= radiusSq)
                    return true;
                double cross = current.x * next.y - current.y * next.x;
                // The hull runs counter-clockwise, so a negative cross product puts the axis
                // outside that edge; an axis inside the polygon is a hit even when every edge is
                // farther than the radius.
                if (cross < -EPSILON)
                    inside = false;
            }
            return inside;
        }

        private void project(List<Point> points, Vec3 point) {
            // x runs along right and y along up, both measured from the axis.
            points.add(new Point(point.dot(right), point.dot(up)));
        }
    }

    /**
     * A point in the 2D plane coordinates that both volume tests use.
     */
    record Point(double x, double y) {
        double squaredLength() {
            return x * x + y * y;
        }
    }

    // Convex hull by monotone chain, counter-clockwise.
    static List<Point> hull(List<Point> points) {
        // Exact duplicates are dropped and the rest sorted by x, then y; zero or one point is
        // returned as it is.
        List<Point> sorted = points.stream().distinct()
                .sorted(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::y)).toList();
        if (sorted.size() <= 1)
            return sorted;
        List<Point> lower = new ArrayList<>();
        List<Point> upper = new ArrayList<>();
        for (Point point : sorted)
            appendHull(lower, point);
        for (int index = sorted.size() - 1; index >= 0; index--)
            appendHull(upper, sorted.get(index));
        // Each chain ends on the point where the other begins, so dropping both last entries
        // removes the repeats: points a, b give lower [a, b] and upper [b, a], joined as [a, b].
        lower.removeLast();
        upper.removeLast();
        lower.addAll(upper);
        return lower;
    }

    private static void appendHull(List<Point> hull, Point point) {
        while (hull.size() >= 2) {
            Point first = hull.get(hull.size() - 2);
            Point second = hull.getLast();
            double cross = (second.x - first.x) * (point.y - first.y) - (second.y - first.y) * (point.x - first.x);
            // Only a strict left turn keeps the previous point, and collinear ones are popped, so
            // (0,0), (1,0), (2,0) reduce to the two ends.
            if (cross > 0)
                break;
            hull.removeLast();
        }
        hull.add(point);
    }

    // Squared distance from the origin to the segment.
    static double segmentDistanceSquared(Point first, Point second) {
        double deltaX = second.x - first.x;
        double deltaY = second.y - first.y;
        double squaredLength = deltaX * deltaX + deltaY * deltaY;
        double amount = squaredLength == 0 ? 0
                : Math.clamp(-(first.x * deltaX + first.y * deltaY) / squaredLength, 0, 1);
        double x = first.x + amount * deltaX;
        double y = first.y + amount * deltaY;
        return x * x + y * y;
    }
}
