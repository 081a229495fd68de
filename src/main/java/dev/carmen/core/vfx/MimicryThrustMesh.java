/*
 * Loads a validated keyframed thrust mesh and poses it for drawing along a launch direction. An
 * Anchor captures a Basis once, from the release root, the eye and the direction. Basis.point maps
 * model x, y and z onto the right, up and axis vectors. sample picks the nearest captured frame
 * for an age and returns a Frame that scales by radius, mirrors for the left side and clips quads
 * where the axial depth passes the release depth. sweptPoint then pulls vertices back along the
 * ground travel, most strongly at the root.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.model.FloatBlockCodec;
import dev.carmen.core.vfx.XiaoChargedThrust.V;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Launch-anchored Mimicry thrust geometry with release-end clipping. */
public final class MimicryThrustMesh {
    public static final String RESOURCE = "kali/mimicry_thrust.mesh.gz";
    public static final int FPS = 60, FRAMES = 48, MAX_QUADS = 4096;
    public static final double LIFETIME_TICKS = 15.6;

    public record Vertex(double x, double y, double z, float u, float v, float maskU, float maskV) {
        /**
         * Blends every field linearly by m, the positions and both uv pairs alike. polygon uses it
         * to place new corners on clipped edges.
         */
        Vertex lerp(Vertex b, double m) { return new Vertex(x + (b.x - x) * m, y + (b.y - y) * m,
                z + (b.z - z) * m, (float) (u + (b.u - u) * m), (float) (v + (b.v - v) * m),
                (float) (maskU + (b.maskU - maskU) * m), (float) (maskV + (b.maskV - maskV) * m)); }
    }
    public record Basis(V origin, V right, V up, V axis) {
        /**
         * Model x goes along right, y along up and z along axis, all measured from origin.
         */
        public V point(Vertex p) { return origin.add(right.mul(p.x)).add(up.mul(p.y)).add(axis.mul(p.z)); }
    }
    /** Captures the basis once, on first use, and reuses it afterwards. */
    public static final class Anchor {
        private final V eye, direction;
        private Basis captured;
        public Anchor(V eye, V direction) { this.eye = eye; this.direction = direction; }
        /**
         * The supplier is called only on the first capture. A null root falls back to the eye, and
         * later calls return the same Basis even if the inputs change.
         */
        public Basis capture(Supplier<V> releaseRoot) {
            if (captured == null) {
                V root = releaseRoot.get();
                captured = basis(root == null ? eye : root, eye, direction);
            }
            return captured;
        }
    }

    /** Time of the "strike" marker in the third stage of transform action 4. */
    public static double releaseSeconds() {
        return MimicryTransformDefinition.action(4).stages().get(2).markers().stream()
                .filter(marker -> marker.id().equals("strike")).findFirst().orElseThrow().seconds();
    }

    /** Builds a basis along the direction, with the origin at the root shifted along the axis to the eye's depth. */
    public static Basis basis(V physicalRoot, V eye, V direction) {
        if (!finite(physicalRoot) || !finite(eye) || !finite(direction)) {
            throw new IllegalArgumentException("Invalid thrust basis");
        }
        V axis = direction.unit();
        // The origin is the root moved along the axis by the eye's projected offset, so it lies on
        // the root's axis line at the eye's depth.
        V origin = physicalRoot.add(axis.mul(eye.sub(physicalRoot).dot(axis)));
        // When the axis is within about 8 degrees of vertical, the reference switches to +z so the
        // projection below does not shrink to nothing.
        V reference = Math.abs(axis.y()) > 0.99 ? new V(0, 0, 1) : new V(0, 1, 0);
        V up = reference.sub(axis.mul(reference.dot(axis))).unit();
        // up is the reference with its axis component removed. right is up × axis, which gives a
        // right-handed frame.
        return new Basis(origin, up.cross(axis).unit(), up, axis);
    }
    private static boolean finite(V v) {
        return v != null && Double.isFinite(v.x() + v.y() + v.z());
    }

    /** Mask bit two marks the thrust stage as replacing the trail. */
    public static boolean replacesTrail(String action, String stage) {
        return "thrust_transform".equals(stage) && (MimicryTransformDefinition.mask(action) & 4) != 0
                && MimicryTransformDefinition.mask(action) > 0;
    }
    public static final class Part {
        private final int group, tile;
        private final int[][] faces;
        private final float[][] uv, positions;
        private final float[][] params;
        private Part(int group, int tile, int vertices, int quads) {
            this.group = group; this.tile = tile; faces = new int[quads][4];
            // Each face holds 16 uv floats: four corners, each with u, v, maskU and maskV. params
            // holds erosion, tint and opacity for each frame.
            uv = new float[quads][16]; positions = new float[FRAMES][vertices * 3];
            params = new float[FRAMES][3];
        }
        public int group() { return group; }
        public int tile() { return tile; }
        /**
         * Tiles 8 and above are translucent. read allows those tiles only in group 0.
         */
        public boolean translucent() { return tile >= 8; }
        public int faceCount() { return faces.length; }
        public float erosion(int frame) { return params[frame][0]; }
        public float tint(int frame) { return params[frame][1]; }
        public float opacity(int frame) { return params[frame][2]; }
    }

    private final List<Part> parts;
    private final float baseLength, baseRadius;
    private MimicryThrustMesh(List<Part> parts, float length, float radius) {
        this.parts = List.copyOf(parts); baseLength = length; baseRadius = radius;
    }
    public final class Frame {
        private final int index;
        private final double scale, limit;
        private final boolean left;
        private Frame(int index, double radius, double length, boolean left) {
            this.index = index; scale = radius / baseRadius;
            // For example, radius 3 gives a scale of 2 and a scaled length of 14, so a release
            // depth of 10 makes limit 10.
            limit = Math.min(length, baseLength * scale);
            this.left = left;
        }
        public int index() { return index; }
        /** Moves a vertex back along the travel, fully at the root and not at all at the clip limit. */
        public V sweptPoint(Basis launched, Vertex model, V groundTravel) {
            if (!finite(groundTravel)) throw new IllegalArgumentException("Invalid thrust travel");
            V point = launched.point(model);
            // The shift is scaled by 1 - z/limit, clamped to 0..1. A vertex at z = 0 gets the full
            // travel, z = limit/2 gets half, and anything at or past limit gets none.
            double factor = 1.0 - Math.clamp(model.z / limit, 0, 1);
            return point.sub(groundTravel.mul(factor));
        }
        public List<Part> parts() { return MimicryThrustMesh.this.parts; }
        /**
         * Unlike the slam, visibility here depends only on this frame's erosion and opacity. There
         * is no birth or death window.
         */
        public boolean visible(Part p) { return p.erosion(index) < 1 && p.opacity(index) > 0; }
        public Vertex vertex(Part p, int face, int corner) {
            int i = p.faces[face][corner] * 3, u = corner * 4;
            float[] xyz = p.positions[index], texture = p.uv[face];
            // Negating x mirrors the mesh for the left side. Every coordinate is scaled by radius
            // over the base radius.
            return new Vertex(xyz[i] * scale * (left ? -1 : 1), xyz[i + 1] * scale, xyz[i + 2] * scale,
                    texture[u], texture[u + 1], texture[u + 2], texture[u + 3]);
        }
        /** Clips the quad at the axial limit, interpolating uv and mask along cut edges. */
        public List<Vertex> polygon(Part p, int face) {
            List<Vertex> input = List.of(vertex(p, face, 0), vertex(p, face, 1),
                    vertex(p, face, 2), vertex(p, face, 3));
            // Quads lying wholly within the limit are returned unclipped.
            if (input.stream().allMatch(v -> v.z <= limit)) return input;
            ArrayList<Vertex> out = new ArrayList<>(5);
            Vertex first = input.getLast();
            // This walks each edge from the previous corner to the current one. A crossing adds an
            // interpolated corner, and an inside corner is kept. One cut of a quad leaves at most
            // five corners.
            for (Vertex second : input) {
                boolean firstInside = first.z <= limit, secondInside = second.z <= limit;
                if (firstInside != secondInside) out.add(first.lerp(second, (limit - first.z) / (second.z - first.z)));
                if (secondInside) out.add(second);
                first = second;
            }
            // A face lying entirely past the limit produces no corners and comes back empty.
            return out.size() < 3 ? List.of() : List.copyOf(out);
        }
    }

    public Frame sample(double releaseDepth, double radius, double ageTicks, boolean left) {
        // An age outside the lifetime returns null before the range is checked. ageTicks 7 maps to
        // frame 21, and 15.5 rounds from 46.5 up to 47, the last frame.
        if (!Double.isFinite(ageTicks) || ageTicks < 0 || ageTicks >= LIFETIME_TICKS) return null;
        if (!Double.isFinite(releaseDepth) || releaseDepth < 0 || releaseDepth > 32
                || !Double.isFinite(radius) || radius <= 0 || radius > 32) {
            throw new IllegalArgumentException("Invalid authored Mimicry thrust range");
        }
        // A release depth near zero returns null. It would make limit near zero, which sweptPoint
        // divides by.
        if (releaseDepth <= 1.0e-6) return null;
        return new Frame(Math.min(FRAMES - 1, (int) Math.round(ageTicks * FPS / 20)), radius, releaseDepth, left);
    }

    public static MimicryThrustMesh read(InputStream source) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                FloatBlockCodec.decode(source, 16_000_000)))) {
            // The header, the clock, the lifetime (checked as 15.6 ticks within 1e-4) and a base
            // length of 7 with a base radius of 1.5 must all match. The stored length and radius
            // still become baseLength and baseRadius.
            require(in.readInt() == 0x4D544852 && in.readInt() == 1, "header");
            require(in.readInt() == FPS && in.readInt() == FRAMES, "clock");
            require(Math.abs(number(in) * 20 - LIFETIME_TICKS) < 1.0e-4, "lifetime");
            float length = number(in), radius = number(in);
            require(Math.abs(length - 7) < 1.0e-4 && Math.abs(radius - 1.5) < 1.0e-4, "base range");
            int partCount = bounded(in.readInt(), 1, 256, "parts");
            int quads = 0, vertices = 0;
            ArrayList<Part> parts = new ArrayList<>();
            for (int part = 0; part < partCount; part++) {
                int group = bounded(in.readInt(), 0, 3, "group");
                int tile = bounded(in.readInt(), 0, 15, "tile");
                // Translucent tiles (8 and above) are accepted only in group 0.
                require(tile < 8 || group == 0, "texture routing");
                int vertexCount = bounded(in.readInt(), 4, 2048, "vertices");
                int faceCount = bounded(in.readInt(), 1, 1024, "faces");
                quads += faceCount; vertices += vertexCount;
                // The quad and vertex budgets add up across all parts.
                require(quads <= MAX_QUADS && vertices <= 12000, "budget");
                Part built = new Part(group, tile, vertexCount, faceCount);
                for (int q = 0; q < faceCount; q++) {
                    for (int c = 0; c < 4; c++) {
                        built.faces[q][c] = bounded(in.readInt(), 0, vertexCount - 1, "index");
                    }
                    for (int c = 0; c < 16; c++) {
                        float value = number(in);
                        require(value >= -1.0e-5 && value <= 1.00001, "uv");
                        built.uv[q][c] = value;
                    }
                }
                for (int frame = 0; frame < FRAMES; frame++) {
                    for (int c = 0; c < 3; c++) built.params[frame][c] = number(in);
                    require(built.erosion(frame) >= 0 && built.erosion(frame) <= 1.101
                            && built.tint(frame) > 0 && built.tint(frame) <= 2
                            && built.opacity(frame) >= 0 && built.opacity(frame) <= 1, "material");
                    for (int i = 0; i < vertexCount * 3; i++) {
                        float value = number(in);
                        require(Math.abs(value) <= 32, "position");
                        // While a part is still visible in a frame, each z coordinate must lie
                        // between 0 and the base length, within a small tolerance. Clipping and
                        // sweeping assume this range.
                        if (i % 3 == 2 && built.erosion(frame) < 1) {
                            require(value >= -1.0e-6 && value <= length + 1.0e-6, "axial bounds");
                        }
                        built.positions[frame][i] = value;
                    }
                }
                // Erosion must be at least 1 on the last frame, so every part is hidden by the
                // end.
                require(built.erosion(FRAMES - 1) >= 1, "terminal visibility");
                parts.add(built);
            }
            // The decoded data must end right after the last part. Any failed check throws an
            // IOException naming that check.
            require(in.read() == -1, "trailing bytes");
            return new MimicryThrustMesh(parts, length, radius);
        }
    }
    private static float number(DataInputStream in) throws IOException { float v = in.readFloat(); require(Float.isFinite(v), "nonfinite"); return v; }
    private static int bounded(int v, int min, int max, String name) throws IOException { require(v >= min && v <= max, name); return v; }
    private static void require(boolean condition, String name) throws IOException { if (!condition) throw new IOException("Invalid MTHR " + name); }
}
