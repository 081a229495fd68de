/*
 * Builds per-frame vertex data for a one-player magic cast made of two animated models: a cast
 * clip whose effect meshes form a circle, and a ray clip bound to it through a companion entry.
 * sample plays both clips once and returns null outside the cast clip. sustained instead loops
 * parts of each clip for a persistent zone, driven by the times sustainedClock derives. Both paths
 * pin the circle anchor and the ray anchor to a fixed point taken from the circle's position at
 * the ray_start event. They do this by translating vertex arrays in which the first three of every
 * eight floats are a position.
 */
package dev.carmen.core.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Ordinary one-player cast poses, owning mesh bindings, and magic retention. */
public final class NihilPlayerCast {
    public static final String CLIP = "queen_magic_mark_1";
    public static final String RAY_CLIP = "queen_magic_ray";
    private static final String CIRCLE_ANCHOR = "Heart_Circle_FX";
    /**
     * After 0.1 s of ray time the sustained beam stops advancing and loops a window 1/6 s long
     * that starts there.
     */
    private static final double BEAM_HOLD_START = 0.1;
    private static final double BEAM_HOLD_PERIOD = 1 / 6d;

    private NihilPlayerCast() {}

    /**
     * Only the z of the circle anchor at the ray_start event survives, since x and y are zeroed. A
     * new vector is returned on each call, so callers may mutate it.
     */
    public static Vector3f circleOrigin(NihilAssets.Model cast) {
        double release = cast.events().get("ray_start").getAsDouble();
        var anchor = NihilAssets.anchor(cast, CIRCLE_ANCHOR, release);
        return new Vector3f(0, 0, anchor.z);
    }

    /** A complete transform frame. Non-owned meshes are explicitly empty. */
    public record Frame(
            NihilAssets.Pose circlePose,
            List<float[]> circleVertices,
            NihilAssets.Pose rayPose,
            List<float[]> rayVertices,
            float[] circleAlpha,
            float[] rayAlpha,
            float alpha
    ) {}

    public static Frame sample(NihilAssets.Model cast, NihilAssets.Model ray, double seconds) {
        // Valid times run from 0 inclusive to the cast clip's duration exclusive; any other time
        // yields no frame.
        if (seconds < 0.0 || seconds >= cast.geometry().duration()) return null;

        var circlePose = NihilAssets.sample(cast, seconds);
        var circle = NihilAssets.vertices(cast, circlePose, mesh ->
                mesh.role().equals("effect"));
        // This offset moves the circle anchor from where it sits at this time back to the fixed
        // origin, so the circle stays put while the clip animates.
        var circleDelta = circleOrigin(cast)
                .sub(NihilAssets.anchor(cast, CIRCLE_ANCHOR, seconds));
        var ownedCircle = new ArrayList<float[]>();
        // The loop relies on the vertex list lining up index by index with cast.meshes(). Meshes
        // that are not effects get an empty array, so the frame's list keeps that alignment.
        for (int index = 0; index < circle.size(); index++) {
            var source = cast.meshes().get(index);
            ownedCircle.add(source.role().equals("effect")
                    ? translate(circle.get(index), circleDelta)
                    : new float[0]);
        }

        var binding = binding(cast);
        // Ray clip time is the local time since the binding's start, divided by time_scale; start
        // 0.5, time_scale 2 and seconds 0.9 give local 0.4 and ray time 0.2. Outside the binding's
        // inclusive window the ray pose stays null and the vertex list stays empty.
        double local = seconds - binding.get("start").getAsDouble();
        NihilAssets.Pose rayPose = null;
        List<float[]> rayVertices = List.of();
        if (local >= 0.0 && local <= binding.get("duration").getAsDouble()) {
            double raySeconds = local / binding.get("time_scale").getAsDouble();
            rayPose = NihilAssets.sample(ray, raySeconds);
            // The ray anchor is pinned front_offset_blocks along z in front of the circle origin,
            // measured at the time the sampled pose reports.
            var offset = circleOrigin(cast)
                    .add(0f, 0f, binding.get("front_offset_blocks").getAsFloat())
                    .sub(NihilAssets.anchor(ray, "Magic_Ray_FX", rayPose.seconds()));
            var vertices = new ArrayList<float[]>();
            for (var source : NihilAssets.vertices(ray, rayPose)) vertices.add(translate(source, offset));
            rayVertices = List.copyOf(vertices);
        }
        // Here the per-mesh alpha arrays are null and the overall alpha is full; only sustained
        // fills them.
        return new Frame(circlePose, List.copyOf(ownedCircle), rayPose, rayVertices,
                null, null, 1.0f);
    }

    public record SustainedClock(
            double circleHold,
            double circlePulse,
            double beam,
            double rayPulse,
            float alpha
    ) {}

    /** Pure sustained-zone clock: holds the released circle pose while the other parts pulse. */
    public static SustainedClock sustainedClock(NihilAssets.Model cast, NihilAssets.Model ray,
            double seconds, double fadeSeconds) {
        // Non-finite input or a non-positive fade length is a caller error. A finite time outside
        // 0 to fadeSeconds only ends the zone and returns null.
        if (!Double.isFinite(seconds) || !Double.isFinite(fadeSeconds) || fadeSeconds <= 0) {
            throw new IllegalArgumentException("Invalid sustained cast clock");
        }
        if (seconds < 0 || seconds >= fadeSeconds) return null;
        double release = cast.events().get("ray_start").getAsDouble();
        double beamScale = binding(cast).get("time_scale").getAsDouble();
        // This is ray-clip time, scaled by time_scale as in sample but with no start offset.
        double obelisk = seconds / beamScale;
        // The circle pulse loops the cast clip from 0.08 s before release to its end. With
        // duration 2.0 and release 1.0 the cycle is 1.08 s, so seconds 1.5 maps to 0.92 + 0.42 =
        // 1.34.
        double circleCycle = cast.geometry().duration() - (release - 0.08);
        double rayCycle = ray.geometry().duration();
        // Beam time runs straight until BEAM_HOLD_START and then wraps, so an obelisk time of 0.4
        // gives 0.1 + 0.3 % (1/6) ≈ 0.233. Alpha eases in over the first 0.10 s and out over the
        // last 0.12 s; with fadeSeconds 1 and seconds 0.05 it is smooth(0.5) × 1 = 0.5.
        return new SustainedClock(release,
                release - 0.08 + seconds % circleCycle,
                obelisk < BEAM_HOLD_START ? obelisk
                        : BEAM_HOLD_START + (obelisk - BEAM_HOLD_START) % BEAM_HOLD_PERIOD,
                obelisk % rayCycle,
                (float) (smooth(seconds / 0.10) * smooth((fadeSeconds - seconds) / 0.12)));
    }

    /** Persistent sustained cast. The held and pulsing circle meshes remain mutually exclusive. */
    public static Frame sustained(NihilAssets.Model cast, NihilAssets.Model ray,
            double seconds, double fadeSeconds) {
        var clock = sustainedClock(cast, ray, seconds, fadeSeconds);
        if (clock == null) return null;

        // The sub and add calls below write into new vectors, so this origin stays unchanged and
        // can be reused for every delta.
        var anchor = circleOrigin(cast);
        var circleHold = NihilAssets.sample(cast, clock.circleHold);
        var circlePulse = NihilAssets.sample(cast, clock.circlePulse);
        var holdVertices = NihilAssets.vertices(cast, circleHold, NihilPlayerCast::circleHeld);
        var pulseVertices = NihilAssets.vertices(cast, circlePulse,
                mesh -> mesh.role().equals("effect") && !circleHeld(mesh));
        var circle = new ArrayList<float[]>();
        float[] circleAlpha = new float[cast.meshes().size()];
        var holdDelta = anchor.sub(NihilAssets.anchor(cast, CIRCLE_ANCHOR, clock.circleHold), new Vector3f());
        var pulseDelta = anchor.sub(NihilAssets.anchor(cast, CIRCLE_ANCHOR, clock.circlePulse), new Vector3f());
        // Held circle and halo meshes freeze at the release pose, while the other effect meshes
        // take the looping pulse time. Each mesh's alpha is sampled at the same time as its
        // vertices.
        for (int index = 0; index < cast.meshes().size(); index++) {
            boolean held = circleHeld(cast.meshes().get(index));
            circle.add(translate(held ? holdVertices.get(index) : pulseVertices.get(index),
                    held ? holdDelta : pulseDelta));
            circleAlpha[index] = NihilAssets.alpha(cast, index, held ? clock.circleHold : clock.circlePulse);
        }

        var beamPose = NihilAssets.sample(ray, clock.beam);
        var pulsePose = NihilAssets.sample(ray, clock.rayPulse);
        // Ring and aperture tracks loop the whole ray clip at rayPulse, while every other ray mesh
        // follows the held beam time.
        var beamVertices = NihilAssets.vertices(ray, beamPose, mesh -> !rayMoving(mesh));
        var pulseRays = NihilAssets.vertices(ray, pulsePose, NihilPlayerCast::rayMoving);
        var rays = new ArrayList<float[]>();
        float[] rayAlpha = new float[ray.meshes().size()];
        var origin = anchor.add(0, 0, binding(cast).get("front_offset_blocks").getAsFloat(), new Vector3f());
        var beamDelta = origin.sub(NihilAssets.anchor(ray, "Magic_Ray_FX", clock.beam), new Vector3f());
        var ringsDelta = origin.sub(NihilAssets.anchor(ray, "Magic_Ray_FX", clock.rayPulse), new Vector3f());
        for (int index = 0; index < ray.meshes().size(); index++) {
            boolean moving = rayMoving(ray.meshes().get(index));
            rays.add(translate(moving ? pulseRays.get(index) : beamVertices.get(index),
                    moving ? ringsDelta : beamDelta));
            rayAlpha[index] = NihilAssets.alpha(ray, index, moving ? clock.rayPulse : clock.beam);
        }
        // The frame reports the held circle pose and the beam pose as its two poses.
        return new Frame(circleHold, List.copyOf(circle), beamPose, List.copyOf(rays),
                circleAlpha, rayAlpha, clock.alpha);
    }

    /**
     * Reads the binding of the first companion whose clip is RAY_CLIP; a cast model with no such
     * companion is rejected.
     */
    private static JsonObject binding(NihilAssets.Model cast) {
        return cast.companions().stream()
                .filter(item -> item.clip().equals(RAY_CLIP))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Ordinary cast has no ray binding"))
                .binding();
    }

    /**
     * A mesh is held only if it is an effect and its opacity_track is circle or halo. sustained
     * gives every other effect mesh the pulse time.
     */
    private static boolean circleHeld(NihilAssets.MeshInfo mesh) {
        if (!mesh.role().equals("effect")) return false;
        var track = mesh.extras().get("opacity_track").getAsString();
        return track.equals("circle") || track.equals("halo");
    }

    /**
     * Unlike circleHeld, this checks no mesh role, only the opacity_track name.
     */
    private static boolean rayMoving(NihilAssets.MeshInfo mesh) {
        var track = mesh.extras().get("opacity_track").getAsString();
        return track.startsWith("ring_") || track.equals("aperture");
    }

    /**
     * Smoothstep: the input is clamped to 0..1 and then mapped to 3v² − 2v³. So 0 maps to 0, 0.5
     * to 0.5 and 1 to 1, with flat ends.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Copies the array and shifts the first three floats of each eight-float vertex. The source is
     * left untouched, and an empty array comes back empty.
     */
    private static float[] translate(float[] source, Vector3f delta) {
        var result = source.clone();
        for (int offset = 0; offset < result.length; offset += 8) {
            result[offset] += delta.x;
            result[offset + 1] += delta.y;
            result[offset + 2] += delta.z;
        }
        return result;
    }
}
