/*
 * Loads a keyframed slam mesh from a binary stream and turns it into flat vertex arrays for one
 * placed footprint. read checks the header and every part: a group, triangle vertices with
 * position and texture coordinates, and per frame a 4x4 matrix plus a fade. plan checks a
 * footprint and caches its yaw and ground. mesh then blends the two frames around an age, moves
 * and turns each triangle, lays it on the ground and emits six floats per vertex.
 */
package dev.carmen.core.vfx;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Xiao fire-slam surface with per-part transform playback. */
public final class XiaoFireSlam {
    public static final String RESOURCE = "vfx/xiao/fire_slam.mesh";
    /**
     * At three frames per tick this covers frames 0 to 82, so the frame after the current one
     * never passes the last frame.
     */
    public static final double LIFETIME_TICKS = 82.0 / 3.0;
    public static final double MAX_STEP = 11.0 / 20.0;
    public static final int STRIDE = 6;
    public static final int MAX_VERTICES = 30_000;
    private static final int MAGIC = 0x58534631;
    /**
     * A frame sample is 16 matrix floats, column-major with translation at 12 to 14, followed by
     * one fade value; FRAMES must equal the stream's header.
     */
    private static final int VERSION = 1, FRAMES = 83, SAMPLE_FLOATS = 17, MAX_PARTS = 512;
    private static final int FRAME_RATE = 60;
    // Stored vertex: position (3) and texture coordinates (2).
    private static final int VERTEX_FLOATS = 5;

    @FunctionalInterface
    public interface Surface extends ImpactGround.Surface {}
    public record Plan(double radius, double x, double y, double z,
            double cos, double sin, ImpactGround ground) {}

    private record Part(int group, float[] vertices, float[] samples) {}
    private final List<Part> parts;
    private final int vertexCount;
    private XiaoFireSlam(List<Part> parts, int vertexCount) {
        this.parts = List.copyOf(parts);
        this.vertexCount = vertexCount;
    }

    public int partCount() { return parts.size(); }
    public int vertexCount() { return vertexCount; }

    public static XiaoFireSlam read(InputStream source) throws IOException {
        if (source == null) throw new IOException("Missing Xiao fire slam");
        try (var in = new DataInputStream(new BufferedInputStream(source))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION
                    || in.readInt() != FRAMES || in.readInt() != FRAME_RATE)
                throw new IOException("Unsupported Xiao fire-slam header");
            int declared = in.readInt(), vertices = 0;
            if (declared < 1 || declared > MAX_PARTS)
                throw new IOException("Invalid Xiao fire-slam part count");
            var loaded = new ArrayList<Part>();
            for (int part = 0; part < declared; part++) {
                int group = in.readInt(), count = in.readInt();
                // Comparing count with MAX_VERTICES - vertices caps the running total at 30,000
                // without risking int overflow in vertices + count.
                if (group < 0 || group > 4 || count < 3 || count % 3 != 0
                        || count > MAX_VERTICES - vertices)
                    throw new IOException("Invalid Xiao fire-slam part " + part);
                vertices += count;
                var data = new float[count * VERTEX_FLOATS];
                var samples = new float[SAMPLE_FLOATS * FRAMES];
                for (int i = 0; i < data.length; i++) {
                    float value = in.readFloat();
                    // The first three floats are positions, limited to ±16, and the last two are
                    // texture coordinates, limited to 0 to 1.
                    if (!Float.isFinite(value) || (i % VERTEX_FLOATS < 3 ? Math.abs(value) > 16
                            : value < 0 || value > 1))
                        throw new IOException("Invalid Xiao fire-slam vertex");
                    data[i] = value;
                }
                for (int i = 0; i < samples.length; i++) {
                    float value = in.readFloat();
                    if (!Float.isFinite(value) || Math.abs(value) > 32
                            || (i % SAMPLE_FLOATS == SAMPLE_FLOATS - 1
                            && (value < 0 || value > 1)))
                        throw new IOException("Invalid Xiao fire-slam transform");
                    samples[i] = value;
                }
                for (int frame = 0; frame < FRAMES; frame++) {
                    int at = frame * SAMPLE_FLOATS;
                    // The bottom row must be 0 0 0 1, so mesh can apply just the upper three rows
                    // as an affine transform.
                    if (samples[at + 3] != 0 || samples[at + 7] != 0
                            || samples[at + 11] != 0 || samples[at + 15] != 1)
                        throw new IOException("Non-affine Xiao fire-slam transform");
                }
                // Index 16 is the first frame's fade and the last index is the final frame's; both
                // must be near 1, so playback starts and ends with the part hidden.
                if (samples[16] < 0.999 || samples[FRAMES
                        * SAMPLE_FLOATS - 1] < 0.999)
                    throw new IOException("Xiao fire slam must start and finish empty");
                loaded.add(new Part(group, data, samples));
            }
            // Any byte after the last part means the stream does not match its declared layout.
            if (in.read() != -1) throw new IOException("Trailing Xiao fire-slam data");
            return new XiaoFireSlam(loaded, vertices);
        }
    }

    public static Plan plan(double radius, double x, double y, double z,
            double yaw, Surface surface) {
        // The sum is non-finite when any term is NaN or infinite, so one test covers all four
        // values.
        if (!Double.isFinite(radius) || radius <= 0 || radius > 32
                || !Double.isFinite(x + y + z + yaw) || surface == null)
            throw new IllegalArgumentException("Invalid Xiao fire-slam footprint");
        return new Plan(radius, x, y, z, Math.cos(yaw), Math.sin(yaw),
                new ImpactGround(radius, x, y, z, surface));
    }

    public float[] mesh(Plan plan, double age) {
        if (plan == null || !Double.isFinite(age) || age < 0 || age >= LIFETIME_TICKS)
            return new float[0];
        // Three frames per tick: for example, age 10.5 gives time 31.5, so frames 31 and 32 with a
        // blend of 0.5.
        double time = age * 3.0, blend = time - Math.floor(time);
        int next = Math.min(FRAMES - 1, (int) Math.floor(time) + 1);
        int current = (int) Math.floor(time) * SAMPLE_FLOATS;
        int upcoming = next * SAMPLE_FLOATS;
        // If the ground height at (0, 0), the local origin mesh works in, is not finite, nothing
        // is drawn.
        if (!Double.isFinite(plan.ground.height(0, 0))) return new float[0];
        // Sized for every vertex; the result is trimmed to used, because faded parts and rejected
        // triangles are left out.
        float[] out = new float[vertexCount * STRIDE];
        int used = 0;
        double[] matrix = new double[SAMPLE_FLOATS], point = new double[9];
        for (var part : parts) {
            // Every element, the fade included, is blended linearly between the two frames.
            for (int i = 0; i < SAMPLE_FLOATS; i++) {
                matrix[i] = part.samples[current+i]
                        + (part.samples[upcoming+i] - part.samples[current+i])
                        * blend;
            }
            // The last sample float is the part's fade; fully faded parts are skipped.
            if (matrix[16] >= 0.999) continue;
            // Group 0 keeps its stored size, and other groups scale horizontally by radius / 4, so
            // radius 8 doubles them; the height row is not scaled.
            double scale = part.group == 0 ? 1 : plan.radius / 4;
            for (int base = 0; base < part.vertices.length; base += VERTEX_FLOATS * 3) {
                for (int local = 0; local < 3; local++) {
                    int v = base + local * VERTEX_FLOATS;
                    double sx = part.vertices[v], sy = part.vertices[v + 1];
                    double sz = part.vertices[v + 2];
                    double x = (matrix[0] * sx + matrix[4] * sy
                            + matrix[8] * sz + matrix[12]) * scale;
                    double y = (matrix[1] * sx + matrix[5] * sy
                            + matrix[9] * sz + matrix[13]) * scale;
                    // Turns the scaled x and y by yaw into output x and z, and the matrix's third
                    // row becomes height; plan's x, y and z are not added, so positions stay
                    // local.
                    point[local * 3] = plan.cos * x + plan.sin * y;
                    point[local * 3 + 1] = matrix[2] * sx + matrix[6] * sy
                            + matrix[10] * sz + matrix[14];
                    point[local * 3 + 2] = plan.sin * x - plan.cos * y;
                }
                // Triangles are kept or dropped whole; a non-zero group's triangle is emitted only
                // when supports accepts its three points.
                if (part.group == 0 || plan.ground.supports(point)) {
                    for (int local = 0; local < 3; local++) {
                        int p = local * 3, v = base + local * VERTEX_FLOATS;
                        double ground = part.group == 0 ? 0
                                : plan.ground.height(point[p], point[p + 2]);
                        out[used++] = (float) point[p];
                        // Non-zero groups rest on the ground height under each vertex, and 0.006
                        // lifts every vertex slightly above it.
                        out[used++] = (float) (point[p + 1] + ground + 0.006);
                        out[used++] = (float) point[p + 2];
                        out[used++] = part.vertices[v + 3];
                        // The stored v is flipped, and the sixth float carries the blended fade.
                        out[used++] = 1f - part.vertices[v + 4];
                        out[used++] = (float) matrix[16];
                    }
                }
            }
        }
        return Arrays.copyOf(out, used);
    }
}
