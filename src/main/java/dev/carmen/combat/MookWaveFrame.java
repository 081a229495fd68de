/*
 * Builds an orthonormal frame from an aim direction and finds where a box meets the slab |up| <=
 * vertical around a center. contacts clips the box's corners and edges to that slab and takes the
 * convex hull of the clipped points in the left/forward plane. It filters candidates through
 * MookWaveGeometry, then moves each remaining point along up until it lies on the box.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.MookWaveGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record MookWaveFrame(Vec3 forward, Vec3 left, Vec3 up) {
    public static MookWaveFrame of(Vec3 direction) {
        Vec3 forward = direction.normalize();
        double length = Math.hypot(forward.x, forward.z);
        // A vertical direction has no horizontal part, so left falls back to +X. Example:
        // direction (0,0,1) gives left (1,0,-0) and up = forward x left = (0,1,0).
        Vec3 left = length < 1e-12 ? new Vec3(1, 0, 0) : new Vec3(forward.z / length, 0, -forward.x / length);
        return new MookWaveFrame(forward, left, forward.cross(left).normalize());
    }

    public Vec3 world(double right, double vertical, double distance) {
        return left.scale(right).add(up.scale(vertical)).add(forward.scale(distance));
    }

    /**
     * x is the left component, y the up component and z the forward component; contacts treats y
     * as the height within the slab.
     */
    public Vec3 local(Vec3 point) {
        return new Vec3(point.dot(left), point.dot(up), point.dot(forward));
    }

    public List<Vec3> contacts(AABB box, Vec3 center, double vertical, double minimum, double maximum, double chord) {
        Vec3[] projected = new Vec3[8];
        List<Vec3> vertices = new ArrayList<>();
        for (int i = 0; i < projected.length; i++) {
            // Bits 1, 2 and 4 of i choose max over min on X, Y and Z, so the eight indices cover
            // every corner.
            projected[i] = local(new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ).subtract(center));
            if (Math.abs(projected[i].y) <= vertical) {
                vertices.add(projected[i]);
            }
        }
        for (int i = 0; i < projected.length; i++) {
            // Each i with this bit clear, paired with i|bit, is one of the twelve box edges;
            // wherever an edge crosses a slab face, that point is added.
            for (int bit : new int[] {1, 2, 4}) {
                if ((i & bit) != 0) {
                    continue;
                }
                Vec3 a = projected[i];
                Vec3 b = projected[i | bit];
                for (double edgeY : new double[] {-vertical, vertical}) {
                    // Edges parallel to the faces are skipped to avoid dividing by zero; their
                    // endpoints were already tested as corners.
                    if (Math.abs(b.y - a.y) <= 1e-12) {
                        continue;
                    }
                    double t = (edgeY - a.y) / (b.y - a.y);
                    if (t >= 0 && t <= 1) {
                        vertices.add(a.add(b.subtract(a).scale(t)));
                    }
                }
            }
        }
        // Sorting by x then z is the order the monotone-chain hull below needs.
        List<MookWaveGeometry.Point> footprint = vertices.stream()
                .map(v -> new MookWaveGeometry.Point(v.x, v.z))
                .distinct()
                .sorted(Comparator.<MookWaveGeometry.Point>comparingDouble(MookWaveGeometry.Point::x)
                        .thenComparingDouble(MookWaveGeometry.Point::z))
                .toList();
        if (footprint.isEmpty()) {
            return List.of();
        }
        List<MookWaveGeometry.Point> hull = new ArrayList<>();
        for (MookWaveGeometry.Point point : footprint) {
            append(hull, point, 0);
        }
        int lower = hull.size();
        // The backward pass builds the upper chain; its floor of lower - 1 stops append from
        // popping points of the lower chain.
        for (int i = footprint.size() - 2; i >= 0; i--) {
            append(hull, footprint.get(i), lower - 1);
        }
        // The upper chain ends on the first sorted point again, so that duplicate is dropped; a
        // one-point hull is kept.
        if (hull.size() > 1) {
            hull.removeLast();
        }
        Optional<MookWaveGeometry.Point> highest = MookWaveGeometry.contact(
                hull, 0, 1, minimum, maximum, -chord, chord);
        if (highest.isEmpty()) {
            return List.of();
        }
        List<MookWaveGeometry.Point> candidates = new ArrayList<>();
        candidates.add(highest.get());
        candidates.addAll(hull);
        List<Vec3> contacts = new ArrayList<>();
        for (MookWaveGeometry.Point compact : candidates) {
            if (!MookWaveGeometry.intersects(compact.x(), compact.z(), compact.x(), compact.z(),
                    0, 1, minimum, maximum, -chord, chord)) {
                continue;
            }
            Vec3 base = center.add(world(compact.x(), 0, compact.z()));
            double low = -vertical;
            double high = vertical;
            double[] start = {base.x, base.y, base.z};
            double[] axis = {up.x, up.y, up.z};
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            for (int axisIndex = 0; axisIndex < 3; axisIndex++) {
                // If up has no part on this axis, the line never moves along it, so base must
                // already lie in the box's range; otherwise high drops below low.
                if (Math.abs(axis[axisIndex]) < 1e-12) {
                    if (start[axisIndex] < min[axisIndex] - 1e-7 || start[axisIndex] > max[axisIndex] + 1e-7) {
                        high = low - 1;
                    }
                    continue;
                }
                double a = (min[axisIndex] - start[axisIndex]) / axis[axisIndex];
                double b = (max[axisIndex] - start[axisIndex]) / axis[axisIndex];
                low = Math.max(low, Math.min(a, b));
                high = Math.min(high, Math.max(a, b));
            }
            if (low > high + 1e-7) {
                continue;
            }
            // Math.clamp takes the value first, so this picks the offset in [low, high] nearest 0;
            // the max keeps the range valid when low sits within tolerance above high.
            double offset = Math.clamp(0.0, low, Math.max(low, high));
            contacts.add(base.add(up.scale(offset)));
        }
        return contacts;
    }

    /**
     * Pops points while the last two and the new one fail a strict counterclockwise turn in x/z,
     * so collinear points leave the hull.
     */
    private static void append(List<MookWaveGeometry.Point> hull, MookWaveGeometry.Point point, int lower) {
        while (hull.size() >= lower + 2) {
            MookWaveGeometry.Point previous = hull.get(hull.size() - 2);
            MookWaveGeometry.Point current = hull.getLast();
            double cross = (current.x() - previous.x()) * (point.z() - previous.z())
                    - (current.z() - previous.z()) * (point.x() - previous.x());
            if (cross > 1e-10) {
                break;
            }
            hull.removeLast();
        }
        hull.add(point);
    }
}
