/*
 * Decompresses a looping vertex-animated mesh and checks it against a JSON profile that supplies
 * the quad topology, UVs, per-face opacity, timing and tint. It then turns any moment of the
 * effect into positioned, colored quads. read caps the decompressed size and passes a
 * little-endian buffer to the constructor, which validates everything up front so build never
 * re-checks input. build picks the base layer's scale and opacity from the charge clock and adds a
 * second, scaled layer inside the burst window. layer blends the two nearest baked frames for
 * every face.
 */
package dev.carmen.core.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Converts a baked, looping aura mesh and its JSON profile into client quads for Ricardo's phase.
 *
 * <p>The mesh is read from a gzip stream of little-endian frames and validated against the
 * profile's topology and timing. Before the charge ends the aura grows with real time; afterwards
 * it keeps flowing at the ambient speed, with an extra expanding layer during the burst.
 */
public final class RicardoPhaseAura {
    public static final int MAX_QUADS = 1_800;
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Both come from the header. At least two frames are required so that a frame always exists
     * after the sampled one.
     */
    private final int frames, vertices;
    /**
     * Frame-major flat array: axis c of vertex v in frame f sits at (f * vertices + v) * 3 + c.
     */
    private final float[] positions;
    private final float[] alpha;
    /**
     * Four vertex indices per quad. uv holds eight floats per quad (u, v for each corner), and
     * alpha holds one opacity per quad.
     */
    private final int[][] faces;
    private final float[][] uv;
    /**
     * All in seconds except the ambient multipliers and the growth factors, which scale the burst
     * layer's radius and height.
     */
    private final double loop, burst, burstEnd, ambientScale, ambientOpacity, ambientSpeed,
            radiusGrowth, heightGrowth;
    private final int rgb;

    private RicardoPhaseAura(JsonObject profile, ByteBuffer mesh) {
        // The && short-circuits, so the magic int is read only when the four header ints fit.
        require(mesh.remaining() >= 16 && mesh.getInt() == 0x3155_4152, "Invalid aura mesh header");
        frames = mesh.getInt();
        vertices = mesh.getInt();
        int count = mesh.getInt();
        require(frames >= 2 && frames <= 128 && vertices > 0 && vertices <= 4_096
                && count > 0 && count <= 900, "Aura mesh exceeds its budget");
        // Each vertex of each frame takes three 4-byte floats, so the body must be exactly frames
        // * vertices * 12 bytes. At the caps, 128 * 4096 * 12 = 6,291,456 bytes, which fits under
        // MAX_BYTES.
        require((long) mesh.remaining() == (long) frames * vertices * 12L,
                "Incomplete aura mesh");
        positions = new float[frames * vertices * 3];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = mesh.getFloat();
            require(Float.isFinite(positions[i]) && Math.abs(positions[i]) <= 16F,
                    "Invalid aura position");
        }
        // The last frame must repeat the first within 1e-5 on every coordinate, so wrapping from
        // the end of the loop to its start does not jump.
        for (int i = 0; i < vertices * 3; i++) {
            require(Math.abs(positions[i] - positions[positions.length - vertices * 3 + i]) < 1.0E-5,
                    "Open aura loop");
        }
        JsonArray topology = profile.getAsJsonArray("faces");
        JsonArray coords = profile.getAsJsonArray("uvs");
        JsonArray opacity = profile.getAsJsonArray("alpha");
        require(topology.size() == count && coords.size() == count && opacity.size() == count,
                "Incomplete aura topology");
        faces = new int[count][4];
        uv = new float[count][8];
        alpha = new float[count];
        for (int i = 0; i < count; i++) {
            JsonArray face = topology.get(i).getAsJsonArray();
            JsonArray tex = coords.get(i).getAsJsonArray();
            require(face.size() == 4 && tex.size() == 4, "Aura requires quads");
            for (int k = 0; k < 4; k++) {
                faces[i][k] = face.get(k).getAsInt();
                require(faces[i][k] >= 0 && faces[i][k] < vertices, "Invalid aura vertex index");
                JsonArray pair = tex.get(k).getAsJsonArray();
                require(pair.size() == 2, "Invalid aura UV");
                for (int j = 0; j < 2; j++) uv[i][k * 2 + j] = unit(pair.get(j).getAsFloat());
            }
            alpha[i] = unit(opacity.get(i).getAsFloat());
        }
        loop = positive(profile, "loop_duration");
        burst = positive(profile, "charge_end");
        burstEnd = positive(profile, "burst_end");
        // Exact equality: the profile must carry these precise phase boundaries, not values merely
        // close to them.
        require(burst == 2.35D && burstEnd == 2.75D
                && positive(profile, "stand_end") == 3D
                && positive(profile, "ultimate_start") == 3.2D,
                "Aura and server clocks differ");
        ambientScale = positive(profile, "ambient_scale");
        ambientOpacity = positive(profile, "ambient_opacity");
        ambientSpeed = positive(profile, "ambient_flow_speed");
        require(ambientScale <= 1D && ambientOpacity <= 1D && ambientSpeed <= 1D,
                "Invalid ambient envelope");
        radiusGrowth = positive(profile, "burst_radius_growth");
        heightGrowth = positive(profile, "burst_height_growth");
        JsonArray color = profile.getAsJsonArray("purple");
        require(color.size() == 3, "Invalid aura tint");
        // Each channel is validated to 0..1, scaled to 0..255 and packed as 0xRRGGBB, leaving the
        // top byte free for per-quad alpha.
        rgb = channel(unit(color.get(0).getAsFloat())) << 16
                | channel(unit(color.get(1).getAsFloat())) << 8
                | channel(unit(color.get(2).getAsFloat()));
    }

    public static RicardoPhaseAura read(JsonObject profile, InputStream stream) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(stream)) {
            // Reading one byte past the limit detects an oversized stream without decompressing
            // all of it.
            byte[] bytes = gzip.readNBytes(MAX_BYTES + 1);
            require(bytes.length <= MAX_BYTES, "Aura mesh exceeds decompression budget");
            return new RicardoPhaseAura(profile, ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    /** Charge follows real time; after the charge ends the clock advances at the ambient speed. */
    public double flow(double seconds) {
        // With burst 2.35 and ambientSpeed 0.5, seconds 3.35 gives 2.35 + 1.0 * 0.5 = 2.85, so the
        // clock stays continuous at the boundary and then slows.
        return seconds < burst ? seconds : burst + (seconds - burst) * ambientSpeed;
    }

    /** Atlas frame (one of eight) for the current flow clock. */
    public int textureFrame(double seconds) {
        // Sixteen frame steps per flow second, wrapped into 0..7. For example, flow 2.85 gives
        // 45.6, floored to 45, and 45 mod 8 = 5.
        return Math.floorMod((long) Math.floor(flow(seconds) * 16D), 8);
    }

    public List<RedMistAuraMesh.Quad> build(double seconds, double x, double y, double z) {
        // Rejecting negative time keeps the later modulo and frame index non-negative.
        if (!Double.isFinite(seconds) || seconds < 0D) return List.of();
        // Eased charge progress from 0 at time zero to 1 at burst.
        double phase = smooth(seconds / burst);
        double flow = flow(seconds);
        // A linear fade-in over the first 0.15 s times a curve normalised to reach 1 at full
        // charge: at phase 1 the inner term is 1 - 0.78^8 ≈ 0.863, whose complement's eighth root
        // is 0.78, and (1 - 0.78) / 0.22 = 1. At phase 0 the same curve gives about 0.04.
        double density = Math.min(1D, seconds / 0.15D)
                * (1D - Math.pow(1D - (1D - Math.pow(0.78D, 8D)) * (0.08D + 0.92D * phase), 0.125D))
                / 0.22D;
        ArrayList<RedMistAuraMesh.Quad> result = new ArrayList<>(MAX_QUADS);
        // During the charge the base layer grows from 94% to full size; afterwards it holds the
        // ambient scale.
        double scale = seconds < burst ? 0.94D + 0.06D * phase : ambientScale;
        layer(result, flow, flow, scale, scale,
                seconds < burst ? density : ambientOpacity, x, Math.max(0D, y), z);
        // The burst layer samples frames by raw seconds rather than the slowed flow clock. It
        // expands by the growth factors while its opacity falls as (1 - u)^1.3 from 1 to 0.
        if (seconds >= burst && seconds < burstEnd) {
            double u = (seconds - burst) / (burstEnd - burst);
            layer(result, seconds, flow, 1D + radiusGrowth * smooth(u),
                    1D + heightGrowth * smooth(u), Math.pow(1D - u, 1.3D), x, Math.max(0D, y), z);
        }
        // Returns an immutable copy so callers cannot alter the result.
        return List.copyOf(result);
    }

    private void layer(List<RedMistAuraMesh.Quad> result, double time, double surfaceClock,
            double scale, double height, double opacity, double x, double y, double z) {
        // Below 0.002 the layer's alpha byte is at most 0.002 * 255 ≈ 0.5, so the quads would be
        // effectively invisible.
        if (opacity < 0.002D) return;
        // Maps the loop position onto [0, frames - 1), so lo + 1 is always a valid frame. For
        // example, loop 2, frames 9 and time 3 give 0.5 * 8 = 4.0, so lo = 4 and mix = 0.
        double sample = (time % loop) / loop * (frames - 1);
        int lo = (int) Math.floor(sample);
        float mix = (float) (sample - lo);
        int stride = vertices * 3;
        // Computed once per layer and shared by every quad in it.
        int shader = RedMistAuraMesh.surfaceData(surfaceClock);
        for (int i = 0; i < faces.length; i++) {
            RedMistAuraMesh.Vertex[] corners = new RedMistAuraMesh.Vertex[4];
            for (int k = 0; k < 4; k++) {
                // a is this corner's x in frame lo; b is the same vertex one frame later.
                int a = lo * stride + faces[i][k] * 3;
                int b = a + stride;
                corners[k] = new RedMistAuraMesh.Vertex(
                        (float) (lerp(positions[a], positions[b], mix) * scale + x),
                        (float) (lerp(positions[a + 1], positions[b + 1], mix) * height + y),
                        (float) (lerp(positions[a + 2], positions[b + 2], mix) * scale + z),
                        uv[i][k * 2], 1F - uv[i][k * 2 + 1]);
            }
            // Alpha is the face weight times the layer opacity, packed into the top byte above the
            // tint.
            result.add(new RedMistAuraMesh.Quad(corners[0], corners[1], corners[2], corners[3],
                    (channel(alpha[i] * opacity) << 24) | rgb, shader));
        }
    }

    private static float lerp(float a, float b, float u) { return a * (1F - u) + b * u; }
    private static int channel(double value) {
        // Clamps before scaling, so out-of-range values saturate at 0 or 255 rather than wrapping
        // into other bytes.
        return (int) Math.round(Math.clamp(value, 0D, 1D) * 255D);
    }
    private static double smooth(double x) {
        x = Math.clamp(x, 0D, 1D);
        // Smoothstep 3x² − 2x³ on the clamped input: flat at both ends, 0.5 at x = 0.5.
        return x * x * (3D - 2D * x);
    }
    private static float unit(float value) {
        require(Float.isFinite(value) && value >= 0F && value <= 1F, "Invalid aura weight");
        return value;
    }
    private static double positive(JsonObject p, String key) {
        double value = p.get(key).getAsDouble();
        // Every numeric profile parameter must lie in (0, 60].
        require(Double.isFinite(value) && value > 0D && value <= 60D,
                "Invalid aura parameter: " + key);
        return value;
    }
    private static void require(boolean valid, String message) {
        if (!valid) throw new IllegalArgumentException(message);
    }
}
