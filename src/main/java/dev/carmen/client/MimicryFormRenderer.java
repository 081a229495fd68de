/*
 * Loads the authored Mimicry blade forms on each client resource reload and draws them in place of
 * the held weapon during enhanced Mimicry stages. prepare parses three meshes, their display
 * transforms and trail profiles into one immutable Loaded snapshot. apply builds the two render
 * materials and then publishes that snapshot. Render calls read the snapshot once and use the
 * stage's timeline seconds to choose among four outcomes: draw nothing, swap in the form, add a
 * charge flame, or play a short burst near the stage end. Stage index n always maps to entry n of
 * the form, trail-stage and timing tables.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.vfx.RedMistAuraMesh;
import dev.carmen.core.vfx.WeaponChargeFlameMesh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Owns the raw authored blade forms, their independent weapon anchors, transform timing, and body rendering. */
public final class MimicryFormRenderer extends SimplePreparableReloadListener<MimicryFormRenderer.Loaded> {
    /**
     * Forms file: holds a texture id, an optional display block, and one model per form name under
     * "models".
     */
    private static final Identifier RESOURCE = Identifier.parse("carmen:kali/mimicry_forms.json");
    /**
     * Base weapon model: supplies the fallback display transforms and the elements whose bounds
     * widen every form's burst box.
     */
    private static final Identifier BASE_MODEL = Identifier.parse("carmen:models/item/mimicry.json");
    /**
     * Atlas sampled by the burst material for both the burst and the charge flame; prepare checks
     * that it exists.
     */
    private static final Identifier AURA_TEXTURE = Identifier.parse("carmen:textures/entity/kali/red_mist_aura.png");
    /**
     * Shared by the trail layers built in profile; prepare checks that it exists so a missing
     * texture fails the reload.
     */
    private static final String CHARGED_BODY = "carmen:textures/vfx/mimicry/mimicry_charged_body.png";
    private static final String CHARGED_RIBBONS = "carmen:textures/vfx/mimicry/mimicry_charged_ribbons.png";
    /**
     * Gson instance that reads ItemTransform display entries through the game's own deserializer;
     * it also reads the TrailProfile files.
     */
    private static final Gson JSON = new GsonBuilder()
            .registerTypeAdapter(ItemTransform.class, new ItemTransform.Deserializer())
            .create();
    /**
     * Indexed by stage: stage 0 uses cleaver, 1 uses scythe, 2 uses spear. STAGES holds the
     * matching trail keys in the same order.
     */
    private static final String[] FORMS = {"cleaver", "scythe", "spear"};
    private static final String[] STAGES = {"vertical_transform", "horizontal_transform", "thrust_transform"};
    /**
     * The order is part of the lookup: index = (first person ? 2 : 0) + (left hand ? 1 : 0). For
     * example, first-person left gives 3, which is firstperson_lefthand.
     */
    private static final String[] CONTEXTS = {
            "thirdperson_righthand", "thirdperson_lefthand", "firstperson_righthand", "firstperson_lefthand"
    };
    /**
     * Fraction of TRANSFORM_SECONDS after windup at which the mesh swaps in. It is also the
     * progress at which the burst age reaches its minimum.
     */
    private static final double SWAP_FRACTION = 0.45;
    /**
     * Length of the burst window before the stage end. The form is released halfway through it, at
     * end minus 0.03 s.
     */
    private static final double RETURN_SECONDS = 0.06;
    /**
     * Faces whose element name contains any of these words, in any case, count as handle and are
     * left out of the blade bounds.
     */
    private static final Pattern HANDLE = Pattern.compile(
            "hilt|handle|grip|wrap|pommel|shaft|leather|buried|black", Pattern.CASE_INSENSITIVE
    );
    /**
     * Floats per vertex in Form.vertices: x, y, z in blocks, then u, v, then the face normal x, y,
     * z.
     */
    private static final int STRIDE = 8;
    /**
     * Opaque form material. Culling is off, so both sides of each face draw, and the normal sign
     * correction in parse still matters for lighting.
     */
    private static final RenderPipeline SOLID = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mimicry_form"))
            .withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1")
            .withCull(false)
            .build();
    /** Translucent emissive material for the burst and charge flame; it does not write depth. */
    private static final RenderPipeline BURST = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mimicry_form_burst"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Written only by apply and read on render paths. Each reader copies it into a local once, so
     * a reload mid-draw cannot mix two snapshots.
     */
    private static volatile Loaded loaded;
    /**
     * Both materials stay null until the first apply. They are assigned before loaded is
     * published, so a reader that sees a non-null snapshot also sees the materials.
     */
    private static RenderType solidMaterial;
    private static RenderType burstMaterial;

    /**
     * vertices are in block units. colors holds one ARGB value per vertex, so it is a quarter of
     * vertices.length / STRIDE times four. The points stay in model pixel units (1/16 block).
     * chargeFlameTail is null unless authored.
     */
    record Form(float[] vertices, int[] colors, TrailProfile.Point burstMinimum, TrailProfile.Point burstMaximum,
                TrailProfile.Point root, TrailProfile.Point tip, TrailProfile.Point orientation,
                TrailProfile.Point grip, TrailProfile.Point chargeFlameTail, boolean scythe) {
    }

    /**
     * Immutable result of one reload. trails is keyed by STAGES entries, and forms by FORMS
     * entries.
     */
    record Loaded(Identifier texture, Map<String, Form> forms,
                  Map<String, ItemTransform> display, Map<String, ActionTrailResources.Data> trails) {
    }

    /**
     * seconds is timeline time. windup and end are the stage's transform start and execute times.
     * seed keeps the effect meshes stable for one playback stage.
     */
    private record Frame(Form form, double seconds, double windup, double end, long seed) {
    }

    /** Registers the transformed form resources and their render pipelines. */
    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(RESOURCE, new MimicryFormRenderer()));
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(BURST);
        });
    }

    /** True for any action that has Mimicry transform stages. */
    public static boolean handles(String action) {
        // Any nonzero transform mask counts, so each action with at least one transform stage is
        // handled.
        return MimicryTransformDefinition.mask(action) > 0;
    }

    /** Whether the current stage of a Mimicry action is an enhanced one. */
    public static boolean isEnhanced(ActionPlayback.Playing playing, double tick) {
        // Null playback or a non-Mimicry action gives false before the stage id is looked up.
        return playing != null && handles(playing.timeline().definition().id())
                && MimicryTransformDefinition.enhancedStage(playing.timeline().stageId(tick));
    }

    /** Trail data for a transformed stage, or null before the forms are loaded. */
    public static ActionTrailResources.Data trail(String stage) {
        Loaded snapshot = loaded;
        return snapshot == null ? null : snapshot.trails().get(stage);
    }

    /** Whether the type is the burst material. */
    public static boolean isBurstMaterial(RenderType type) {
        return type != null && type == burstMaterial;
    }

    /** Draws the transformed form in place of the third-person main-hand item. */
    public static boolean thirdPerson(AvatarRenderState state, HumanoidArm arm, PoseStack pose,
                                      SubmitNodeCollector collector, int light, int overlay) {
        // Only the main arm is replaced; the off-hand item renders normally.
        if (arm != state.mainArm) {
            return false;
        }
        HumanoidActions.TrailFrame frame = HumanoidActions.muzzleFrame(state);
        // Draws the first presentation part in third person. Effects are hidden while the avatar
        // is invisible, but the form itself still replaces the weapon.
        return frame != null && frame.playing() != null && submit(frame.presentation().parts().getFirst(),
                frame.playing(), frame.tick(), false, arm == HumanoidArm.LEFT, pose, collector, light, overlay,
                !state.isInvisible);
    }

    /** Draws the transformed form and its charge and burst effects; returns whether the form replaced the weapon. */
    public static boolean submit(WeaponPresentation.Part part, ActionPlayback.Playing playing, double tick,
                                 boolean first, boolean left, PoseStack pose,
                                 SubmitNodeCollector collector, int light, int overlay, boolean visibleEffects) {
        // Secondary parts keep their normal rendering.
        if (part.secondary()) {
            return false;
        }
        Loaded snapshot = loaded;
        // A null frame covers every case where no form applies: nothing loaded, not enhanced,
        // stage out of range, or no form for the stage.
        Frame frame = frame(snapshot, playing, tick);
        if (frame == null) {
            return false;
        }
        // Worked example with windup 0.20 s and an assumed TRANSFORM_SECONDS of 0.30: swap = 0.20
        // + 0.135 = 0.335. If end = 0.90, release = 0.87, so the form shows for seconds in [0.335,
        // 0.87).
        double swap = frame.windup() + MimicryTransformDefinition.TRANSFORM_SECONDS * SWAP_FRACTION;
        double release = frame.end() - RETURN_SECONDS / 2.0;
        boolean transformed = frame.seconds() >= swap && frame.seconds() < release;
        double burst = burstProgress(frame);
        // Outside the transformed window only a visible burst is drawn, and the caller then keeps
        // its normal weapon because the method returns false.
        if (!transformed && (burst < 0.0 || !visibleEffects)) {
            return false;
        }
        // Every path after this push reaches the single popPose, so the sway and display transform
        // do not leak into later draws.
        pose.pushPose();
        double pause = playing.timeline().pauseTick();
        // A negative pauseTick means the action has no charge pause.
        boolean charged = pause >= 0.0 && tick >= pause;
        // True only during the remainder of the transform after the swap. It lets the flame appear
        // while the form is still settling, even without a pause.
        boolean swapping = transformed && frame.seconds() < frame.windup() + MimicryTransformDefinition.TRANSFORM_SECONDS;
        double charge = charged ? MimicryTransformDefinition.chargeProgress(tick - pause) : 0.0;
        if (charged) {
            // Sway amplitude grows linearly with charge, from 0.25 degrees at 0 to 2.0 degrees at
            // 1. The Z roll runs 1.37 times faster at 70% amplitude and is mirrored for the left
            // hand.
            double swingDegrees = 0.25 + charge * 1.75;
            double motionPhase = (tick - pause) * 2.4;
            pose.mulPose(Axis.XP.rotationDegrees((float) (Math.sin(motionPhase) * swingDegrees)));
            pose.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(motionPhase * 1.37) * swingDegrees * 0.7 * (left ? -1 : 1))));
        }
        // The display transform is applied after the sway, so the authored hand pose is applied to
        // the mesh first and the sway then rotates the posed weapon.
        snapshot.display().get(CONTEXTS[(first ? 2 : 0) + (left ? 1 : 0)]).apply(left, pose.last());
        if (transformed) {
            draw(frame.form(), pose, collector, light, overlay);
        }
        if ((charged || swapping) && visibleEffects) {
            // Without a pause, flame age counts ticks from the transform end at 20 ticks per
            // second, scaled by playback speed. For example, 0.1 s before the transform end at
            // speed 1 gives -2 ticks.
            double chargeTicks = pause >= 0.0 ? tick - pause
                    : (frame.seconds() - frame.windup() - MimicryTransformDefinition.TRANSFORM_SECONDS) * 20.0
                    / playing.timeline().speed();
            chargeFlame(frame.form(), charge, chargeTicks, frame.seed(), pose, collector);
        }
        if (burst >= 0.0 && visibleEffects) {
            burst(frame.form(), burst, frame.seed(), pose, collector);
        }
        pose.popPose();
        // Reports only whether the form replaced the weapon. Flame and burst may already have been
        // submitted when this returns false.
        return transformed;
    }

    /**
     * Builds the timing frame for the current stage, or null when no form applies to it.
     */
    private static Frame frame(Loaded snapshot, ActionPlayback.Playing playing, double tick) {
        if (snapshot == null || !isEnhanced(playing, tick)) {
            return null;
        }
        ActionTimeline timeline = playing.timeline();
        int stage = timeline.stageIndex(tick);
        if (stage < 0 || stage >= FORMS.length) {
            return null;
        }
        Form form = snapshot.forms().get(FORMS[stage]);
        if (form == null) {
            return null;
        }
        ActionDefinition.Stage definition = timeline.definition().stages().get(stage);
        // The stage's transition execute time is used when one exists. The last stage has no
        // transition and falls back to the stage end.
        double end = stage < timeline.definition().transitions().size()
                ? timeline.definition().transitions().get(stage).executeSeconds() : definition.endSeconds();
        // The seed mixes the playback instance with the stage, so consecutive stages and separate
        // playbacks get different effect meshes.
        return new Frame(form, timeline.seconds(tick), MimicryTransformDefinition.windup(stage), end,
                playing.instance() * 31L + stage);
    }

    /** Draws a transformed form for one boss stroke, posed with the third-person right-hand transform. */
    static boolean submitBossStroke(int stage, double seconds, double chargeTicks, double speed, long seed, PoseStack pose,
                                    SubmitNodeCollector collector, int light, int overlay) {
        Loaded snapshot = loaded;
        if (snapshot == null || stage < 0 || stage >= FORMS.length) {
            return false;
        }
        Form form = snapshot.forms().get(FORMS[stage]);
        // 1 << stage builds the single-stage mask whose action supplies that stage's timings.
        ActionDefinition action = MimicryTransformDefinition.action(1 << stage);
        double end = stage < action.transitions().size() ? action.transitions().get(stage).executeSeconds()
                : action.stages().get(stage).endSeconds();
        Frame frame = new Frame(form, seconds, MimicryTransformDefinition.windup(stage), end, seed);
        // Swap and release thresholds match submit exactly, so boss strokes and player strokes
        // change form at the same moments.
        boolean transformed = seconds >= frame.windup() + MimicryTransformDefinition.TRANSFORM_SECONDS * SWAP_FRACTION
                && seconds < end - RETURN_SECONDS / 2.0;
        double burst = burstProgress(frame);
        if (!transformed && burst < 0.0) {
            return false;
        }
        boolean charged = chargeTicks >= 0.0;
        boolean swapping = transformed && seconds < frame.windup() + MimicryTransformDefinition.TRANSFORM_SECONDS;
        double charge = charged ? MimicryTransformDefinition.chargeProgress(chargeTicks) : 0.0;
        pose.pushPose();
        if (charged) {
            double swingDegrees = 0.25 + charge * 1.75;
            double motionPhase = chargeTicks * 2.4;
            pose.mulPose(Axis.XP.rotationDegrees((float) (Math.sin(motionPhase) * swingDegrees)));
            pose.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(motionPhase * 1.37) * swingDegrees * 0.7)));
        }
        snapshot.display().get(CONTEXTS[0]).apply(false, pose.last());
        if (transformed) {
            draw(form, pose, collector, light, overlay);
        }
        if (charged || swapping) {
            // Mirrors submit's flame age. A charged stroke uses the given ticks; otherwise the age
            // is derived from the time since the transform end.
            double chargeAge = charged ? chargeTicks
                    : (seconds - frame.windup() - MimicryTransformDefinition.TRANSFORM_SECONDS) * 20.0 / speed;
            chargeFlame(form, charge, chargeAge, seed, pose, collector);
        }
        if (burst >= 0.0) {
            burst(form, burst, seed, pose, collector);
        }
        pose.popPose();
        return transformed;
    }

    /** Draws a standalone form with its tip at the origin, pointing along the given direction. */
    static void submitEntityForm(int stage, Vec3 direction, boolean planted, float bodyYaw, PoseStack pose,
                                 SubmitNodeCollector collector, int light, int overlay) {
        Loaded snapshot = loaded;
        if (snapshot == null || stage < 0 || stage >= FORMS.length) {
            return;
        }
        Form form = snapshot.forms().get(FORMS[stage]);
        Vector3fc display = snapshot.display().get(CONTEXTS[0]).scale();
        Vector3f tip = localPoint(form.tip());
        // The axis is measured after the display scale because the scale is applied to the
        // vertices before the rotation. An unscaled axis would aim the wrong way when the scale is
        // not uniform.
        Vector3f axis = new Vector3f(tip).sub(localPoint(form.grip())).mul(display).normalize();
        Vector3f desired = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z);
        if (desired.lengthSquared() < 1.0e-8f) {
            return;
        }
        pose.pushPose();
        float worldScale = 1.5f;
        pose.scale(worldScale, worldScale, worldScale);
        // Planted forms are lowered 0.06 block and yawed to the body before the axis alignment, so
        // the alignment happens in body-relative space.
        if (planted) {
            pose.translate(0.0, -0.06, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        }
        // Applied to vertices in reverse order: shift the tip to the origin, apply the display
        // scale, rotate the axis onto the direction, then apply planting and the 1.5x world scale.
        pose.mulPose(new Quaternionf().rotationTo(axis, desired.normalize()));
        pose.scale(display.x(), display.y(), display.z());
        pose.translate(-tip.x, -tip.y, -tip.z);
        draw(form, pose, collector, light, overlay);
        pose.popPose();
    }

    /**
     * Progress runs 0 at end minus 0.06 s and 1 at end; outside that range it is -1. For example,
     * seconds = end - 0.03 gives (-0.03 + 0.06) / 0.06 = 0.5.
     */
    private static double burstProgress(Frame frame) {
        double exit = (frame.seconds() - frame.end() + RETURN_SECONDS) / RETURN_SECONDS;
        return exit >= 0.0 && exit <= 1.0 ? exit : -1.0;
    }

    private static void draw(Form form, PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        // The vertex counter advances once per STRIDE floats, so it indexes colors while i indexes
        // the packed floats.
        collector.submitCustomGeometry(pose, solidMaterial, (entry, consumer) -> {
            float[] vertices = form.vertices();
            for (int i = 0, vertex = 0; i < vertices.length; i += STRIDE, vertex++) {
                consumer.addVertex(entry.pose(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .setColor(form.colors()[vertex])
                        .setUv(vertices[i + 3], vertices[i + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(entry, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
            }
        });
    }

    /**
     * Flame runs from just past the tip back toward the root, or toward the authored tail when one
     * exists, on an orthonormal frame built around the blade axis.
     */
    private static void chargeFlame(Form form, double accumulation, double chargeTicks, long seed,
                                    PoseStack pose, SubmitNodeCollector collector) {
        Vector3f tip = localPoint(form.tip());
        Vector3f root = localPoint(form.root());
        Vector3f grip = localPoint(form.grip());
        // An authored tail replaces the root as the far end, and then no grip extension is added
        // to the length.
        Vector3f authoredTail = form.chargeFlameTail() == null ? null : localPoint(form.chargeFlameTail());
        if (authoredTail != null) {
            root = authoredTail;
        }
        Vector3f axis = new Vector3f(tip).sub(root).normalize();
        Vector3f radius = new Vector3f(0f, 0f, 1f).cross(axis).normalize();
        Vector3f depth = new Vector3f(axis).cross(radius).normalize();
        // Without a tail, the length adds the root-to-grip distance projected on the axis, clamped
        // at zero, so the flame reaches toward the grip.
        double bladeLength = tip.distance(root) + (authoredTail != null ? 0f
                : Math.max(0f, new Vector3f(root).sub(grip).dot(axis)));
        // The flame starts 0.10 block beyond the tip along the axis and grows back down the blade.
        Vector3f start = new Vector3f(tip).fma(0.10f, axis);
        Vector3f direction = new Vector3f(axis).negate();
        var quads = WeaponChargeFlameMesh.build(start, direction, radius, depth, bladeLength,
                1.0, form.scythe(), accumulation, chargeTicks, seed);
        // Eight-frame vertical atlas, advancing one frame every 2 ticks. floorMod keeps negative
        // ages valid; for example, -3 ticks gives floor(-1.5) = -2, which maps to frame 6.
        int frame = Math.floorMod((int) Math.floor(chargeTicks / 2.0), 8);
        // Submitted at order 2, after the default order, with the translucent burst material that
        // does not write depth.
        collector.order(2).submitCustomGeometry(pose, burstMaterial, (entry, consumer) -> {
            for (var quad : quads) {
                for (var vertex : List.of(quad.a(), quad.b(), quad.c(), quad.d())) {
                    consumer.addVertex(entry.pose(), vertex.x(), vertex.y(), vertex.z())
                            .setColor(quad.color())
                            .setUv((0.5f + vertex.u() * 31f) / 32f,
                                    (frame * 64f + 0.5f + vertex.v() * 63f) / 512f)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0x00F000F0)
                            .setNormal(entry, 0f, 1f, 0f);
                }
            }
        });
    }

    private static Vector3f localPoint(TrailProfile.Point point) {
        // Converts model pixels to blocks by dividing by 16.
        return new Vector3f((float) point.x(), (float) point.y(), (float) point.z()).div(16f);
    }

    private static void burst(Form form, double progress, long seed, PoseStack pose, SubmitNodeCollector collector) {
        // Age falls to zero at progress 0.45 and grows on either side, normalized by the longer
        // side, which is 0.55. For example, progress 0 gives 0.45 / 0.55 * 7.999 ≈ 6.54, and
        // progress 1 gives 7.999.
        double age = Math.abs(progress - SWAP_FRACTION) / Math.max(SWAP_FRACTION, 1.0 - SWAP_FRACTION)
                * 7.999;
        var quads = RedMistAuraMesh.build(age, true, false, false, (int) seed);
        // An empty aura mesh for this age submits nothing.
        if (quads.isEmpty()) {
            return;
        }
        TrailProfile.Point low = form.burstMinimum();
        TrailProfile.Point high = form.burstMaximum();
        // The burst is centred on the box in x and z: the sum divided by 32 is the average in
        // pixels converted to blocks. It sits on the box bottom in y.
        float x = (float) ((low.x() + high.x()) / 32.0);
        float z = (float) ((low.z() + high.z()) / 32.0);
        float y = (float) low.y() / 16f;
        // Each stretch follows the box size with a 0.16-block floor. For example, a 4-pixel-wide
        // box gives 0.25 * 0.68 + 0.07 = 0.24 in x.
        float xStretch = Math.max(0.16f, (float) (high.x() - low.x()) / 16f * 0.68f + 0.07f);
        float yStretch = Math.max(0.16f, (float) (high.y() - low.y()) / 16f / 3.15f);
        float zStretch = Math.max(0.16f, (float) (high.z() - low.z()) / 16f * 0.90f + 0.10f);
        // Unlike the age, the atlas frame advances linearly with progress, giving frames 0 to 7
        // across the window.
        int frame = Math.floorMod((int) Math.floor(progress * 8.0), 8);
        collector.order(2).submitCustomGeometry(pose, burstMaterial, (entry, consumer) -> {
            for (var quad : quads) {
                for (var vertex : List.of(quad.a(), quad.b(), quad.c(), quad.d())) {
                    consumer.addVertex(entry.pose(), x + vertex.x() * xStretch,
                                    y + vertex.y() * yStretch, z + vertex.z() * zStretch)
                            .setColor(quad.color())
                            .setUv((0.5f + vertex.u() * 31f) / 32f,
                                    (frame * 64f + 0.5f + vertex.v() * 63f) / 512f)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0x00F000F0)
                            .setNormal(entry, 0f, 1f, 0f);
                }
            }
        });
    }

    @Override
    protected Loaded prepare(ResourceManager manager, ProfilerFiller profiler) {
        // All four files must open, or the IOException becomes an IllegalStateException and the
        // reload fails without replacing the current snapshot.
        try (var reader = manager.openAsReader(RESOURCE);
             var baseReader = manager.openAsReader(BASE_MODEL);
             var trailReader = manager.openAsReader(Identifier.parse("carmen:kali/mimicry_trail.json"));
             var firstTrailReader = manager.openAsReader(Identifier.parse("carmen:kali/mimicry_first_person_trail.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject base = JsonParser.parseReader(baseReader).getAsJsonObject();
            Identifier texture = Identifier.parse(root.get("texture").getAsString());
            // These calls only check that each texture exists, so a missing texture fails here
            // instead of at draw time.
            manager.getResourceOrThrow(texture);
            manager.getResourceOrThrow(AURA_TEXTURE);
            manager.getResourceOrThrow(Identifier.parse(CHARGED_BODY));
            manager.getResourceOrThrow(Identifier.parse(CHARGED_RIBBONS));
            var display = new HashMap<String, ItemTransform>();
            // Display transforms in the forms file take priority over the base model's. All four
            // contexts must be present.
            var transforms = root.has("display") ? root.getAsJsonObject("display") : base.getAsJsonObject("display");
            for (String context : CONTEXTS) {
                var transform = JSON.fromJson(transforms.get(context), ItemTransform.class);
                if (transform == null) {
                    throw new IllegalArgumentException("Missing Mimicry form transform: " + context);
                }
                display.put(context, transform);
            }
            TrailProfile thirdTrail = JSON.fromJson(trailReader, TrailProfile.class);
            TrailProfile firstTrail = JSON.fromJson(firstTrailReader, TrailProfile.class);
            // Base elements reaching the third-person trail root height or higher are treated as
            // blade and widen every form's burst box.
            var baseBounds = baseBladeBounds(base, thirdTrail.root().y());
            var forms = new HashMap<String, Form>();
            var trails = new HashMap<String, ActionTrailResources.Data>();
            for (int stage = 0; stage < FORMS.length; stage++) {
                var form = parse(root.getAsJsonObject("models").getAsJsonObject(FORMS[stage]), baseBounds);
                forms.put(FORMS[stage], form);
                var thirdPerson = profile(thirdTrail, form, stage);
                var firstPerson = profile(firstTrail, form, stage);
                // Each stage gets a third-person and a first-person profile, each with right- and
                // left-hand anchors taken from the matching display context.
                trails.put(STAGES[stage], new ActionTrailResources.Data(
                        thirdPerson, anchors(form, display.get(CONTEXTS[0]), false),
                        anchors(form, display.get(CONTEXTS[1]), true), firstPerson,
                        anchors(form, display.get(CONTEXTS[2]), false),
                        anchors(form, display.get(CONTEXTS[3]), true)
                ));
            }
            // The maps are copied into immutable maps before the snapshot is handed to apply on
            // another thread.
            return new Loaded(texture, Map.copyOf(forms), Map.copyOf(display), Map.copyOf(trails));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Mimicry transformed forms", error);
        }
    }

    /**
     * Flattens a JSON face list into quad vertex data. Triangles are padded by repeating their
     * last corner, so the vertex count is always a multiple of four.
     */
    private static Form parse(JsonObject model, Vector3f[] baseBounds) {
        if (model == null) {
            throw new IllegalArgumentException("Missing Mimicry transformed mesh");
        }
        var vertices = new ArrayList<Float>();
        var colors = new ArrayList<Integer>();
        var minimum = new Vector3f(Float.POSITIVE_INFINITY);
        var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        double signedVolume = 0.0;
        for (JsonElement element : model.getAsJsonArray("faces")) {
            var face = element.getAsJsonObject();
            var positions = face.getAsJsonArray("v");
            var uvs = face.getAsJsonArray("uv");
            // Each face needs 3 or 4 positions and exactly one UV per position; anything else
            // rejects the whole reload.
            if (positions.size() < 3 || positions.size() > 4 || uvs.size() != positions.size()) {
                throw new IllegalArgumentException("Mimicry mesh needs triangle or quad faces with corresponding UVs");
            }
            Vector3f p0 = vector(positions.get(0).getAsJsonArray());
            Vector3f p1 = vector(positions.get(1).getAsJsonArray());
            Vector3f p2 = vector(positions.get(2).getAsJsonArray());
            // One flat normal per face, taken from its first three corners. Faces whose corners
            // are nearly collinear are dropped entirely.
            var normal = new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0));
            if (normal.lengthSquared() < 1.0e-12f) {
                continue;
            }
            normal.normalize();
            // Sum the face fan as signed tetrahedra; a negative total means the mesh winding is inverted.
            signedVolume += p0.dot(new Vector3f(p1).cross(p2));
            if (positions.size() == 4) {
                signedVolume += p0.dot(new Vector3f(p2).cross(vector(positions.get(3).getAsJsonArray())));
            }
            // -1 is 0xFFFFFFFF, opaque white, which leaves the texture untinted.
            int tint = -1;
            if (face.has("tint")) {
                var rgb = face.getAsJsonArray("tint");
                // Channels are clamped to 0..1, scaled and rounded. For example, [1, 0.5, 0] packs
                // to 0xFFFF8000 because 127.5 rounds to 128.
                tint = 0xff000000 | channel(rgb, 0) << 16 | channel(rgb, 1) << 8 | channel(rgb, 2);
            }
            // A face with no element name has an empty name, matches no handle word, and counts as
            // blade.
            String elementName = face.has("element") ? face.get("element").getAsString() : "";
            boolean blade = !HANDLE.matcher(elementName).find();
            for (int corner = 0; corner < 4; corner++) {
                // For a triangle, corner 3 reuses index 2 and so emits a degenerate quad.
                int index = Math.min(corner, positions.size() - 1);
                Vector3f point = vector(positions.get(index).getAsJsonArray());
                // Only blade faces feed the burst bounds, and those bounds stay in pixel units.
                if (blade) {
                    minimum.min(point);
                    maximum.max(point);
                }
                vertices.add(point.x / 16f);
                vertices.add(point.y / 16f);
                vertices.add(point.z / 16f);
                JsonArray uv = uvs.get(index).getAsJsonArray();
                vertices.add(number(uv, 0));
                vertices.add(number(uv, 1));
                vertices.add(normal.x);
                vertices.add(normal.y);
                vertices.add(normal.z);
                colors.add(tint);
            }
        }
        // Rejects a mesh with no drawable faces, and also one whose every face is a handle face,
        // because then minimum stays infinite.
        if (vertices.isEmpty() || !Float.isFinite(minimum.x)) {
            throw new IllegalArgumentException("Empty Mimicry blade mesh");
        }
        JsonObject anchors = model.getAsJsonObject("anchors");
        if (anchors == null) {
            throw new IllegalArgumentException("Mimicry form requires authored trail anchors");
        }
        var data = new float[vertices.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = vertices.get(i);
        }
        // Only the normal components, offsets 5 to 7, are negated. Positions and winding stay as
        // authored.
        if (signedVolume < 0.0) {
            for (int i = 0; i < data.length; i += STRIDE) {
                for (int component = 5; component < 8; component++) {
                    data[i + component] = -data[i + component];
                }
            }
        }
        // The form's blade box is widened to include the base weapon's blade box.
        minimum.min(baseBounds[0]);
        maximum.max(baseBounds[1]);
        // The grip is read from the model itself, not from anchors. Root, tip and orientation must
        // be under anchors.
        return new Form(data, colors.stream().mapToInt(Integer::intValue).toArray(), point(minimum), point(maximum),
                point(vector(anchors.getAsJsonArray("root"))), point(vector(anchors.getAsJsonArray("tip"))),
                point(vector(anchors.getAsJsonArray("orientation"))), point(vector(model.getAsJsonArray("grip"))),
                model.has("chargeFlameTail") ? point(vector(model.getAsJsonArray("chargeFlameTail"))) : null,
                model.has("chargeFlameProfile")
                        && model.get("chargeFlameProfile").getAsString().equals("scythe"));
    }

    /**
     * Returns the pixel-space box over base elements whose top reaches rootY or higher. Each
     * element's from is taken as its minimum and to as its maximum.
     */
    private static Vector3f[] baseBladeBounds(JsonObject base, double rootY) {
        var minimum = new Vector3f(Float.POSITIVE_INFINITY);
        var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        for (JsonElement entry : base.getAsJsonArray("elements")) {
            var element = entry.getAsJsonObject();
            Vector3f from = vector(element.getAsJsonArray("from"));
            Vector3f to = vector(element.getAsJsonArray("to"));
            if (to.y < rootY) {
                continue;
            }
            minimum.min(from);
            maximum.max(to);
        }
        // Fails when no element reaches the root height.
        if (!Float.isFinite(minimum.x)) {
            throw new IllegalArgumentException("Missing base Mimicry blade volume");
        }
        return new Vector3f[] {minimum, maximum};
    }

    private static TrailProfile profile(TrailProfile base, Form form, int stage) {
        // The base window is found by stage name without the suffix; for example, thrust_transform
        // looks up "thrust". orElseThrow fails the reload if that window is missing.
        String id = STAGES[stage].replace("_transform", "");
        var baseWindow = base.windows().stream().filter(it -> id.equals(it.stage())).findFirst().orElseThrow();
        // Mask 7 selects the action containing all three transform stages.
        var definition = MimicryTransformDefinition.action(7).stages().get(stage);
        definition.markers().stream().filter(it -> it.id().equals("strike"))
                .findFirst().orElseThrow().seconds();
        List<TrailProfile.Layer> layers = List.of(
                new TrailProfile.Layer(CHARGED_BODY, 0.00, 1.12, -0.12, 0.98, 0xffffff),
                new TrailProfile.Layer(CHARGED_BODY, 0.02, 1.08, 0.00, 1.00, 0xffffff),
                new TrailProfile.Layer(CHARGED_RIBBONS, 0.01, 1.16, 0.09, 1.00, 0xffffff),
                new TrailProfile.Layer("carmen:textures/vfx/mimicry/mimicry_eyes.png", 0.10, 1.04, 0.14, 0.60, 0xffffff)
        );
        // Base lifetime × 1.65, clamped to [0.36, 0.62]. For example, 0.30 gives 0.495, and 0.50
        // gives 0.825, clamped to 0.62.
        double lifetime = Math.min(0.62, Math.max(0.36, base.lifetimeForWindow(base.windows().indexOf(baseWindow)) * 1.65));
        var thrust = stage == 2 ? new TrailProfile.Thrust(1.0, 0.4, 0.9, 1.0) : null;
        // The window is shifted by TRANSFORM_SECONDS so the trail starts only after the transform
        // finishes. Only the spear stage gets thrust settings.
        var ownWindow = new TrailProfile.Window(MimicryTransformDefinition.windup(stage) + MimicryTransformDefinition.TRANSFORM_SECONDS,
                baseWindow.end() + MimicryTransformDefinition.TRANSFORM_SECONDS, STAGES[stage], thrust, lifetime, layers);
        // Anchors come from the form, while sample rate and fragments are kept from the base
        // profile.
        return new TrailProfile(form.root(), form.tip(), lifetime, base.samplesPerSecond(), List.of(ownWindow), layers,
                null, form.orientation(), base.fragments());
    }

    private static ActionTrailResources.Anchors anchors(Form form, ItemTransform display, boolean leftHand) {
        var identity = new PoseStack.Pose();
        // Applying the display transform to an identity pose gives the item-to-hand matrix, so the
        // anchors end up in hand space.
        display.apply(leftHand, identity);
        return new ActionTrailResources.Anchors(transform(form.root(), identity),
                transform(form.tip(), identity), transform(form.orientation(), identity));
    }

    private static TrailProfile.Point transform(TrailProfile.Point model, PoseStack.Pose pose) {
        // Converts pixels to blocks before applying the matrix, because the display transform
        // works in block units.
        return point(new Vector3f((float) model.x() / 16f, (float) model.y() / 16f, (float) model.z() / 16f)
                .mulPosition(pose.pose()));
    }

    private static TrailProfile.Point point(Vector3f value) {
        return new TrailProfile.Point(value.x, value.y, value.z);
    }

    private static Vector3f vector(JsonArray array) {
        return new Vector3f(number(array, 0), number(array, 1), number(array, 2));
    }

    private static float number(JsonArray array, int index) {
        // Rejects NaN and infinite values, which would otherwise poison the bounds, normals and
        // signed volume.
        float value = array.get(index).getAsFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite Mimicry mesh coordinate");
        }
        return value;
    }

    private static int channel(JsonArray rgb, int index) {
        return Math.round(Math.clamp(number(rgb, index), 0f, 1f) * 255f);
    }

    @Override
    protected void apply(Loaded snapshot, ResourceManager manager, ProfilerFiller profiler) {
        // Runs after prepare. The materials are built first and the snapshot is published last, so
        // readers never see a snapshot paired with missing materials.
        solidMaterial = RenderType.create("carmen_mimicry_form", RenderSetup.builder(SOLID)
                .withTexture("Sampler0", snapshot.texture())
                .useLightmap()
                .useOverlay()
                .createRenderSetup());
        burstMaterial = RenderType.create("carmen_mimicry_form_burst", RenderSetup.builder(BURST)
                .withTexture("Sampler0", AURA_TEXTURE)
                .sortOnUpload()
                .createRenderSetup());
        loaded = snapshot;
        // Runs only after the new snapshot is visible.
        WeaponTrailRenderer.clear();
    }
}
