/*
 * Loads a validated keyframed ground-slam mesh and turns it into vertex arrays for one moment of
 * the effect. plan checks a footprint and precomputes the yaw and an ImpactGround for it. sample
 * builds a Frame that blends the two captured frames around the given age. geometry, reached
 * through mesh, fills two arrays: one for opaque quads and one for translucent quads, with STRIDE
 * floats per vertex and four vertices per quad. For grounded parts, quads the ground does not
 * support are dropped and the rest are lifted by the ground height.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.model.FloatBlockCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * High-fidelity Mimicry ground-slam effect: 79 frames at 60 fps over 26 ticks.
 */
public final class MimicrySlamMesh {
    public static final String RESOURCE = "kali/mimicry_slam.mesh.gz";
    public static final int FPS = 60, FRAMES = 79, MAX_QUADS = 6000, STRIDE = 11;
    public static final double LIFETIME_TICKS = 26, BASE_RADIUS = 4, MAX_STEP = 0.55;
    private static final float[] EMPTY = new float[0];

    public record Vertex(double x, double y, double z, float u, float v) {}
    public record Geometry(float[] opaque, float[] mist) {
        /**
         * Each quad takes STRIDE * 4 floats, so for example 88 floats in total gives 2 quads.
         */
        public int quads() { return (opaque.length + mist.length) / (STRIDE * 4); }
    }
    public record Plan(double radius, double x, double y, double z, double cos, double sin,
            ImpactGround ground) {}

    public static Plan plan(double radius, double x, double y, double z, double yaw,
            ImpactGround.Surface surface) {
        // Adding the coordinates and yaw gives a non-finite sum whenever any of them is NaN or
        // infinite, so one check covers all four values.
        if (!Double.isFinite(radius) || radius <= 0 || radius > 32 || !Double.isFinite(x + y + z + yaw)
                || surface == null) {
            throw new IllegalArgumentException("Invalid Mimicry slam footprint");
        }
        // The cosine and sine are computed once here, and every vertex and normal rotation in
        // Frame reuses them.
        return new Plan(radius, x, y, z, Math.cos(yaw), Math.sin(yaw),
                new ImpactGround(radius, x, y, z, surface));
    }

    /** Slam stage zero, contacted ground, and the enhanced form are all required. */
    public static boolean accepts(boolean enhanced, int stage, boolean groundContact) {
        return enhanced && stage == 0 && groundContact;
    }

    /**
     * One piece of the effect: shared quad topology and uvs, plus per-frame vertex positions and
     * per-frame erosion and tint. Its arrays are filled in place by read.
     */
    public static final class Part {
        private final int group, kind, tile;
        private final float opacity, birth, death;
        private final int[][] faces;
        private final float[][] uv, positions;
        private final float[][] params;
        /**
         * vertices sizes each frame's position array as x, y, z triples, and quads sizes the face
         * index and uv arrays. Each face has four corner indices and eight uv floats.
         */
        private Part(int group, int kind, int tile, int vertices, int quads, float opacity,
                float birth, float death) {
            this.group = group;
            this.kind = kind;
            this.tile = tile;
            this.opacity = opacity;
            this.birth = birth;
            this.death = death;
            faces = new int[quads][4];
            uv = new float[quads][8];
            positions = new float[FRAMES][vertices * 3];
            params = new float[FRAMES][2]; // erosion, tint
        }
        public int kind() { return kind; }
        public int tile() { return tile; }
        public int group() { return group; }
        public int faceCount() { return faces.length; }
        public float opacity() { return opacity; }
        /**
         * A part counts as translucent if its kind is 1 or its opacity is below 0.995. This routes
         * it into the mist array instead of the opaque one.
         */
        public boolean translucent() { return kind == 1 || opacity < 0.995; }
        public boolean grounded() { return group == 2 || group == 3; }
    }

    private final List<Part> parts;
    private final int opaqueQuads, mistQuads;

    private MimicrySlamMesh(List<Part> parts) {
        // The quad totals are fixed at construction. They count every face, including ones a frame
        // may later hide or drop.
        this.parts = List.copyOf(parts);
        opaqueQuads = parts.stream().filter(p -> !p.translucent()).mapToInt(Part::faceCount).sum();
        mistQuads = parts.stream().filter(Part::translucent).mapToInt(Part::faceCount).sum();
    }
    public int partCount() { return parts.size(); }
    public int quadCount() { return opaqueQuads + mistQuads; }

    public final class Frame {
        private final Plan plan;
        private final int lowFrame, highFrame;
        private final double blend, seconds, scale;

        private Frame(Plan plan, double ageTicks) {
            this.plan = plan;
            // The age in ticks becomes seconds at 20 ticks per second. It is compared with each
            // part's birth and death, which are also in seconds.
            seconds = ageTicks / 20;
            // Captured geometry is authored for BASE_RADIUS, so a radius of 6 gives a scale of
            // 1.5.
            scale = plan.radius / BASE_RADIUS;
            // Blends between the two captured frames around the current age.
            double frame = ageTicks * FPS / 20;
            // ageTicks 5.1 maps to frame 15.3, so low is 15, high is 16 and blend is 0.3. sample
            // keeps ageTicks below 26, which keeps frame below 78, so high never exceeds the last
            // index.
            lowFrame = (int) Math.floor(frame);
            highFrame = Math.min(FRAMES - 1, lowFrame + 1);
            blend = frame - lowFrame;
        }

        public List<Part> parts() { return MimicrySlamMesh.this.parts; }
        public float erosion(Part p) { return (float) lerp(p.params[lowFrame][0], p.params[highFrame][0]); }
        public float tint(Part p) { return (float) lerp(p.params[lowFrame][1], p.params[highFrame][1]); }
        public boolean visible(Part p) {
            // A part draws only inside its birth to death window, while its interpolated erosion
            // is below 1 and its opacity is positive.
            return seconds >= p.birth && seconds < p.death && erosion(p) < 1 && p.opacity > 0;
        }
        private double lerp(float a, float b) { return a + (b - a) * blend; }

        /**
         * Returns one corner in world-relative space: the position is blended, scaled and rotated
         * by the plan's yaw, and the uv is taken as stored. It does not apply the ground lift that
         * geometry adds.
         */
        public Vertex vertex(Part p, int face, int corner) {
            int i = p.faces[face][corner] * 3;
            float[] low = p.positions[lowFrame], high = p.positions[highFrame];
            double lx = lerp(low[i], high[i]) * scale;
            double y = lerp(low[i + 1], high[i + 1]) * scale;
            double lz = lerp(low[i + 2], high[i + 2]) * scale;
            return new Vertex(plan.cos * lx - plan.sin * lz, y, plan.sin * lx + plan.cos * lz,
                    p.uv[face][corner * 2], p.uv[face][corner * 2 + 1]);
        }

        /** Builds the interleaved opaque and translucent vertex arrays for this frame. */
        private Geometry geometry() {
            // The first pass sizes both arrays from the visible faces. Grounded quads dropped
            // later leave unused space, which is trimmed at the end.
            int solidCount = 0, mistCount = 0;
            for (Part p : parts) if (visible(p)) { if (p.translucent()) mistCount += p.faceCount(); else solidCount += p.faceCount(); }
            float[] solid = new float[solidCount * 4 * STRIDE], mist = new float[mistCount * 4 * STRIDE];
            int si = 0, mi = 0;
            double[] triangle = new double[9], quad = new double[12];
            // The buffer holds 512 vertices because read rejects parts with more than 512
            // vertices.
            double[] transformed = new double[512 * 3]; // 512-vertex part limit
            // cue is 1 up to 0.30 s and 0 from 0.80 s on, following a smoothstep in between. At
            // 0.55 s it is 0.5.
            double cue = 1 - smooth(0.30, 0.80, seconds);
            for (Part p : parts) {
                if (!visible(p)) continue;
                float erosion = erosion(p), tint = tint(p);
                float[] output = p.translucent() ? mist : solid;
                // Each part continues writing at the saved cursor of its target array. The cursor
                // is stored back after the part is done.
                int cursor = p.translucent() ? mi : si;
                // One transform per vertex, not per vertex in every face which references it.
                float[] low = p.positions[lowFrame], high = p.positions[highFrame];
                for (int i = 0; i < low.length; i += 3) {
                    double lx = lerp(low[i], high[i]) * scale;
                    double lz = lerp(low[i + 2], high[i + 2]) * scale;
                    transformed[i] = plan.cos * lx - plan.sin * lz;
                    transformed[i + 1] = lerp(low[i + 1], high[i + 1]) * scale;
                    transformed[i + 2] = plan.sin * lx + plan.cos * lz;
                }
                for (int q = 0; q < p.faceCount(); q++) {
                    for (int c = 0; c < 4; c++) System.arraycopy(transformed, p.faces[q][c] * 3,
                            quad, c * 3, 3);
                    if (p.grounded()) {
                        boolean supported = true;
                        // A quad survives only if the ground supports both triangles made from
                        // corners 0-1-2 and 0-2-3.
                        for (int[] tri : TRIANGLES) {
                            for (int c = 0; c < 3; c++) System.arraycopy(quad, tri[c] * 3,
                                    triangle, c * 3, 3);
                            if (!plan.ground.supports(triangle)) { supported = false; break; }
                        }
                        if (!supported) continue; // drop quads the ground cannot support
                    }
                    // The face normal is the cross product of edge 0→1 and edge 0→3. The divisor
                    // floor stops a degenerate quad with zero area from dividing by zero.
                    double ax = quad[3] - quad[0], ay = quad[4] - quad[1], az = quad[5] - quad[2];
                    double bx = quad[9] - quad[0], by = quad[10] - quad[1], bz = quad[11] - quad[2];
                    double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                    double normalDivisor = Math.max(1.0e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
                    nx /= normalDivisor;
                    ny /= normalDivisor;
                    nz /= normalDivisor;
                    // These two lines apply the inverse of the plan's yaw to the normal, so the
                    // lighting stays fixed relative to the effect's own orientation rather than
                    // the world.
                    double rotatedX = plan.cos * nx + plan.sin * nz;
                    double rotatedZ = -plan.sin * nx + plan.cos * nz;
                    // Two-sided shading against a fixed key light, with a 0.56 floor.
                    double lighting = Math.abs((-0.5 * rotatedX + ny + 0.6 * rotatedZ) / Math.sqrt(1.61));
                    float shading = (float) (0.56 + 0.44 * lighting);
                    for (int c = 0; c < 4; c++) {
                        double x = quad[c * 3], y = quad[c * 3 + 1], z = quad[c * 3 + 2];
                        output[cursor++] = (float) x;
                        // Only grounded parts follow the terrain. Their y is raised by the ground
                        // height at the vertex's final x and z.
                        output[cursor++] = (float) (y + (p.grounded() ? plan.ground.height(x, z) : 0));
                        output[cursor++] = (float) z;
                        output[cursor++] = p.uv[q][c * 2];
                        output[cursor++] = p.uv[q][c * 2 + 1];
                        output[cursor++] = erosion;
                        output[cursor++] = tint;
                        output[cursor++] = p.opacity;
                        // Tile and kind are packed into one float: tile (0 to 7) plus kind times
                        // 8. For example, kind 1 with tile 3 becomes 11.
                        output[cursor++] = p.tile + (float) (p.kind * 8);
                        output[cursor++] = shading;
                        // This compares the normal with the normalized vector (-x, 0.30, -z),
                        // which points back toward the slam's vertical axis. Negative results are
                        // clamped to zero, and the value is faded out by cue.
                        double bright = Math.max(0, (-x * nx + 0.30 * ny - z * nz)
                                / Math.sqrt(x * x + 0.09 + z * z)) * cue;
                        output[cursor++] = (float) bright;
                    }
                }
                if (p.translucent()) mi = cursor; else si = cursor;
            }
            return new Geometry(si == solid.length ? solid : Arrays.copyOf(solid, si),
                    mi == mist.length ? mist : Arrays.copyOf(mist, mi));
        }
    }
    private static final int[][] TRIANGLES = {{0, 1, 2}, {0, 2, 3}};
    private static double smooth(double start, double end, double value) {
        // The input is clamped to the 0..1 range between start and end, then eased with 3p² - 2p³.
        double p = Math.clamp((value - start) / (end - start), 0, 1);
        return p * p * (3 - 2 * p);
    }

    public Frame sample(Plan plan, double ageTicks) {
        // This returns null instead of throwing for a missing plan or any age outside [0,
        // LIFETIME_TICKS). That keeps the interpolation indices inside the frame arrays.
        if (plan == null || !Double.isFinite(ageTicks) || ageTicks < 0 || ageTicks >= LIFETIME_TICKS) return null;
        return new Frame(plan, ageTicks);
    }

    public Geometry mesh(Plan plan, double ageTicks) {
        Frame frame = sample(plan, ageTicks);
        // mesh gives empty arrays when no frame exists or when the ground height at the plan's own
        // origin is not finite.
        return frame == null || !Double.isFinite(plan.ground.height(0, 0)) ? new Geometry(EMPTY, EMPTY) : frame.geometry();
    }

    public static MimicrySlamMesh read(InputStream source) throws IOException {
        if (source == null) throw new IOException("Missing Mimicry slam");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                FloatBlockCodec.decode(source, 16_000_000)))) {
            // The header fields, the frame rate and frame count, the lifetime (stored in seconds
            // and checked as ticks within 1e-5) and the base radius must all match this class's
            // constants.
            require(in.readInt() == 0x4D534C4D && in.readInt() == 1, "header");
            require(in.readInt() == FPS && in.readInt() == FRAMES, "clock");
            require(Math.abs(number(in) * 20 - LIFETIME_TICKS) < 1.0e-5 && number(in) == BASE_RADIUS,
                    "range/lifetime");
            int partCount = bounded(in.readInt(), 1, 384, "parts");
            int quads = 0, vertices = 0;
            ArrayList<Part> parts = new ArrayList<>();
            for (int part = 0; part < partCount; part++) {
                int group = bounded(in.readInt(), 0, 7, "group");
                int kind = bounded(in.readInt(), 0, 3, "kind");
                int tile = bounded(in.readInt(), 0, 7, "tile");
                // Kind 3 is allowed only in group 1, and kind 1 only in group 0.
                require(kind != 3 || group == 1, "eye culling");
                require(kind != 1 || group == 0, "blood brush");
                int vertexCount = bounded(in.readInt(), 4, 512, "vertices");
                int faceCount = bounded(in.readInt(), 1, 512, "quads");
                quads += faceCount;
                vertices += vertexCount;
                // The budgets are cumulative across parts, so the whole mesh stays within
                // MAX_QUADS quads and 10000 vertices.
                require(quads <= MAX_QUADS && vertices <= 10000, "budget");
                float opacity = number(in), birth = number(in), death = number(in);
                // Birth and death are in seconds and must form a non-empty window. The 1.301
                // ceiling allows for the 1.3-second lifetime.
                require(opacity >= 0 && opacity <= 1 && birth >= 0 && birth < death && death <= 1.301,
                        "visibility");
                Part built = new Part(group, kind, tile, vertexCount, faceCount, opacity, birth, death);
                for (int q = 0; q < faceCount; q++) {
                    // Every face index must point inside this part's own vertex range. This makes
                    // the lookups in vertex and geometry safe from out-of-range errors.
                    for (int c = 0; c < 4; c++) built.faces[q][c] = bounded(in.readInt(), 0, vertexCount - 1,
                            "index");
                    for (int c = 0; c < 8; c++) { float v = number(in); require(v >= 0 && v <= 1, "uv"); built.uv[q][c] = v; }
                }
                for (int frame = 0; frame < FRAMES; frame++) {
                    float erosion = number(in), tint = number(in);
                    require(erosion >= 0 && erosion <= 1.101 && tint > 0 && tint <= 2, "material");
                    built.params[frame][0] = erosion;
                    built.params[frame][1] = tint;
                    for (int i = 0; i < vertexCount * 3; i++) {
                        float value = number(in);
                        require(Math.abs(value) <= 32, "position");
                        built.positions[frame][i] = value;
                    }
                }
                // Erosion must reach at least 1 on the last frame, so every part has disappeared
                // by the end of the effect.
                require(built.params[FRAMES - 1][0] >= 1, "terminal visibility");
                parts.add(built);
            }
            // The decoded data must end exactly after the last part. Any failed check throws an
            // IOException whose message names that check.
            require(in.read() == -1, "trailing bytes");
            return new MimicrySlamMesh(parts);
        }
    }

    private static float number(DataInputStream in) throws IOException { float v = in.readFloat(); require(Float.isFinite(v), "nonfinite"); return v; }
    private static int bounded(int v, int min, int max, String name) throws IOException { require(v >= min && v <= max, name); return v; }
    private static void require(boolean condition, String name) throws IOException { if (!condition) throw new IOException("Invalid MSLM " + name); }
}
