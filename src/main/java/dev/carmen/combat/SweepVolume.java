/*
 * Models a melee swing as a flat circular sector of a given radius and angle, thickened into a
 * slab along its normal, and tests world boxes against it. The factory at builds the axes from yaw
 * and pitch, and bounds gives a world box for coarse queries. containsSwept gathers the part of a
 * box, or of a box and its earlier position, that lies inside the slab. It projects that part onto
 * the sector plane, hulls it with ThrustRange.hull, clips it to the sector's wedge and checks
 * whether it comes within the radius of the origin.
 */
package dev.carmen.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * origin is the sector's apex and forward bisects its arc; right and forward give the plane
 * coordinates, and depth is measured along normal.
 */
public record SweepVolume(Vec3 origin, Vec3 forward, Vec3 right, Vec3 normal, double radius, double degrees,
        double halfThickness) {
    public static final double HALF_THICKNESS = 0.5;
    private static final double EPS = 1e-9;

    public SweepVolume(Vec3 origin, Vec3 forward, Vec3 right, Vec3 normal, double radius, double degrees) {
        this(origin, forward, right, normal, radius, degrees, HALF_THICKNESS);
    }

    /**
     * Angles above 180 are refused, except a full 360 circle, because a narrower sector is later
     * cut out as the intersection of two half-planes, and that can only form a wedge of at most
     * 180 degrees.
     */
    public SweepVolume { if (!Double.isFinite(radius) || radius <= 0 || !Double.isFinite(degrees) || degrees <= 0 || degrees > 180 && degrees != 360 || !Double.isFinite(halfThickness) || halfThickness <= 0) throw new IllegalArgumentException("Invalid swing sector"); }

    public static SweepVolume at(MeleeRange range, Vec3 eye, float yaw, float pitch) {
        Vec3 horizontal = MeleeRange.forward(yaw);
        double radians = Math.toRadians(pitch);
        // Positive pitch tilts forward downward while right stays horizontal, so normal = forward
        // × right is straight up when pitch is zero.
        Vec3 forward = horizontal.scale(Math.cos(radians)).add(0, -Math.sin(radians), 0);
        Vec3 right = new Vec3(horizontal.z, 0, -horizontal.x);
        Vec3 normal = forward.cross(right);
        return new SweepVolume(range.center(eye, forward), forward, right, normal, range.radius(),
                range.arcDegrees());
    }

    /**
     * On each world axis the half-extent is the radius times the length of the plane axes'
     * components there, plus half the thickness times the normal's component; this bounds the
     * whole disk, not just the sector. For forward (0,0,1), right (1,0,0), normal (0,1,0) and
     * radius 3 it is (3, 0.5, 3).
     */
    public AABB bounds() { Vec3 extent = new Vec3(extent(right.x, forward.x, normal.x), extent(right.y, forward.y, normal.y), extent(right.z, forward.z, normal.z)); return new AABB(origin.subtract(extent), origin.add(extent)); }

    private double extent(double side, double ahead, double up) {
        return radius * Math.hypot(side, ahead) + halfThickness * Math.abs(up);
    }

    public boolean contains(AABB box) {
        return containsSwept(box, Vec3.ZERO);
    }

    public boolean containsSwept(AABB box, Vec3 travel) {
        if (!Double.isFinite(travel.x) || !Double.isFinite(travel.y) || !Double.isFinite(travel.z))
            throw new IllegalArgumentException("Nonfinite swing travel");
        // Corners of the box, plus the same corners shifted back by the travel when it moves.
        int count = travel.lengthSqr() == 0 ? 8 : 16;
        Vec3[] corners = new Vec3[count];
        double[] depths = new double[count];
        List<ThrustRange.Point> points = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            Vec3 corner = new Vec3((index & 1) == 0 ? box.minX : box.maxX, (index & 2) == 0 ? box.minY : box.maxY,
                    (index & 4) == 0 ? box.minZ : box.maxZ).subtract(origin);
            if ((index & 8) != 0)
                corner = corner.subtract(travel);
            corners[index] = corner;
            // Depth is the offset along the normal, and corners within the slab, with EPS slack,
            // become plane points.
            depths[index] = corner.dot(normal);
            if (Math.abs(depths[index]) <= halfThickness + EPS)
                project(points, corner);
        }
        // Add the points where edges cross the slab faces.
        for (int index = 0; index < count; index++)
            for (int bit : new int[] { 1, 2, 4, 8 })
                if ((index & bit) == 0 && (index | bit) < count) {
                    // Indices that differ in one bit form a box edge, or with bit 8 the path of
                    // one corner during travel; each slab face the edge crosses adds a point. For
                    // depths -1 and 1 with halfThickness 0.5, the amounts are 0.25 and 0.75.
                    int next = index | bit;
                    double delta = depths[next] - depths[index];
                    // Edges almost parallel to the slab would divide by a near-zero delta; their
                    // ends were already handled by the depth test.
                    if (Math.abs(delta) < 1e-12)
                        continue;
                    for (double cap : new double[] { -halfThickness, halfThickness }) {
                        double amount = (cap - depths[index]) / delta;
                        if (amount >= 0 && amount <= 1)
                            project(points,
                                    corners[index].add(corners[next].subtract(corners[index]).scale(amount)));
                    }
                }
        if (points.isEmpty())
            return false;
        // The hull comes back counter-clockwise, which the cross-product sign test below relies
        // on.
        List<ThrustRange.Point> sector = ThrustRange.hull(points);
        if (degrees != 360) {
            double sine = Math.sin(Math.toRadians(degrees / 2));
            // Math.cos of a right angle is not exactly zero, so 180 degrees is pinned to 0, and
            // both half-planes become exactly forward >= 0.
            double cosine = degrees == 180 ? 0 : Math.cos(Math.toRadians(degrees / 2));
            // For half-angle a the half-planes have normals (cos a, sin a) and (-cos a, sin a),
            // both through the apex, and together they keep the wedge within a of forward. At 90
            // degrees the point (1, 0) fails the second and is cut.
            sector = clip(clip(sector, cosine, sine), -cosine, sine);
        }
        if (sector.isEmpty())
            return false;
        // A shape of fewer than three vertices has no interior, so only edge distance can make it
        // hit.
        boolean inside = sector.size() >= 3;
        for (int index = 0; index < sector.size(); index++) {
            ThrustRange.Point current = sector.get(index);
            ThrustRange.Point next = sector.get((index + 1) % sector.size());
            // Any edge within the radius of the apex means the clipped shape reaches the disk; a
            // single vertex forms a zero-length edge, which is measured as a point.
            if (ThrustRange.segmentDistanceSquared(current, next) <= radius * radius + EPS)
                return true;
            // A negative cross product puts the apex right of that counter-clockwise edge, so it
            // is not enclosed; if every edge passes, the apex is inside and it counts as a hit
            // with no edge near.
            if (current.x() * next.y() - current.y() * next.x() < -EPS)
                inside = false;
        }
        return inside;
    }

    private void project(List<ThrustRange.Point> points, Vec3 corner) {
        // x runs along right and y along forward, matching the wedge clip centred on +y.
        points.add(new ThrustRange.Point(corner.dot(right), corner.dot(forward)));
    }

    // Keeps the part of the polygon on the non-negative side of the line through the origin with the given normal.
    private static List<ThrustRange.Point> clip(List<ThrustRange.Point> polygon, double normalX,
            double normalY) {
        List<ThrustRange.Point> result = new ArrayList<>();
        if (polygon.isEmpty())
            return result;
        // Starting from the last vertex makes the first step handle the edge that closes the
        // polygon.
        ThrustRange.Point previous = polygon.getLast();
        double previousValue = previous.x() * normalX + previous.y() * normalY;
        for (ThrustRange.Point current : polygon) {
            double currentValue = current.x() * normalX + current.y() * normalY;
            if (currentValue >= 0 != previousValue >= 0) {
                // The crossing lies at previousValue / (previousValue - currentValue) along the
                // edge, so values 2 then -1 put it two thirds of the way.
                double amount = previousValue / (previousValue - currentValue);
                result.add(new ThrustRange.Point(previous.x() + (current.x() - previous.x()) * amount,
                        previous.y() + (current.y() - previous.y()) * amount));
            }
            if (currentValue >= 0)
                result.add(current);
            previous = current;
            previousValue = currentValue;
        }
        return result;
    }
}
