/*
 * On resource reload, loads one hand model, then a scene and a smoke file for the third- and
 * first-person views. It publishes them, with a render type, through the volatile assets field.
 * Each frame, extract builds a Draw for every player wearing the hands, skipping the invisible,
 * those over 96 blocks away, the camera player in first person, and any beyond 24. renderHand
 * replaces the vanilla first-person hand with the first-person view. Both paths end in the shared
 * submit, which draws each mesh under its driving transform and then the smoke.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.core.model.YangHandScene;
import dev.carmen.core.model.YangHandSmoke;
import dev.carmen.registry.ModAttachments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders Yang's giant hands and their smoke in third and first person from JSON-authored scenes. */
public final class YangHandsRenderer {
    private static Identifier id(String path) { return Identifier.parse("carmen:" + path); }
    /**
     * Entity shader with per-face lighting and the lightmap sampler, no face culling, and triangle
     * mode, so every three vertices in a mesh array form one triangle.
     */
    private static final RenderPipeline HAND = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
        .withLocation(id("pipeline/yang_giant_hands"))
        .withShaderDefine("PER_FACE_LIGHTING")
        .withSampler("Sampler1")
        .withCull(false)
        .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.TRIANGLES)
        .build();
    /**
     * Null until the first reload applies. It is written on reload and read by extract and
     * renderHand, which both copy it to a local and check for null.
     */
    private static volatile Assets assets;
    private record View(YangHandScene scene, YangHandSmoke smoke) {}
    private record Assets(View third, View first, RenderType hand) {}
    /**
     * Everything needed to draw one set of hands: the sampled bone transforms, the smoke quads,
     * the position relative to the camera, the yaw in degrees and the packed light.
     */
    private record Draw(Assets assets, View view, List<YangHandScene.Transform> transforms, List<YangHandSmoke.Quad> smoke,
                        Vec3 position, float yaw, int light) {}
    private static final ContextKey<List<Draw>> FRAME =
        new ContextKey<>(id("yang_giant_hands"));

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent e) -> e.registerPipeline(HAND));
        bus.addListener((AddClientReloadListenersEvent e) -> e.addListener(id("yang_giant_hands"), new SimplePreparableReloadListener<List<View>>() {
            // Reads the shared model once, then both views. A missing or unreadable file becomes
            // an IllegalStateException, which fails the reload.
            @Override protected List<View> prepare(ResourceManager manager, ProfilerFiller profiler) {
                ArrayList<View> result = new ArrayList<>();
                YangHandScene.Model model;
                try (var reader = manager.getResourceOrThrow(id("yang_giant_hands/model.json")).openAsReader()) {
                    model = YangHandScene.readModel(reader);
                } catch (IOException exception) { throw new IllegalStateException("Cannot load giant hand model", exception); }
                // Order matters, because apply takes index 0 as third person and index 1 as first
                // person.
                for (String view : List.of("third_person", "first_person")) {
                    try (var scene = manager.getResourceOrThrow(id("yang_giant_hands/" + view + ".json")).openAsReader();
                         var smoke = manager.getResourceOrThrow(id("yang_giant_hands/" + view + "_smoke.json")).openAsReader()) {
                        result.add(new View(YangHandScene.read(scene, model), YangHandSmoke.read(smoke)));
                    } catch (IOException exception) { throw new IllegalStateException("Cannot load giant hands " + view, exception); }
                }
                return List.copyOf(result);
            }

            @Override protected void apply(List<View> views, ResourceManager manager, ProfilerFiller profiler) {
                RenderType hand = RenderType.create("carmen_yang_giant_hands",
                    RenderSetup.builder(HAND)
                        .withTexture("Sampler0", id("textures/entity/yang_giant_hands.png"))
                        .useLightmap().useOverlay().createRenderSetup());
                // One write publishes both views and the render type together, so readers never
                // see a mix from different reloads.
                YangHandsRenderer.assets = new Assets(views.get(0), views.get(1), hand);
            }
        }));
        NeoForge.EVENT_BUS.addListener(YangHandsRenderer::extract);
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent e) -> submit(e));
    }

    private static List<YangHandScene.Transform> pose(View view, YangHandState state, double tick) {
        return view.scene.sample(state, tick);
    }

    /**
     * Gathers smoke for the current state. right and up are the camera axes in scene space, so the
     * clips can build quads that face the viewer.
     */
    private static List<YangHandSmoke.Quad> smoke(View view, YangHandState state, double tick,
                                                  YangHandSmoke.Vec right, YangHandSmoke.Vec up) {
        ArrayList<YangHandSmoke.Quad> result = new ArrayList<>();
        if (state.attack() != YangHandState.Attack.NONE) {
            // A right-hand capture reuses the guard_attack smoke clip, while other attacks use
            // their own clip name.
            String clip = state.attack() == YangHandState.Attack.CAPTURE_RIGHT
                ? "guard_attack" : state.attack().clip;
            result.addAll(view.smoke.sample(clip, state.attackSeconds(tick), right, up));
        }
        // && binds tighter than ||, so SLAM always adds base smoke, while the capture phases add
        // it only when a target id is set.
        if (state.phase() == YangHandState.Phase.SLAM
            || state.targetId() >= 0 && (state.phase() == YangHandState.Phase.CAPTURE_ENTER
                || state.phase() == YangHandState.Phase.CAPTURE_HOLD)) {
            double time = state.baseSeconds(tick);
            result.addAll(state.phase() == YangHandState.Phase.SLAM
                    ? view.smoke.sampleSlam(time, state.chargeTicks(), right, up)
                    : view.smoke.sample(state.baseClip(), time, right, up));
            if (state.phase() == YangHandState.Phase.CAPTURE_HOLD) {
                // While holding a capture, adds a second sample of the same clip 1.2 seconds
                // further on, so two stages of the clip overlap.
                result.addAll(view.smoke.sample(state.baseClip(), time + 1.2, right, up));
            }
        }
        return List.copyOf(result);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Assets loaded = assets;
        Minecraft mc = Minecraft.getInstance();
        ArrayList<Draw> result = new ArrayList<>();
        if (loaded != null) {
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double tick = (double) event.getLevel().getGameTime() + partial;
            Vec3 camera = event.getRenderState().cameraRenderState.pos;
            Quaternionf rotation = mc.gameRenderer.getMainCamera().rotation();
            for (AbstractClientPlayer player : event.getLevel().players()) {
                // The cap counts Draw entries already added, so at most 24 sets of hands go out
                // per frame.
                if (!YangGiantHands.equipped(player) || player.isInvisible()
                    || player.position().distanceToSqr(camera) > 96.0 * 96.0 || result.size() >= 24) continue;
                boolean local = mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == player;
                // The camera player in first person is drawn by renderHand instead.
                if (local) continue;
                YangHandState state = player.getData(ModAttachments.YANG_HANDS);
                float yaw = Mth.rotLerp(partial, player.yRotO, player.getYRot());
                // submit turns the scene by -yaw, so rotating the world-space camera axes by +yaw
                // moves them into scene space. Smoke built from them then faces the camera after
                // that turn.
                Quaternionf inverse = Axis.YP.rotationDegrees(yaw);
                Vector3f right = inverse.transform(rotation.transform(new Vector3f(1.0f, 0.0f, 0.0f)));
                Vector3f up = inverse.transform(rotation.transform(new Vector3f(0.0f, 1.0f, 0.0f)));
                result.add(new Draw(loaded, loaded.third, pose(loaded.third, state, tick),
                    smoke(loaded.third, state, tick, new YangHandSmoke.Vec(right.x, right.y, right.z),
                        new YangHandSmoke.Vec(up.x, up.y, up.z)),
                    player.getPosition(partial).subtract(camera), yaw,
                    LightCoordsUtil.pack(
                        event.getLevel().getBrightness(LightLayer.BLOCK, player.blockPosition()),
                        event.getLevel().getBrightness(LightLayer.SKY, player.blockPosition()))));
            }
        }
        // Always stores a list, empty when assets are not loaded, so submit sees no stale frame.
        event.getRenderState().setRenderData(FRAME, List.copyOf(result));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Draw> frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) return;
        for (Draw draw : frame) {
            var pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(draw.position.x, draw.position.y, draw.position.z);
            // Negated yaw turns the scene with the player's body.
            pose.mulPose(Axis.YP.rotationDegrees(-draw.yaw));
            submit(draw, pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    /**
     * Returns true and cancels the event whenever the hands are equipped, even if nothing is
     * drawn, so the vanilla arm never shows. Only the main-hand event draws, so the scene appears
     * once per frame, and scoping or invisibility hides it. Returns false and leaves the event
     * alone otherwise.
     */
    public static boolean renderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !YangGiantHands.equipped(player)) return false;
        event.setCanceled(true);
        Assets loaded = assets;
        if (event.getHand() != InteractionHand.MAIN_HAND || loaded == null || player.isInvisible() || player.isScoping()) return true;
        double tick = (double) player.level().getGameTime() + event.getPartialTick();
        YangHandState state = player.getData(ModAttachments.YANG_HANDS);
        // Uses fixed smoke axes because the view is already camera-aligned. Right is -X because
        // the 180-degree turn below flips X onto the screen's right.
        Draw draw = new Draw(loaded, loaded.first, pose(loaded.first, state, tick),
            smoke(loaded.first, state, tick, new YangHandSmoke.Vec(-1.0, 0.0, 0.0), new YangHandSmoke.Vec(0.0, 1.0, 0.0)),
            Vec3.ZERO, 0.0f, event.getPackedLight());
        var pose = event.getPoseStack();
        pose.pushPose();
        // Turn the scene toward the view and drop it by eye height.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        pose.translate(0.0, -1.62, 0.0);
        submit(draw, pose, event.getSubmitNodeCollector());
        pose.popPose();
        return true;
    }

    /**
     * Each mesh is drawn under its own push and pop, so transforms never leak between meshes, and
     * the smoke is drawn under the outer pose only.
     */
    private static void submit(Draw draw, PoseStack pose, SubmitNodeCollector collector) {
        for (YangHandScene.Mesh mesh : draw.view.scene.meshes()) {
            pose.pushPose();
            // A negative driver draws the mesh without any bone transform, in the Draw's base
            // space.
            if (mesh.driver() >= 0) {
                // The driver indexes the transforms sampled for this view, so it must be below
                // their count.
                YangHandScene.Transform t = draw.transforms.get(mesh.driver());
                pose.translate(t.position().x, t.position().y, t.position().z);
                pose.mulPose(t.rotation());
                pose.scale(t.scale().x, t.scale().y, t.scale().z);
            }
            collector.submitCustomGeometry(pose, draw.assets.hand, (matrix, buffer) -> {
                float[] vertices = mesh.vertices();
                // Vertices are packed 8 floats each: position x, y, z, then normal x, y, z, then
                // u, v. The array length must be a multiple of 8, and the vertex count a multiple
                // of 3 for triangle mode.
                for (int i = 0; i < vertices.length; i += 8) {
                    // Color -1 is opaque white, leaving the texture untinted, and the light comes
                    // from the Draw.
                    buffer.addVertex(matrix.pose(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .setColor(-1)
                        .setUv(vertices[i + 6], vertices[i + 7])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(draw.light)
                        .setNormal(matrix, vertices[i + 3], vertices[i + 4], vertices[i + 5]);
                }
            });
            pose.popPose();
        }
        YangSmokeRenderer.submit(draw.smoke, pose, collector);
    }

    private YangHandsRenderer() {}
}
