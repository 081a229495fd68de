/*
 * Builds the extra geometry that hides the seam where a limb is cut at a joint. Vertices are float
 * arrays with position at 0-2, UV at 3-4 and normal at 5-7, grouped four per face, with triangles
 * written as quads that repeat their last vertex. half keeps one side of a mesh at a horizontal
 * cut, connections and corners build thin strips along the cut line, and ringWedge authors a hinge
 * wedge that deformWedge later poses with the upper and lower limb matrices. The private helpers
 * do the clipping, UV solving and flattening they share.
 */
package dev.carmen.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class JointSurface {
    /**
     * Used in deformWedge divided by 16, giving a sideways push of 0.000125 units.
     */
    public static final float RENDER_BIAS_PIXELS = 0.002F;

    /**
     * a and b are the two points where a face crosses the cut plane, carrying UVs sampled just
     * below the plane; endA and endB keep the same positions with UVs sampled at the extension
     * plane.
     */
    public record Edge(float[] a, float[] b, float[] endA, float[] endB) {}

    /**
     * Each face is clipped against y = plane, keeping y >= plane when upper and y <= plane
     * otherwise. A face lying entirely on the plane is dropped when its normal Y is above 0.5 for
     * the upper half or below -0.5 for the lower half, and every other face is clipped and
     * appended.
     */
    public static float[] half(float[] faces, int stride, float plane, boolean upper) {
        if (stride < 8 || faces.length % (stride * 4) != 0) {
            throw new IllegalArgumentException("Invalid joint surface");
        }

        ArrayList<float[]> result = new ArrayList<>();
        // Each group of four stride-long vertices is copied out so clipping never changes the
        // input.
        for (int base = 0; base < faces.length; base += stride * 4) {
            ArrayList<float[]> polygon = new ArrayList<>();
            for (int index = 0; index < 4; index++) {
                polygon.add(Arrays.copyOfRange(faces, base + index * stride, base + (index + 1) * stride));
            }
            boolean planar = polygon.stream().allMatch(vertex -> Math.abs(vertex[1] - plane) < 1.0E-7F);
            if (!planar || (upper
                    ? !(polygon.getFirst()[6] > 0.5F)
                    : !(polygon.getFirst()[6] < -0.5F))) {
                append(result, clip(polygon, plane, upper));
            }
        }
        return flatten(result, stride);
    }

    public static List<Edge> connections(float[] faces, int stride, float plane, float renderBias) {
        ArrayList<Edge> result = new ArrayList<>();
        for (int base = 0; base < faces.length; base += stride * 4) {
            ArrayList<float[]> face = new ArrayList<>();
            for (int index = 0; index < 4; index++) {
                face.add(Arrays.copyOfRange(faces, base + index * stride, base + (index + 1) * stride));
            }

            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for (var vertex : face) {
                min = Math.min(min, vertex[1]);
                max = Math.max(max, vertex[1]);
            }
            // Only faces that reach below the plane and touch or pass it are used; a face lying
            // wholly above or below it has no cut line.
            if (min >= plane || max < plane) {
                continue;
            }

            ArrayList<float[]> crossings = new ArrayList<>();
            for (int index = 0; index < 4; index++) {
                var start = face.get(index);
                var end = face.get((index + 1) % 4);
                // A vertex lying on the plane counts as a crossing by itself, so a face cut
                // through a corner still yields two points.
                if (start[1] == plane) {
                    addDistinct(crossings, start);
                }
                if (start[1] < plane && end[1] > plane || start[1] > plane && end[1] < plane) {
                    addDistinct(crossings, interpolate(start, end, (plane - start[1]) / (end[1] - start[1])));
                }
            }
            // A face touching the plane at a single point or along more than two points is
            // skipped.
            if (crossings.size() != 2) {
                continue;
            }

            // This works out to 0.0001 times the smaller of renderBias and the face's depth below
            // the plane; with plane 12, lowest y 0 and bias 0.002 it is 2e-7, giving endPlane
            // 11.9999998 and extensionPlane 11.998.
            float exposedVolume = Math.min(renderBias * 0.0001F, (plane - Math.max(min, plane - renderBias)) * 0.0001F);
            float endPlane = plane - exposedVolume;
            float extensionPlane = Math.max(min, plane - renderBias);
            var a = crossings.get(0).clone();
            var b = crossings.get(1).clone();
            var endA = a.clone();
            var endB = b.clone();
            // uv changes only the texture coordinates, so all four edge points keep the crossing
            // positions and differ only in where the face's texture is sampled.
            uv(face, a, endPlane);
            uv(face, b, endPlane);
            uv(face, endA, extensionPlane);
            uv(face, endB, extensionPlane);
            result.add(new Edge(a, b, endA, endB));
        }
        return List.copyOf(result);
    }

    /**
     * Keeps the part of an edge whose Z has the sign of outward, giving null when outward is 0 or
     * neither end lies on that side. If one end is on the wrong side it is pulled to Z = 0; with
     * a.z = -1, b.z = 3 and outward 1 the fraction is 0.25, and the end strip is cut at the same
     * fraction.
     */
    public static float[][] corners(Edge edge, float outward) {
        if (outward == 0) {
            return null;
        }
        var a = edge.a;
        var b = edge.b;
        var endA = edge.endA;
        var endB = edge.endB;
        float da = a[2] * outward;
        float db = b[2] * outward;
        if (da <= 0 && db <= 0) {
            return null;
        }
        if (da < 0) {
            var fraction = da / (da - db);
            a = interpolate(a, b, fraction);
            endA = interpolate(endA, endB, fraction);
        } else if (db < 0) {
            var fraction = db / (db - da);
            b = interpolate(b, a, fraction);
            endB = interpolate(endB, endA, fraction);
        }
        // The quad runs a, b, endB, endA so its corners follow the outline instead of crossing it.
        return new float[][]{a, b, endB, endA};
    }

    public static float outerSign(Quaternionfc lower) {
        // The sign is taken from the quaternion's X part, and any value within 5e-7 of zero gives
        // 0.
        return Math.abs(lower.x()) < 5.0E-7f ? 0 : -Math.signum(lower.x());
    }

    /**
     * Builds a 180-float hinge wedge with stride 9, whose last slot marks a vertex as following
     * the upper limb (0) or the lower limb (1). Each X end gets a pivot point and an outer-edge
     * point twice, once for each limb, so the wedge has no area until the limbs part. Faces are
     * two triangles per end plus a quad along the outer edge, wound the other way when outerSign
     * is negative.
     */
    public static float[] ringWedge(
        Vector3fc[] ring,
        float[] textureUvs,
        Vector3fc upperPivot,
        float outerSign
    ) {
        if (ring.length != 4 || textureUvs.length != 4 || outerSign != -1 && outerSign != 1) {
            throw new IllegalArgumentException("Invalid actor hinge ring");
        }
        Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        for (var vertex : ring) {
            if (!vertex.isFinite()) {
                throw new IllegalArgumentException("Nonfinite actor hinge ring");
            }
            minimum.min(vertex);
            maximum.max(vertex);
        }
        for (float uv : textureUvs) {
            if (!Float.isFinite(uv)) {
                throw new IllegalArgumentException("Nonfinite hinge UV");
            }
        }
        // The ring must span a nonzero range in X and Z at one Y, and UVs are read as u0, v0, u1,
        // v1 with u1 > u0 and v1 > v0.
        if (maximum.x <= minimum.x || maximum.z <= minimum.z || Math.abs(maximum.y - minimum.y) > 1.0E-6f
            || textureUvs[2] <= textureUvs[0] || textureUvs[3] <= textureUvs[1]
        ) {
            throw new IllegalArgumentException("Actor hinge requires a flat rectangular cut and UV strip");
        }

        int corners = 0;
        for (var vertex : ring) {
            int x = Math.abs(vertex.x() - minimum.x) < 1.0E-6f ? 0
                : Math.abs(vertex.x() - maximum.x) < 1.0E-6f ? 1 : -1;
            int z = Math.abs(vertex.z() - minimum.z) < 1.0E-6f ? 0
                : Math.abs(vertex.z() - maximum.z) < 1.0E-6f ? 1 : -1;
            // Each vertex sets bit x * 2 + z, so a repeated corner or a point off the rectangle's
            // corners is rejected and the four vertices must cover all four corners.
            if (x < 0 || z < 0 || (corners & 1 << x * 2 + z) != 0) {
                throw new IllegalArgumentException("Actor hinge ring must retain its four rectangular corners");
            }
            corners |= 1 << x * 2 + z;
        }
        // The pivot must sit at the ring's X centre and height and strictly inside its Z range;
        // the negated comparisons also reject NaN.
        boolean centeredCutPlane = upperPivot.isFinite()
            && !(Math.abs((minimum.x + maximum.x) / 2 - upperPivot.x()) > 1.0E-6f)
            && !(Math.abs((minimum.y + maximum.y) / 2 - upperPivot.y()) > 1.0E-6f)
            && upperPivot.z() > minimum.z && upperPivot.z() < maximum.z;
        if (!centeredCutPlane) {
            throw new IllegalArgumentException("Actor cut ring must span its hinge on the cut plane and remain X-centred");
        }

        // The outer edge lies on the side of the ring chosen by outerSign.
        float outerZ = outerSign < 0 ? minimum.z : maximum.z;
        float cutU = (textureUvs[0] + textureUvs[2]) / 2;
        float[][] vertices = new float[8][];
        for (int end = 0; end < 2; end++) {
            float x = end == 0 ? minimum.x : maximum.x;
            float u = end == 0 ? textureUvs[0] : textureUvs[2];
            // Normals are left zero because deformWedge recomputes them after posing.
            vertices[end * 4] = new float[]{x, upperPivot.y(), upperPivot.z(), cutU, textureUvs[1], 0, 0, 0, 0};
            vertices[end * 4 + 1] = new float[]{x, minimum.y, outerZ, u, textureUvs[3], 0, 0, 0, 0};
            vertices[end * 4 + 2] = new float[]{x, minimum.y, outerZ, u, textureUvs[1], 0, 0, 0, 1};
            vertices[end * 4 + 3] = new float[]{x, upperPivot.y(), upperPivot.z(), cutU, textureUvs[1], 0, 0, 0, 1};
        }
        int[][] quads = outerSign > 0
            ? new int[][]{{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {1, 2, 6, 5}}
            : new int[][]{{0, 1, 2}, {0, 2, 3}, {4, 6, 5}, {4, 7, 6}, {1, 5, 6, 2}};
        var result = new ArrayList<float[]>();
        for (var quad : quads) {
            for (int corner = 0; corner < 4; corner++) {
                // Three-index entries repeat their last index, so each triangle becomes a
                // four-vertex face like the rest of the output.
                result.add(vertices[quad[Math.min(corner, quad.length - 1)]]);
            }
        }
        return flatten(result, 9);
    }

    /**
     * Poses a ringWedge output with the limb matrices and returns stride-8 faces with fresh
     * normals. Nothing is returned unless the lower rotation's X sign equals wedgeSign, which also
     * excludes rotations with X within 5e-7 of zero when wedgeSign is ±1.
     */
    public static float[] deformWedge(
        float[] base,
        float wedgeSign,
        float authoredRingCenter,
        Quaternionfc lowerRotation,
        Matrix4fc upperTransform,
        Matrix4fc lowerTransform
    ) {
        if (base.length % 36 != 0) {
            throw new IllegalArgumentException("Invalid hinge wedge faces");
        }
        if (-outerSign(lowerRotation) != wedgeSign) {
            return new float[0];
        }
        var faces = new ArrayList<float[]>();
        for (int faceBase = 0; faceBase < base.length; faceBase += 36) {
            Vector3f[] transformed = new Vector3f[4];
            for (int vertex = 0; vertex < 4; vertex++) {
                int source = faceBase + vertex * 9;
                float lowerWeight = base[source + 8];
                if (lowerWeight != 0 && lowerWeight != 1) {
                    throw new IllegalArgumentException("Non-rigid wedge binding");
                }
                var position = new Vector3f(base[source], base[source + 1], base[source + 2]);
                if (lowerWeight == 1) {
                    // Lower-limb vertices are pushed 0.000125 units away from the ring centre in
                    // X, and a vertex exactly at the centre is not moved.
                    position.x += Math.signum(position.x - authoredRingCenter) * RENDER_BIAS_PIXELS / 16;
                }
                transformed[vertex] = position.mulPosition(lowerWeight == 0 ? upperTransform : lowerTransform);
            }
            var normal = new Vector3f(transformed[1]).sub(transformed[0])
                .cross(new Vector3f(transformed[2]).sub(transformed[0]));
            // Faces that are still flat after posing, such as a closed wedge, have a near-zero
            // normal and are dropped instead of normalised.
            if (normal.lengthSquared() < 1.0E-16f) {
                continue;
            }
            normal.normalize();
            for (int vertex = 0; vertex < 4; vertex++) {
                int source = faceBase + vertex * 9;
                var position = transformed[vertex];
                faces.add(new float[]{
                    position.x, position.y, position.z,
                    base[source + 3], base[source + 4], normal.x, normal.y, normal.z
                });
            }
        }
        return flatten(faces, 8);
    }

    private static float[] interpolate(float[] a, float[] b, float fraction) {
        float[] result = new float[a.length];
        for (int index = 0; index < result.length; index++) {
            result[index] = a[index] + (b[index] - a[index]) * fraction;
        }
        return result;
    }

    /**
     * Solves for the point's coordinates along the face's edges from vertex 0 to vertex 1 and from
     * vertex 0 to vertex 3 by least squares, using y in place of the point's own Y, then
     * interpolates the UVs of those three vertices. A collapsed face leaves the UVs unchanged.
     */
    private static void uv(List<float[]> face, float[] vertex, float y) {
        var origin = face.get(0);
        var uAxis = face.get(1);
        var vAxis = face.get(3);
        float uX = uAxis[0] - origin[0], uY = uAxis[1] - origin[1], uZ = uAxis[2] - origin[2];
        float vX = vAxis[0] - origin[0], vY = vAxis[1] - origin[1], vZ = vAxis[2] - origin[2];
        float pX = vertex[0] - origin[0], pY = y - origin[1], pZ = vertex[2] - origin[2];
        float uu = uX * uX + uY * uY + uZ * uZ;
        float vv = vX * vX + vY * vY + vZ * vZ;
        float uv = uX * vX + uY * vY + uZ * vZ;
        float pu = pX * uX + pY * uY + pZ * uZ;
        float pv = pX * vX + pY * vY + pZ * vZ;
        float denominator = uu * vv - uv * uv;
        if (Math.abs(denominator) < 1.0E-15f) {
            return;
        }
        float uFraction = (pu * vv - pv * uv) / denominator;
        float vFraction = (pv * uu - pu * uv) / denominator;
        vertex[3] = origin[3] + uFraction * (uAxis[3] - origin[3]) + vFraction * (vAxis[3] - origin[3]);
        vertex[4] = origin[4] + uFraction * (uAxis[4] - origin[4]) + vFraction * (vAxis[4] - origin[4]);
    }

    /**
     * Only the first stride floats of each vertex are copied, so longer vertex arrays are
     * truncated.
     */
    private static float[] flatten(List<float[]> vertices, int stride) {
        float[] result = new float[vertices.size() * stride];
        for (int index = 0; index < vertices.size(); index++) {
            System.arraycopy(vertices.get(index), 0, result, index * stride, stride);
        }
        return result;
    }

    /**
     * Clips a polygon against one horizontal plane, with points on the plane counted inside for
     * either side. Crossing points interpolate every component and have Y snapped to the plane,
     * and a closing vertex equal to the first is removed.
     */
    private static ArrayList<float[]> clip(List<float[]> polygon, float plane, boolean upper) {
        var result = new ArrayList<float[]>();
        if (polygon.isEmpty()) {
            return result;
        }
        var previous = polygon.getLast();
        boolean previousInside = upper ? previous[1] >= plane : previous[1] <= plane;
        for (var current : polygon) {
            boolean inside = upper ? current[1] >= plane : current[1] <= plane;
            if (previousInside != inside) {
                float fraction = (plane - previous[1]) / (current[1] - previous[1]);
                var crossing = new float[previous.length];
                for (int component = 0; component < crossing.length; component++) {
                    crossing[component] = previous[component]
                        + (current[component] - previous[component]) * fraction;
                }
                crossing[1] = plane;
                addDistinct(result, crossing);
            }
            if (inside) {
                addDistinct(result, current);
            }
            previous = current;
            previousInside = inside;
        }
        if (result.size() > 1 && samePoint(result.getFirst(), result.getLast())) {
            result.removeLast();
        }
        return result;
    }

    private static void addDistinct(List<float[]> vertices, float[] vertex) {
        // Only the last vertex is compared, so this removes consecutive duplicates.
        if (vertices.isEmpty() || !samePoint(vertices.getLast(), vertex)) {
            vertices.add(vertex);
        }
    }

    private static boolean samePoint(float[] a, float[] b) {
        // Only positions are compared, within 1e-7 on each axis, so points with different UVs
        // still match.
        return Math.abs(a[0] - b[0]) < 1.0E-7f && Math.abs(a[1] - b[1]) < 1.0E-7f && Math.abs(a[2] - b[2]) < 1.0E-7f;
    }

    /**
     * Fewer than three vertices add nothing and a four-vertex polygon is kept whole. Otherwise it
     * is fanned from its first vertex into triangles written with the last vertex repeated, so a
     * pentagon gives 3 faces and 12 vertices.
     */
    private static void append(List<float[]> faces, List<float[]> polygon) {
        if (polygon.size() < 3) {
            return;
        }
        if (polygon.size() == 4) {
            faces.addAll(polygon);
            return;
        }
        for (int index = 1; index + 1 < polygon.size(); index++) {
            faces.add(polygon.getFirst());
            faces.add(polygon.get(index));
            faces.add(polygon.get(index + 1));
            faces.add(polygon.get(index + 1));
        }
    }

    private JointSurface() {
    }
}
