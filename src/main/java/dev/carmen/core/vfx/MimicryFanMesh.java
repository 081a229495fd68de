/*
 * Loads a baked fan animation and turns it into per-frame quads. read decodes the stream with
 * FloatBlockCodec, checks a fixed header, then reads two clips of parts, each with quad faces,
 * per-corner UVs and per-frame positions, erosion and tint, rejecting any value out of range.
 * sample picks a clip by stage and a frame by age. The returned Frame rescales each corner to the
 * requested radius and spread and mirrors it for the left hand. replacesTrail reports whether an
 * action's mask covers a stage.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.model.FloatBlockCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Decoder and sampler for baked MFAN fan mesh animations. */
public final class MimicryFanMesh
{
    /**
     * Bit 1 of the mask covers "vertical_transform" and bit 2 "horizontal_transform"; a mask of
     * zero or below, or any other stage name, gives false.
     */
    public static boolean replacesTrail(String action, String stage) {
        var mask = MimicryTransformDefinition.mask(action);
        return mask > 0 && (("vertical_transform".equals(stage) && (mask & 1) != 0)
            || ("horizontal_transform".equals(stage) && (mask & 2) != 0));
    }
    /**
     * 48 frames at 60 per second span 16 ticks; the 15.6-tick lifetime must also match the value
     * stored in the file.
     */
    public static final double LIFETIME_TICKS = 15.6D;
    public static final int MAX_QUADS = 4096;
    public static final int FPS = 60;
    public static final int FRAME_COUNT = 48;

    private final List<Clip> clips;
    private final float eyeHeight;

    public record Vertex(double x, double y, double z, float u, float v, float maskU, float maskV) {}

    /**
     * Clip 0 serves stage 0 and clip 1 stage 1; radius and angleDegrees are the size and spread
     * the positions were baked at.
     */
    private record Clip(float radius, float angleDegrees, List<Part> parts) {}

    /**
     * Each face holds four vertex indices and 16 UV floats, four per corner in the order u, v,
     * maskU, maskV; positions hold x, y, z for every vertex in each of the 48 frames.
     */
    public static final class Part
    {
        private final int layer;
        private final int tile;
        private final int vertexCount;
        private final int[][] faces;
        private final float[][] uv;
        private final float[][] positions;
        private final float[] erosion;
        private final float[] tint;

        private Part(int layer, int tile, int vertexCount, int faceCount) {
            this.layer = layer;
            this.tile = tile;
            this.vertexCount = vertexCount;
            this.faces = new int[faceCount][4];
            this.uv = new float[faceCount][16];
            this.positions = new float[FRAME_COUNT][vertexCount * 3];
            this.erosion = new float[FRAME_COUNT];
            this.tint = new float[FRAME_COUNT];
        }

        public int layer() { return layer; }
        public int tile() { return tile; }
        public int faceCount() { return faces.length; }
        public float erosion(int frame) { return erosion[frame]; }
        public float tint(int frame) { return tint[frame]; }
    }

    /**
     * As an inner class it reads the mesh's clips and eyeHeight; it keeps only a clip, a frame
     * index and scale factors, and builds vertices when asked.
     */
    public final class Frame
    {
        private final Clip clip;
        private final int stage;
        private final int index;
        private final double scale;
        private final double angleScale;
        private final boolean left;

        private Frame(int stage, int index, double radius, double rotationDegrees, boolean left) {
            this.stage = stage;
            this.index = index;
            this.left = left;
            clip = clips.get(stage);
            // A requested radius of 6 on a clip baked at 4 gives scale 1.5.
            scale = radius / clip.radius;
            angleScale = rotationDegrees / clip.angleDegrees;
        }

        public int index() { return index; }
        public List<Part> parts() { return clip.parts; }
        /**
         * Erosion from 1 up to the 1.101 that read allows hides a part in this frame.
         */
        public boolean visible(Part part) { return part.erosion[index] < 1.0F; }

        public int quadCount() {
            // Counts quads drawn this frame, skipping hidden parts.
            return clip.parts.stream().filter(this::visible).mapToInt(Part::faceCount).sum();
        }

        public Vertex vertex(Part part, int face, int corner) {
            var source = part.faces[face][corner] * 3;
            var sourceUv = corner * 4;
            var position = part.positions[index];
            var uv = part.uv[face];
            double x = position[source];
            // y is measured from the stored eye height rather than from the baked origin.
            double y = position[source + 1] - eyeHeight;
            double z = position[source + 2];
            // Stage 0 scales y and z and stage 1 scales x and z, leaving the third axis at its
            // baked size.
            if (stage == 0)
            {
                y *= scale;
                z *= scale;
            }
            else
            {
                x *= scale;
                z *= scale;
            }
            if (angleScale != 1.0D)
            {
                // Rescale the fan's angular spread around the forward axis.
                var bodyOffset = stage == 0 ? y : x;
                var radius = Math.hypot(bodyOffset, z);
                // The angle from +z in the fan's plane is multiplied while the distance is kept:
                // on a clip baked at 90 degrees, a request of 45 gives angleScale 0.5, moving a
                // corner at 40 degrees to 20.
                var longitude = Math.atan2(bodyOffset, z) * angleScale;
                if (stage == 0) y = Math.sin(longitude) * radius;
                else x = Math.sin(longitude) * radius;
                z = Math.cos(longitude) * radius;
            }
            // Mirroring for the left hand comes last, after scaling and the angle change.
            return new Vertex(
                left ? -x : x, y, z,
                uv[sourceUv], uv[sourceUv + 1], uv[sourceUv + 2], uv[sourceUv + 3]
            );
        }
    }

    private MimicryFanMesh(List<Clip> clips, float eyeHeight) {
        this.clips = List.copyOf(clips);
        this.eyeHeight = eyeHeight;
    }

    /**
     * Returns null once the age leaves the lifetime, and throws for a stage, radius or angle
     * outside what read accepts for clips.
     */
    public Frame sample(int stage, double radius, double rotationDegrees, double ageTicks, boolean left) {
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0D || ageTicks >= LIFETIME_TICKS) return null;
        if (stage < 0 || stage > 1 || !Double.isFinite(radius) || radius <= 0.0D || radius > 32.0D
            || !Double.isFinite(rotationDegrees) || rotationDegrees <= 0.0D || rotationDegrees > 180.0D)
        {
            throw new IllegalArgumentException("Invalid authored Mimicry fan range");
        }
        // Ages map to frames at three per tick and clamp to the last frame: 10.2 ticks gives
        // round(30.6) = 31, and 15.5 gives 47.
        var frame = Math.min(FRAME_COUNT - 1, (int) Math.round(ageTicks * FPS / 20.0D));
        return new Frame(stage, frame, radius, rotationDegrees, left);
    }

    public static MimicryFanMesh read(InputStream source) throws IOException
    {
        // The decoded bytes are read as big-endian DataInputStream fields in a fixed order, with
        // no field tags.
        var raw = FloatBlockCodec.decode(source, 16_000_000);
        try (var in = new DataInputStream(new ByteArrayInputStream(raw)))
        {
            // Any failed check throws IOException naming the field, so a bad file never yields a
            // partly built mesh.
            require(in.readInt() == 0x4D46414E && in.readInt() == 1, "header");
            require(in.readInt() == FPS && in.readInt() == FRAME_COUNT, "sampling clock");
            // The stored value times 20 must give LIFETIME_TICKS, so it must be about 0.78.
            require(Math.abs(in.readFloat() * 20.0F - LIFETIME_TICKS) < 1.0E-4D, "lifetime");
            var eyeHeight = finite(in.readFloat());
            require(Math.abs(eyeHeight - 1.62D) < 1.0E-4D, "eye origin");
            require(in.readInt() == 2, "clip count");
            var clips = new ArrayList<Clip>();
            for (var clipIndex = 0; clipIndex < 2; ++clipIndex)
            {
                var radius = finite(in.readFloat());
                var angle = finite(in.readFloat());
                require(radius > 0.0F && radius <= 32.0F && angle > 0.0F && angle <= 180.0F, "base range");
                // Face and vertex budgets add up over all parts of one clip and start again for
                // the next clip.
                var partCount = bounded(in.readInt(), 1, 128, "parts");
                var faceBudget = 0;
                var vertexBudget = 0;
                var parts = new ArrayList<Part>();
                for (var partIndex = 0; partIndex < partCount; ++partIndex)
                {
                    var layer = bounded(in.readInt(), 0, 3, "layer");
                    var tile = bounded(in.readInt(), 0, 15, "tile");
                    // Layer 0 must use tiles 8 to 15, and layers 1 to 3 must use tiles 0 to 7.
                    require((layer == 0) == (tile >= 8), "paint texture routing");
                    var vertexCount = bounded(in.readInt(), 4, 2048, "vertices");
                    var faceCount = bounded(in.readInt(), 1, 1024, "faces");
                    faceBudget += faceCount;
                    vertexBudget += vertexCount;
                    require(faceBudget <= MAX_QUADS && vertexBudget <= 12_000, "mesh budget");
                    var part = new Part(layer, tile, vertexCount, faceCount);
                    for (var face = 0; face < faceCount; ++face)
                    {
                        for (var corner = 0; corner < 4; ++corner)
                        {
                            // Each corner must index one of this part's own vertices.
                            part.faces[face][corner] = bounded(in.readInt(), 0, vertexCount - 1, "vertex index");
                        }
                        for (var value = 0; value < part.uv[face].length; ++value)
                        {
                            var component = finite(in.readFloat());
                            require(component >= -1.0E-5D && component <= 1.00001D, "UV");
                            part.uv[face][value] = component;
                        }
                    }
                    for (var frame = 0; frame < FRAME_COUNT; ++frame)
                    {
                        part.erosion[frame] = finite(in.readFloat());
                        part.tint[frame] = finite(in.readFloat());
                        // Each frame stores erosion and tint first, then vertexCount × 3
                        // coordinates, each within 32 of the origin on every axis.
                        require(part.erosion[frame] >= 0.0F && part.erosion[frame] <= 1.101D
                            && part.tint[frame] > 0.0F && part.tint[frame] <= 2.0F, "material");
                        for (var value = 0; value < part.positions[frame].length; ++value)
                        {
                            var coordinate = finite(in.readFloat());
                            require(Math.abs(coordinate) <= 32.0F, "coordinate");
                            part.positions[frame][value] = coordinate;
                        }
                    }
                    parts.add(part);
                }
                clips.add(new Clip(radius, angle, List.copyOf(parts)));
            }
            // Any byte after the last clip makes the file invalid.
            require(in.read() == -1, "trailing bytes");
            return new MimicryFanMesh(clips, eyeHeight);
        }
    }

    private static float finite(float value) throws IOException
    {
        require(Float.isFinite(value), "nonfinite value");
        return value;
    }

    private static int bounded(int value, int min, int max, String name) throws IOException
    {
        require(value >= min && value <= max, name);
        return value;
    }

    private static void require(boolean condition, String field) throws IOException
    {
        if (!condition) throw new IOException("Invalid MFAN " + field);
    }
}
