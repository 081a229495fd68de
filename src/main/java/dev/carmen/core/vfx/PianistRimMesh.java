package dev.carmen.core.vfx;

import java.util.Arrays;

/**
 * Outline shell for one Pianist element: its faces as quads with smooth outward vertex normals, so
 * that pushing every vertex along its normal grows the element without opening cracks.
 */
public final class PianistRimMesh {
    /** Floats per output vertex: position x, y, z, then normal x, y, z. */
    public static final int STRIDE = 6;

    /**
     * Each face becomes four corners; a triangle repeats its last corner. Degenerate faces are
     * dropped. Faces of an inward-wound element (negative signed volume) are reversed and their
     * normals flipped, so the front faces point outward for culling.
     */
    public static float[] build(double[][] points, int[][] faces) {
        for (double[] point : points)
            if (point.length != 3 || !Double.isFinite(point[0] + point[1] + point[2]))
                throw new IllegalArgumentException("Invalid Pianist rim point");
        double volume = 0;
        double[][] normals = new double[points.length][3];
        for (int[] face : faces) {
            if (face.length < 3 || face.length > 4) throw new IllegalArgumentException("Pianist rim needs triangles or quads");
            for (int index : face)
                if (index < 0 || index >= points.length) throw new IllegalArgumentException("Invalid Pianist rim index");
            double[] a = points[face[0]];
            for (int i = 1; i < face.length - 1; i++) {
                double[] b = points[face[i]], c = points[face[i + 1]];
                volume += a[0] * (b[1] * c[2] - b[2] * c[1]) + a[1] * (b[2] * c[0] - b[0] * c[2])
                        + a[2] * (b[0] * c[1] - b[1] * c[0]);
                // The unnormalised cross product weights each face by its area.
                double[] n = cross(b, a, c);
                for (int corner : face) for (int k = 0; k < 3; k++) normals[corner][k] += n[k];
            }
        }
        double sign = volume < 0 ? -1 : 1;
        for (double[] n : normals) {
            double length = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            for (int k = 0; k < 3; k++) n[k] = length < 1.0e-12 ? 0 : n[k] * sign / length;
        }
        float[] out = new float[faces.length * 4 * STRIDE];
        int used = 0;
        for (int[] face : faces) {
            double[] n = cross(points[face[1]], points[face[0]], points[face[2]]);
            if (n[0] * n[0] + n[1] * n[1] + n[2] * n[2] < 1.0e-12) continue;
            for (int corner = 0; corner < 4; corner++) {
                int source = Math.min(corner, face.length - 1);
                // Inward-wound elements are emitted in reverse corner order.
                int index = face[sign < 0 ? face.length - 1 - source : source];
                for (int k = 0; k < 3; k++) out[used + k] = (float) points[index][k];
                for (int k = 0; k < 3; k++) out[used + 3 + k] = (float) normals[index][k];
                used += STRIDE;
            }
        }
        return Arrays.copyOf(out, used);
    }

    /** (b - a) x (c - a). */
    private static double[] cross(double[] b, double[] a, double[] c) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        return new double[] {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    private PianistRimMesh() {}
}
