/*
 * Rewrites the vertex arrays of sampled effect, ray, mechanism, card and sword draws so that they
 * sit correctly in the current client frame. History keeps the recent client position and yaw for
 * each action, so vertices emitted earlier can be shifted by how far the player has moved and
 * turned since then. Vertex arrays are flat floats, VERTEX_STRIDE per vertex, with position at
 * offsets 0–2 and normal at 3–5. Each builder returns a new Draw via replace with only the
 * vertices (and sometimes opacities) swapped, or null when a resource is absent. Timed JSON
 * samples are read through interval and fraction, which do a binary search and then a linear
 * interpolation.
 */
package dev.carmen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.carmen.client.NihilRenderResources.Appearance;
import dev.carmen.client.NihilRenderResources.Draw;
import dev.carmen.core.model.NihilAssets;
import dev.carmen.core.model.NihilPlayerCast;
import dev.carmen.core.model.NihilStarGeometry;
import dev.carmen.core.model.RedWolfAssets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Placement of effect meshes in the current client frame.
 */
final class NihilVisuals {
    /**
     * Cap on stored frames. Once it is exceeded the oldest frame is dropped, so at() clamps any
     * earlier time to the oldest frame still kept.
     */
    private static final int HISTORY_FRAMES = 1200;
    /**
     * Floats per vertex. Only offsets 0–5 are rewritten here; the remaining two are carried over
     * unchanged by clone().
     */
    private static final int VERTEX_STRIDE = 8;

    /** Client-frame position and yaw at one action time. */
    private record Frame(double time, Vec3 position, float yaw) {
    }

    /** Recent client-frame history used to place effect vertices by their emission time. */
    static final class History {
        /**
         * Action id whose frames are held. The MIN_VALUE sentinel makes the first add adopt its
         * action id.
         */
        private long start = Long.MIN_VALUE;
        private final List<Frame> frames = new ArrayList<>();

        /**
         * A new action id discards every stored frame, so each action's history starts fresh.
         */
        void add(double time, long action, Vec3 position, float yaw) {
            if (action != start) {
                start = action;
                frames.clear();
            }
            // Times must strictly increase within one action, so a duplicate or older timestamp is
            // ignored and the first frame for that time wins.
            if (!frames.isEmpty() && time <= frames.getLast().time) {
                return;
            }
            frames.add(new Frame(time, position, yaw));
            if (frames.size() > HISTORY_FRAMES) {
                frames.removeFirst();
            }
        }

        /**
         * Finds the bracketing pair by binary search and interpolates between them; the returned
         * Frame carries the requested time, not the stored one.
         */
        Frame at(double time) {
            if (frames.isEmpty()) {
                // With no history, every lookup resolves to the origin with zero yaw, so callers
                // see no travel or turn.
                return new Frame(time, Vec3.ZERO, 0f);
            }
            int lo = 0;
            int hi = frames.size() - 1;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (frames.get(mid).time <= time) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            Frame a = frames.get(lo);
            Frame b = frames.get(hi);
            // A single frame gives lo == hi and f = 0. Times outside the stored range clamp to the
            // first or last frame. For example, frames at 1.0 and 2.0 with time 1.25 give f =
            // 0.25, a quarter of the way between them.
            double f = hi == lo ? 0 : Math.clamp((time - a.time) / (b.time - a.time), 0, 1);
            // rotLerp interpolates yaw the short way across the ±180 wrap instead of swinging
            // through zero.
            return new Frame(time, a.position.lerp(b.position, f),
                    Mth.rotLerp((float) f, a.yaw, b.yaw));
        }

        Frame current() {
            // Latest recorded frame; the empty case matches at() so the deltas come out zero.
            return frames.isEmpty() ? new Frame(0, Vec3.ZERO, 0f) : frames.getLast();
        }
    }

    /**
     * Keeps appearance, pose, alpha and swordId from the source draw; only the vertex list and the
     * per-mesh opacity array change.
     */
    private static Draw replace(Draw draw, List<float[]> vertices, float[] opacity) {
        return new Draw(draw.appearance(), draw.pose(), vertices, draw.alpha(), draw.swordId(), opacity);
    }

    /**
     * Places cast effects on the player. Meshes bound to the fist are moved from the
     * authored left palm onto the player's left palm socket; everything is mirrored
     * across x when requested.
     */
    static Draw playerEffects(Draw effect, Draw body, History history, boolean mirror) {
        // Scale 1 keeps authored anchor offsets unscaled for the player, unlike the public
        // overload, which uses the body's geometry scale.
        Draw placed = effects(effect, body, history, 0f, 1f);
        NihilAssets.Anchor socket = NihilRenderResources.playerLeftPalm();
        // Without a left-palm socket no player effect is drawn at all.
        if (socket == null) {
            return null;
        }
        double time = placed.pose().seconds();
        // Authored left-palm position relative to the body root at the effect's pose time.
        // Fist-bound meshes are translated by target minus source, with no rotation.
        Vector3f source = sampleAnchor(body.appearance().model(), "palms", "left", time)
                .sub(body.pose().geometry().root());
        Vector3f target = socket.position(time);
        List<float[]> vertices = new ArrayList<>();
        // Mesh i of the effect model is assumed to line up with vertex array i of the placed draw.
        for (int i = 0; i < placed.vertices().size(); i++) {
            NihilAssets.MeshInfo mesh = placed.appearance().model().meshes().get(i);
            JsonObject o = placed.appearance().model().effectObjects().getAsJsonObject(mesh.name());
            // Only meshes whose effect object binds to "fist" are moved. The others are cloned, so
            // the mirroring below never changes the arrays held by placed.
            float[] next = o != null && o.has("binding") && o.get("binding").getAsString().equals("fist")
                    ? transform(placed.vertices().get(i), source, target, new Quaternionf())
                    : placed.vertices().get(i).clone();
            if (mirror) {
                // Mirroring negates the x of both position and normal, reflecting each vertex
                // across the x = 0 plane.
                for (int j = 0; j < next.length; j += VERTEX_STRIDE) {
                    next[j] = -next[j];
                    next[j + 3] = -next[j + 3];
                }
            }
            vertices.add(next);
        }
        return replace(placed, vertices, null);
    }

    /**
     * Uses the body model's geometry scale for authored anchor offsets.
     */
    static Draw effects(Draw effect, Draw body, History history, float pitch) {
        return effects(effect, body, history, pitch, body.appearance().model().geometry().scale());
    }

    /**
     * Chooses one placement per mesh, first match wins: per-vertex anchors, a suppressed
     * continuous ray, scaling about a heart anchor, and otherwise a single emission point found
     * from events, trails, sparks, sections, bindings or a birth time.
     */
    private static Draw effects(Draw effect, Draw body, History history, float pitch, float scale) {
        NihilAssets.Model model = effect.appearance().model();
        NihilAssets.Model actor = body.appearance().model();
        double time = effect.pose().seconds();
        List<float[]> vertices = new ArrayList<>();
        for (int i = 0; i < effect.vertices().size(); i++) {
            NihilAssets.MeshInfo mesh = model.meshes().get(i);
            JsonObject extras = mesh.extras();
            float[] source = effect.vertices().get(i);
            // Per-vertex anchors let each vertex of a trail follow the history at its own emission
            // time.
            if (mesh.vertexAnchors().length > 0) {
                float[] placed = source.clone();
                // Four values per vertex: emission time followed by the anchor position.
                float[] anchors = mesh.vertexAnchors();
                Frame now = history.current();
                for (int vertex = 0; vertex < source.length; vertex += VERTEX_STRIDE) {
                    // Maps the float offset to the anchor record. For example, float offset 16 is
                    // vertex 2, which reads anchors[8..11].
                    int base = vertex / VERTEX_STRIDE * 4;
                    double emitTime = anchors[base];
                    Vector3f anchor = new Vector3f(anchors[base + 1], anchors[base + 2], anchors[base + 3]);
                    // Actor root in authored space at the moment this vertex was emitted.
                    Vector3f startRoot = RedWolfAssets.root(model.geometry(), emitTime);
                    Frame then = history.at(emitTime);
                    Quaternionf deltaYaw = new Quaternionf().rotationY((float) Math.toRadians(now.yaw - then.yaw));
                    // Offset from now back to the emission position, rotated by the current yaw
                    // into the current local frame, so an emitted vertex stays where the player
                    // stood while the player walks on.
                    Vec3 realTravel = then.position.subtract(now.position)
                            .yRot((float) Math.toRadians(now.yaw));
                    // The vertex relative to its anchor, measured from the effect's current root.
                    Vector3f point = new Vector3f(source[vertex], source[vertex + 1], source[vertex + 2])
                            .add(effect.pose().geometry().root())
                            .sub(anchor);
                    // Adds the anchor's offset from the emission-time root, scaled, so only the
                    // anchor distance scales while the mesh keeps its authored size.
                    point.add(new Vector3f(anchor).sub(startRoot).mul(scale));
                    // Rotating by the yaw change since emission keeps emitted geometry facing the
                    // way the player faced at that time.
                    deltaYaw.transform(point);
                    point.add((float) realTravel.x, (float) realTravel.y, (float) realTravel.z);
                    placed[vertex] = point.x;
                    placed[vertex + 1] = point.y;
                    placed[vertex + 2] = point.z;
                    // Normals only take the yaw rotation, never the translation. point is reused
                    // here after its position has been stored.
                    Vector3f normal = deltaYaw.transform(point.set(source[vertex + 3],
                            source[vertex + 4],
                            source[vertex + 5]));
                    placed[vertex + 3] = normal.x;
                    placed[vertex + 4] = normal.y;
                    placed[vertex + 5] = normal.z;
                }
                vertices.add(placed);
                continue;
            }
            boolean continuousRay = extras.has("shared_effect")
                    && extras.get("shared_effect").getAsString().equals("Magic_Ray");
            // Heart_Circle_FX takes precedence; the barrier anchor is the fallback.
            String hitAnchor = model.anchors().containsKey("Heart_Circle_FX") ? "Heart_Circle_FX" : "Heart_Barrier_FX";
            if (continuousRay && model.anchors().containsKey("Nihil_Ray_FX")) {
                // This ray is drawn separately by the client-frame beam.
                vertices.add(new float[0]);
                continue;
            }
            // transform sends v to v − o + s·o, so only the anchor's distance from the origin is
            // scaled. For example, o = (0,1,0) with s = 2 shifts the mesh up by one.
            if (model.anchors().containsKey(hitAnchor)) {
                Vector3f origin = NihilAssets.anchor(model, hitAnchor, time);
                Vector3f scaledOrigin = new Vector3f(origin).mul(scale);
                vertices.add(transform(source, origin, scaledOrigin, new Quaternionf()));
                continue;
            }
            // A missing effect object becomes an empty object, so every later has() check is false
            // and the defaults hold.
            JsonObject placement = model.effectObjects().has(mesh.name())
                    ? model.effectObjects().getAsJsonObject(mesh.name()) : new JsonObject();
            // Defaults are emission at the current pose time from the origin.
            double emitTime = time;
            Vector3f emitPosition = new Vector3f();
            if (placement.has("event") && model.effectBindings().has("events")) {
                JsonObject event = model.effectBindings().getAsJsonObject("events")
                        .getAsJsonObject(placement.get("event").getAsString());
                emitTime = event.get("time").getAsDouble();
                emitPosition = vec(event.getAsJsonArray("origin"), false);
            } else if (extras.has("trail_times")) {
                // Uses the second trail time and endpoint B. The endpoint is stored in Blender
                // axes and converted by vec.
                emitTime = extras.getAsJsonArray("trail_times").get(1).getAsDouble();
                emitPosition = vec(extras.getAsJsonArray("trail_endpoint_b"), true);
            } else if (mesh.name().startsWith("Nihil_Spark_")) {
                NihilAssets.Curve opacity = mesh.opacity();
                // Sparks are emitted at their second opacity keyframe, or at the current time if
                // the curve has fewer than two keys.
                emitTime = opacity.times().length > 1 ? opacity.times()[1] : time;
                emitPosition = sampleAnchor(model, "endpoints", "hammer", emitTime);
            } else if (placement.has("source_sections")) {
                // Emission follows the second listed trail section's time and head position.
                int section = placement.getAsJsonArray("source_sections").get(1).getAsInt();
                JsonObject swing = model.trailSections().get(section).getAsJsonObject();
                emitTime = swing.get("time").getAsDouble();
                emitPosition = vec(swing.getAsJsonArray("head"), false);
            } else if (placement.has("binding")) {
                String binding = placement.get("binding").getAsString();
                // Only a "history" binding with a non-null birth moves the emission time. A fist
                // binding samples the actor's palm at the current time; any other binding uses the
                // actor root at the emission time.
                if (binding.equals("history") && placement.has("birth") && !placement.get("birth").isJsonNull()) {
                    emitTime = placement.get("birth").getAsDouble();
                }
                emitPosition = binding.equals("fist")
                        ? sampleAnchor(actor, "palms", "left", time)
                        : RedWolfAssets.root(actor.geometry(), emitTime);
            } else if (placement.has("born") && !placement.get("born").isJsonNull()) {
                emitTime = placement.get("born").getAsDouble();
            }
            Vector3f sourceRoot = RedWolfAssets.root(model.geometry(), emitTime);
            Vector3f currentRoot = effect.pose().geometry().root();
            // originalTargetLocal is the emission point measured from the current root.
            // scaledTargetLocal is the same point measured from the emission-time root, then
            // scaled, turned and offset by travel.
            Vector3f originalTargetLocal = new Vector3f(emitPosition).sub(currentRoot);
            Vector3f scaledTargetLocal = new Vector3f(emitPosition).sub(sourceRoot).mul(scale);
            Frame then = history.at(emitTime);
            Frame now = history.current();
            Quaternionf trailRotation = new Quaternionf().rotationY((float) Math.toRadians(now.yaw - then.yaw));
            Vec3 travel = then.position.subtract(now.position).yRot((float) Math.toRadians(now.yaw));
            // For example, with no travel or turn and scale 1, emission at (0,0,2), current root
            // (0,0,1) and emission root (0,0,0) give original (0,0,1) and target (0,0,2), so the
            // mesh shifts +1 along z.
            trailRotation.transform(scaledTargetLocal).add((float) travel.x, (float) travel.y, (float) travel.z);
            // transform moves originalTargetLocal onto scaledTargetLocal and applies the yaw
            // change to the rest of the mesh around that point.
            vertices.add(transform(source, originalTargetLocal, scaledTargetLocal, trailRotation));
        }
        return replace(effect, vertices, null);
    }

    /** The Queen's ray, placed at her heart circle or barrier anchor. */
    static Draw queenRay(Draw body, double actionTime, float pitch, float alpha) {
        NihilAssets.Model model = body.appearance().model();
        JsonObject events = model.events();
        // Models without a ray_start event have no ray. Outside the window [0, lifecycle_duration]
        // nothing is drawn either.
        if (!events.has("ray_start")) {
            return null;
        }
        double age = actionTime - events.get("ray_start").getAsDouble();
        double duration = events.get("lifecycle_duration").getAsDouble();
        if (age < 0 || age > duration) {
            return null;
        }
        // Age is divided by the clock scale. For example, a scale of 2 samples the ray clip at 0.5
        // s when the age is 1 s.
        double evidencedScale = events.has("ray_clock_scale") ? events.get("ray_clock_scale").getAsDouble() : 1;
        Draw ray = NihilRenderResources.draw("queen_magic_ray", age / evidencedScale, alpha);
        if (ray == null) {
            return null;
        }
        String hitAnchor = model.anchors().containsKey("Heart_Circle_FX") ? "Heart_Circle_FX" : "Heart_Barrier_FX";
        Vector3f impact = NihilAssets.anchor(model, hitAnchor, actionTime);
        // The pitched frame orients the ray. The impact point is pushed 0.045 along the pitched
        // forward axis before placement, and a reach of 1 keeps the authored length.
        Quaternionf frame = new Quaternionf().rotationX((float) Math.toRadians(pitch));
        impact.add(frame.transform(new Vector3f(0, 0, 0.045f)));
        return placeRay(ray, impact, frame, 1);
    }

    /** The charging circle and ray drawn for the player's cast. */
    static List<Draw> playerCast(double actionTime, float alpha) {
        // A zero sustain duration selects the plain sampled cast, not the held one.
        return playerCast(actionTime, alpha, 0);
    }

    /** The player's cast, held for the given duration when it is positive. */
    static List<Draw> playerCast(double holdTime, float alpha, double sustainedDuration) {
        Appearance circleAppearance = NihilRenderResources.get("queen_magic_mark_1");
        Appearance rayAppearance = NihilRenderResources.get("queen_magic_ray");
        // Both the circle and the ray appearances must load, or an empty list is returned.
        if (circleAppearance == null || rayAppearance == null) {
            return List.of();
        }
        NihilPlayerCast.Frame frame = sustainedDuration > 0
                ? NihilPlayerCast.sustained(circleAppearance.model(), rayAppearance.model(), holdTime, sustainedDuration)
                : NihilPlayerCast.sample(circleAppearance.model(), rayAppearance.model(), holdTime);
        if (frame == null) {
            return List.of();
        }
        // The caller's alpha multiplies the cast frame's alpha. The circle and ray also carry
        // per-mesh alpha arrays from the frame.
        float opacity = alpha * frame.alpha();
        Draw circle = new Draw(circleAppearance, frame.circlePose(), frame.circleVertices(), opacity,
                null, frame.circleAlpha());
        // Before the ray phase there is no ray pose, so only the circle is returned.
        return frame.rayPose() == null ? List.of(circle) : List.of(circle, new Draw(rayAppearance, frame.rayPose(),
                frame.rayVertices(), opacity, null, frame.rayAlpha()));
    }

    /** A beam at the origin: the Queen's ray scaled to length, or the jester's authored ray. */
    static Draw beam(double age, double duration, double length, float alpha, boolean jester) {
        if (age < 0 || age > duration) {
            return null;
        }
        if (jester) {
            Appearance source = NihilRenderResources.get("jester_magic_mark_1");
            if (source == null) {
                return null;
            }
            JsonObject events = source.model().events();
            // Maps age linearly onto the authored ray span. For example, ray_start 2, lifecycle 3,
            // duration 6 and age 3 give a source time of 3.5.
            double sourceTime = events.get("ray_start").getAsDouble()
                    + age * events.get("lifecycle_duration").getAsDouble() / duration;
            Draw ray = NihilRenderResources.draw("jester_magic_mark_1_vfx", sourceTime, alpha);
            if (ray == null) {
                return null;
            }
            Vector3f origin = NihilAssets.anchor(ray.appearance().model(), "Nihil_Ray_FX", sourceTime);
            List<float[]> vertices = new ArrayList<>();
            for (int i = 0; i < ray.vertices().size(); i++) {
                JsonObject extras = ray.appearance().model().meshes().get(i).extras();
                // Only Magic_Ray meshes are kept, moved so that Nihil_Ray_FX sits at the origin.
                // Every other mesh becomes an empty array, keeping indices aligned.
                vertices.add(extras.has("shared_effect") && extras.get("shared_effect").getAsString().equals("Magic_Ray")
                        ? transform(ray.vertices().get(i), origin, new Vector3f(), new Quaternionf())
                        : new float[0]);
            }
            return replace(ray, vertices, null);
        }
        Appearance source = NihilRenderResources.get("queen_magic_ray");
        if (source == null) {
            return null;
        }
        // The queen ray maps age across its whole clip duration instead of a ray span.
        double sourceTime = age * source.model().geometry().duration() / duration;
        Draw ray = NihilRenderResources.draw("queen_magic_ray", sourceTime, alpha);
        // The reach factor stretches the ray along z; for example, a length of 72 doubles the
        // authored extent and 18 halves it.
        return ray == null ? null : placeRay(ray, new Vector3f(), new Quaternionf(), (float) (length / 36));
    }

    /**
     * Stretches each vertex's z about the Magic_Ray_FX anchor by reach. Then transform moves that
     * anchor onto the impact point and applies the frame rotation. Without the anchor, the origin
     * is used.
     */
    private static Draw placeRay(Draw ray, Vector3f impact, Quaternionf frame, float reach) {
        NihilAssets.Model model = ray.appearance().model();
        Vector3f origin = model.anchors().containsKey("Magic_Ray_FX")
                ? NihilAssets.anchor(model, "Magic_Ray_FX", ray.pose().seconds()) : new Vector3f();
        List<float[]> vertices = new ArrayList<>();
        for (float[] source : ray.vertices()) {
            float[] elongated = source.clone();
            for (int vertex = 0; vertex < elongated.length; vertex += VERTEX_STRIDE) {
                elongated[vertex + 2] = origin.z + (elongated[vertex + 2] - origin.z) * reach;
            }
            vertices.add(transform(elongated, origin, impact, frame));
        }
        return replace(ray, vertices, null);
    }

    /** Mechanism effect sampled at the clip's remapped source time, with per-mesh opacity tracks. */
    static Draw mechanism(String event, double actionTime) {
        Appearance appearance = NihilRenderResources.get("jester_mechanism_effect");
        if (appearance == null) {
            return null;
        }
        // Mechanism events hold per-event clips, each a list of timed samples.
        JsonObject mechanism = appearance.model().events().getAsJsonObject("mechanism");
        JsonObject clip = mechanism.getAsJsonObject("clips").getAsJsonObject(event);
        if (clip == null) {
            return null;
        }
        JsonArray samples = clip.getAsJsonArray("samples");
        // The clip's samples remap action time to a source clip time, so the effect can play its
        // authored animation at a different pace.
        double sourceTime = number(samples, actionTime, "source_clip_time");
        Draw base = NihilRenderResources.draw("jester_mechanism_effect", sourceTime, 1);
        float[] opacities = new float[appearance.model().meshes().size()];
        List<float[]> vertices = new ArrayList<>();
        // Each mesh names its opacity track, read from the samples' "opacity" object. The
        // opacities array is indexed like the meshes and vertex lists.
        for (int i = 0; i < opacities.length; i++) {
            NihilAssets.MeshInfo mesh = appearance.model().meshes().get(i);
            String track = mesh.extras().get("opacity_track").getAsString();
            opacities[i] = (float) numberNested(samples, actionTime, "opacity", track);
            // Every mechanism mesh is lifted 1.05 on y, with no rotation.
            vertices.add(transform(base.vertices().get(i), new Vector3f(), new Vector3f(0, 1.05f, 0),
                    new Quaternionf()));
        }
        return replace(base, vertices, opacities);
    }

    /**
     * Interpolates one top-level channel of the event's clip. It returns 0 when the appearance or
     * the clip is absent.
     */
    static double mechanismValue(String event, double actionTime, String channel) {
        Appearance appearance = NihilRenderResources.get("jester_mechanism_effect");
        if (appearance == null) {
            return 0;
        }
        JsonObject clip = appearance.model().events().getAsJsonObject("mechanism")
                .getAsJsonObject("clips").getAsJsonObject(event);
        return clip == null ? 0 : number(clip.getAsJsonArray("samples"), actionTime, channel);
    }

    /**
     * The Mechanism-Card visibility families, composed around the actor.
     */
    static Draw cards(double actionTime, int state, float localYaw) {
        Draw draw = NihilRenderResources.draw("jester_mechanism_cards", actionTime, 1);
        if (draw == null) {
            return null;
        }
        List<float[]> vertices = new ArrayList<>();
        for (int i = 0; i < draw.vertices().size(); i++) {
            JsonObject extras = draw.appearance().model().meshes().get(i).extras();
            // Meshes hidden for this state become empty arrays. Visible ones turn about y by
            // localYaw around the origin.
            vertices.add(!NihilStarGeometry.visible(extras, state) ? new float[0]
                    : transform(draw.vertices().get(i), new Vector3f(), new Vector3f(),
                    new Quaternionf().rotationY((float) Math.toRadians(localYaw))));
        }
        return replace(draw, vertices, null);
    }

    /** Authored shield segment or orient/place the undamaged weak sphere to the active eye. */
    static Draw mechanismTarget(int state, Draw body, double actionTime, float localYaw, Vector3f eye) {
        // Only state 0 (gold shield) and state 1 (chest weak point) have a target visual.
        if (state != 0 && state != 1) {
            return null;
        }
        String id = state == 0 ? "jester_gold_shield" : "jester_chest_weakpoint";
        Appearance appearance = NihilRenderResources.get(id);
        if (appearance == null) {
            return null;
        }
        // Wrapping the action time by the clip duration loops the authored animation.
        Draw base = NihilRenderResources.draw(id, actionTime % appearance.model().geometry().duration(), 1);
        Vector3f anchor = new Vector3f();
        Quaternionf frame = new Quaternionf().rotationY((float) Math.toRadians(localYaw));
        // Builds an orthonormal frame whose local z points from the weak point toward the eye, so
        // the sphere faces the observer.
        if (state == 1) {
            anchor = NihilAssets.anchor(body.appearance().model(), "Weak_Point", actionTime);
            Vector3f outward = new Vector3f(eye).sub(anchor);
            // An eye that coincides with the anchor falls back to +z. A vertical outward direction
            // gives a zero cross product, so right falls back to +x.
            if (outward.lengthSquared() < 1.0e-10) {
                outward.set(0, 0, 1);
            }
            outward.normalize();
            Vector3f right = new Vector3f(0, 1, 0).cross(outward);
            if (right.lengthSquared() < 1.0e-10) {
                right.set(1, 0, 0);
            }
            right.normalize();
            Vector3f up = new Vector3f(outward).cross(right).normalize();
            // The Matrix3f columns are right, up and outward, so local x, y and z map onto them.
            frame.setFromNormalized(new Matrix3f(right, up, outward));
            float offset = appearance.model().events().getAsJsonObject("mechanism_visual")
                    .getAsJsonObject("placement").get("toward_observer_offset_blocks").getAsFloat();
            // Pushes the anchor toward the observer by the authored offset along the outward
            // direction.
            anchor.fma(offset, outward);
        }
        List<float[]> vertices = new ArrayList<>();
        for (float[] source : base.vertices()) {
            vertices.add(transform(source, new Vector3f(), anchor, frame));
        }
        return replace(base, vertices, null);
    }

    /** Use the authored sword's hilt socket as its visual origin. */
    static Draw sword(String id, double time, String socket, float alpha) {
        Draw draw = NihilRenderResources.sword(id, time, alpha, socket);
        if (draw == null) {
            return null;
        }
        // Jester swords name their sockets with the Nihil_Sword_ prefix; other swords use Sword_.
        String prefix = id.startsWith("jester") ? "Nihil_Sword_" : "Sword_";
        Vector3f hilt = NihilAssets.anchor(draw.appearance().model(), prefix + socket, time);
        List<float[]> vertices = new ArrayList<>();
        for (float[] source : draw.vertices()) {
            // Translates the mesh so that the hilt socket lands at the origin.
            vertices.add(transform(source, hilt, new Vector3f(), new Quaternionf()));
        }
        return replace(draw, vertices, null);
    }

    /**
     * Moves positions by subtracting origin, rotating, then adding destination. Normals are only
     * rotated, and the trailing per-vertex values stay as cloned.
     */
    private static float[] transform(float[] source, Vector3f origin, Vector3f destination, Quaternionf rotation) {
        float[] out = source.clone();
        Vector3f p = new Vector3f();
        for (int vertex = 0; vertex < out.length; vertex += VERTEX_STRIDE) {
            p.set(source[vertex], source[vertex + 1], source[vertex + 2]).sub(origin);
            rotation.transform(p).add(destination);
            out[vertex] = p.x;
            out[vertex + 1] = p.y;
            out[vertex + 2] = p.z;
            rotation.transform(p.set(source[vertex + 3], source[vertex + 4], source[vertex + 5]));
            out[vertex + 3] = p.x;
            out[vertex + 4] = p.y;
            out[vertex + 5] = p.z;
        }
        return out;
    }

    /**
     * Interpolates a named anchor between the two samples that bracket time. It throws when the
     * model has no anchor samples.
     */
    static Vector3f sampleAnchor(NihilAssets.Model model, String group, String name, double time) {
        JsonArray samples = model.anchorSamples().getAsJsonArray("samples");
        if (samples == null || samples.isEmpty()) {
            throw new IllegalArgumentException("Missing authored " + group + " anchor");
        }
        int lo = interval(samples, time);
        int hi = Math.min(lo + 1, samples.size() - 1);
        JsonObject a = samples.get(lo).getAsJsonObject();
        JsonObject b = samples.get(hi).getAsJsonObject();
        // A coordinates tag starting with "Blender" switches the sampled values to the
        // Blender-to-client axis conversion in vec.
        boolean blender = model.anchorSamples().get("coordinates").getAsString().startsWith("Blender");
        Vector3f va = anchorValue(a, group, name, blender);
        Vector3f vb = anchorValue(b, group, name, blender);
        return va.lerp(vb, fraction(a, b, time));
    }

    private static Vector3f anchorValue(JsonObject sample, String group, String name, boolean blender) {
        // Palm samples that have "points" read the fist point directly, with no axis conversion.
        if (group.equals("palms") && sample.has("points")) {
            return vec(sample.getAsJsonObject("points").getAsJsonObject(name).getAsJsonArray("fist"), false);
        }
        return vec(sample.getAsJsonObject(group).getAsJsonArray(name), blender);
    }

    /**
     * The Blender conversion maps (x, y, z) to (x, z, −y). For example, (1,2,3) becomes (1,3,−2).
     */
    private static Vector3f vec(JsonArray value, boolean blender) {
        return blender
                ? new Vector3f(value.get(0).getAsFloat(), value.get(2).getAsFloat(), -value.get(1).getAsFloat())
                : new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
    }

    /**
     * Returns the index of the last sample whose time is at most the given time. Times before the
     * first sample give 0, and a single sample gives 0.
     */
    private static int interval(JsonArray samples, double time) {
        int lo = 0;
        int hi = samples.size() - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (samples.get(mid).getAsJsonObject().get("time").getAsDouble() <= time) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static float fraction(JsonObject a, JsonObject b, double time) {
        double x = a.get("time").getAsDouble();
        double y = b.get("time").getAsDouble();
        // Equal bracket times, as at the ends of the range, give 0. Otherwise the fraction is
        // clamped to [0,1], so no value is extrapolated.
        return y == x ? 0 : (float) Math.clamp((time - x) / (y - x), 0, 1);
    }

    private static double number(JsonArray samples, double time, String name) {
        return numberNested(samples, time, null, name);
    }

    /**
     * A null group reads the channel from the sample itself. Otherwise it reads from the named
     * nested object, such as "opacity".
     */
    private static double numberNested(JsonArray samples, double time, String group, String name) {
        int lo = interval(samples, time);
        int hi = Math.min(lo + 1, samples.size() - 1);
        JsonObject a = samples.get(lo).getAsJsonObject();
        JsonObject b = samples.get(hi).getAsJsonObject();
        float f = fraction(a, b, time);
        double x = (group == null ? a : a.getAsJsonObject(group)).get(name).getAsDouble();
        double y = (group == null ? b : b.getAsJsonObject(group)).get(name).getAsDouble();
        return x + (y - x) * f;
    }

    private NihilVisuals() {}
}
