/*
 * Holds an animated model carrying four target stars and tests oriented boxes against their
 * triangles. The constructor checks that the geometry is world-sized and has an anchor for each
 * slot; published loads the bundled model through it. sample poses the model at a time and groups
 * each star's mesh vertices and centre into a Frame, whose hits method runs a separating-axis test
 * on each triangle. visible uses a bitmask of broken stars to decide whether a star or link mesh
 * is still drawn, with each slot's position in SLOTS as its bit.
 */
package dev.carmen.core.model;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Four target stars with exact triangle contact tests. */
public final class NihilStarGeometry {
    /**
     * Order matters here. A slot's index is both its bit in the broken mask and its position in a
     * Frame's lists, so heart is bit 0 and club is bit 3.
     */
    public static final List<String> SLOTS =
            List.of("heart", "diamond", "spade", "club");

    private final NihilAssets.Model model;

    public NihilStarGeometry(NihilAssets.Model model) {
        // This is an exact float comparison, so only a scale of precisely 1 passes.
        if (model.geometry().scale() != 1.0f) {
            throw new IllegalArgumentException("Star targets require world-sized geometry");
        }
        for (String slot : SLOTS) {
            if (!model.anchors().containsKey("Nihil_Star_" + slot)) {
                throw new IllegalArgumentException("Missing star anchor " + slot);
            }
        }
        this.model = model;
    }

    public static NihilStarGeometry published() {
        // Mesh paths referenced by the JSON are resolved inside the same nihil resource directory.
        InputStream source = NihilStarGeometry.class.getResourceAsStream(
                "/assets/carmen/nihil/jester_mechanism_cards.json.gz");
        if (source == null) throw new IllegalStateException("Missing published star targets");
        try (var reader = new InputStreamReader(
                new GZIPInputStream(source), StandardCharsets.UTF_8)) {
            var meshes = new SharedMeshData(path -> NihilStarGeometry.class.getResourceAsStream(
                    "/assets/carmen/nihil/" + path));
            return new NihilStarGeometry(NihilAssets.read(reader, meshes));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load star targets", error);
        }
    }

    public Frame sample(double seconds) {
        var pose = NihilAssets.sample(model, seconds);
        var vertices = NihilAssets.vertices(model, pose);
        var stars = new ArrayList<List<float[]>>();
        var centers = new ArrayList<Vector3f>();
        for (String slot : SLOTS) {
            var owned = new ArrayList<float[]>();
            for (int i = 0; i < model.meshes().size(); i++) {
                // A mesh belongs to a star when its constellation_slot equals the slot name, and
                // meshes with no slot are skipped. A slot that matches no mesh fails the whole
                // frame.
                JsonObject extras = model.meshes().get(i).extras();
                if (extras.has("constellation_slot")
                        && extras.get("constellation_slot").getAsString().equals(slot)) {
                    owned.add(vertices.get(i));
                }
            }
            if (owned.isEmpty()) throw new IllegalStateException("Star has no target surfaces: " + slot);
            stars.add(List.copyOf(owned));
            centers.add(NihilAssets.anchor(model, "Nihil_Star_" + slot, seconds));
        }
        return new Frame(List.copyOf(stars), List.copyOf(centers));
    }

    public record Frame(List<List<float[]>> stars, List<Vector3f> centers) {
        public Vector3f center(int index) {
            // Returns a copy, so callers can mutate the result without changing the frame.
            return new Vector3f(centers.get(index));
        }

        /**
         * The box is given by its centre, three axes and half-extents along those axes. local
         * projects vertices onto the axes, which gives box-frame coordinates when the axes are
         * unit length and mutually perpendicular. A single overlapping triangle counts as a hit.
         */
        public boolean hits(int star, Vector3d obbCenter, Vector3d[] axes, double[] half) {
            for (var mesh : stars.get(star)) {
                // Each vertex is eight floats, so a triangle spans 24 floats and its corners start
                // at offsets 0, 8 and 16.
                for (int triangle = 0; triangle < mesh.length; triangle += 24) {
                    var first = local(mesh, triangle, obbCenter, axes);
                    var second = local(mesh, triangle + 8, obbCenter, axes);
                    var third = local(mesh, triangle + 16, obbCenter, axes);
                    if (triangleBox(first, second, third, half)) return true;
                }
            }
            return false;
        }
    }

    /** Whether a star or link mesh stays visible given the bitmask of broken stars. */
    public static boolean visible(JsonObject extras, int broken) {
        // For example, broken 0b0101 marks heart and spade. A diamond star stays visible, a
        // heart–diamond link is hidden, and a diamond–club link is shown.
        if (extras.has("constellation_slot")) {
            return intact(extras.get("constellation_slot").getAsString(), broken);
        }
        if (extras.has("constellation_link")) {
            return intact(extras.get("from_slot").getAsString(), broken)
                    && intact(extras.get("to_slot").getAsString(), broken);
        }
        // A mesh with neither a slot key nor a link key is rejected.
        throw new IllegalArgumentException("Unowned constellation mesh");
    }

    private static boolean intact(String slot, int broken) {
        int index = SLOTS.indexOf(slot);
        // An unknown slot name is rejected rather than treated as intact.
        if (index < 0) throw new IllegalArgumentException("Unknown star slot " + slot);
        return (broken & (1 << index)) == 0;
    }

    private static Vector3d local(float[] vertices, int offset, Vector3d center, Vector3d[] axes) {
        var point = new Vector3d(vertices[offset] - center.x,
                vertices[offset + 1] - center.y,
                vertices[offset + 2] - center.z);
        return new Vector3d(point.dot(axes[0]), point.dot(axes[1]), point.dot(axes[2]));
    }

    /**
     * Separating-axis test between a triangle and a box centred at the origin. It first tests the
     * three box face normals using the triangle's bounds, then the triangle normal, then the nine
     * cross products of each edge with the x, y and z axes. The small epsilon counts exact
     * touching as overlap.
     */
    private static boolean triangleBox(Vector3d a, Vector3d b, Vector3d c, double[] half) {
        double epsilon = 1.0e-7;
        if (Math.min(a.x, Math.min(b.x, c.x)) > half[0] + epsilon
                || Math.max(a.x, Math.max(b.x, c.x)) < -half[0] - epsilon
                || Math.min(a.y, Math.min(b.y, c.y)) > half[1] + epsilon
                || Math.max(a.y, Math.max(b.y, c.y)) < -half[1] - epsilon
                || Math.min(a.z, Math.min(b.z, c.z)) > half[2] + epsilon
                || Math.max(a.z, Math.max(b.z, c.z)) < -half[2] - epsilon) return false;

        var edgeAB = new Vector3d(b).sub(a);
        var edgeBC = new Vector3d(c).sub(b);
        var edgeCA = new Vector3d(a).sub(c);
        if (separated(a, b, c, new Vector3d(edgeAB).cross(edgeBC), half)) return false;
        var edges = new Vector3d[] {edgeAB, edgeBC, edgeCA};
        for (var edge : edges) {
            // These vectors are the edge crossed with the unit x, y and z axes; the sign of an
            // axis does not change the test.
            if (separated(a, b, c, new Vector3d(0, edge.z, -edge.y), half)
                    || separated(a, b, c, new Vector3d(-edge.z, 0, edge.x), half)
                    || separated(a, b, c, new Vector3d(edge.y, -edge.x, 0), half)) {
                return false;
            }
        }
        return true;
    }

    private static boolean separated(Vector3d a, Vector3d b, Vector3d c, Vector3d axis, double[] half) {
        // A near-zero axis comes from an edge parallel to a box axis or from a degenerate
        // triangle. Such an axis cannot separate anything, so it is skipped.
        if (axis.lengthSquared() < 1.0e-20) return false;
        // The radius is the box's half-width projected onto the axis. The triangle is separated
        // when its projected interval lies wholly beyond ±radius.
        double radius = half[0] * Math.abs(axis.x)
                + half[1] * Math.abs(axis.y)
                + half[2] * Math.abs(axis.z);
        double aProjection = a.dot(axis);
        double bProjection = b.dot(axis);
        double cProjection = c.dot(axis);
        double epsilon = 1.0e-7;
        return Math.min(aProjection, Math.min(bProjection, cProjection)) > radius + epsilon
                || Math.max(aProjection, Math.max(bProjection, cProjection)) < -radius - epsilon;
    }
}
