/*
 * Draws the hunting-target marker around marked living entities in two steps of the level render.
 * During render-state extraction it filters entities, samples the shared asset's animation once
 * per frame, builds a bounding frame for each entity and stores the placed geometry in the render
 * state. During custom-geometry submission it reads that list back and draws untextured pointer
 * parts and textured eye parts through two pipelines. The asset comes from a reload listener that
 * reads a gzipped mesh, and both render types are built lazily and dropped whenever pipelines are
 * registered or resources reload.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.boss.RedWolfEntity;
import dev.carmen.core.vfx.HuntingTargetVisual;
import dev.carmen.registry.ModAttachments;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Single client renderer for the runtime hunting-target visual asset. */
public final class HuntingTargetRenderer {
    /**
     * Every path lives in the carmen namespace.
     */
    private static Identifier id(String path) {
        return Identifier.parse("carmen:" + path);
    }

    private static final Identifier EYE = id("effects/hunting_target/eye.png");
    /**
     * Eye pipeline: emissive entity snippet, translucent blending, no culling, and a depth test
     * without depth writes, so the translucent eye does not block geometry drawn after it.
     */
    private static final RenderPipeline ICON = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(id("pipeline/hunting_target_eye")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Pointer pipeline: flat position-colour quads with no culling, depth tested and written.
     */
    private static final RenderPipeline COLOR = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(id("pipeline/hunting_target_pointer")).withVertexShader("core/position_color")
            .withFragmentShader("core/position_color").withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true)).build();
    /**
     * Key under which extract passes the placed geometry to submit through the level render state.
     */
    private static final ContextKey<List<HuntingTargetVisual.Placed>> GEOMETRY = new ContextKey<>(id("hunting_target_geometry"));

    /**
     * Written by the reload listener's apply and read by extract; volatile so the render side sees
     * the newest asset, and extract reads it once into a local per frame.
     */
    private static volatile HuntingTargetVisual.Asset asset;
    /**
     * Built on first use in submit; set to null to force a rebuild after pipelines or resources
     * change.
     */
    private static RenderType eye, pointer;

    /**
     * Pipelines and the reload listener register on the given mod bus, while extraction and
     * submission listen on the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent e) -> {
            e.registerPipeline(ICON); e.registerPipeline(COLOR); eye = null; pointer = null;
        });
        bus.addListener((AddClientReloadListenersEvent e) -> e.addListener(id("hunting_target"), new Resources()));
        NeoForge.EVENT_BUS.addListener(HuntingTargetRenderer::extract);
        NeoForge.EVENT_BUS.addListener(HuntingTargetRenderer::submit);
    }

    /**
     * Always stores a list, empty when no asset is loaded or no entity qualifies, so each frame's
     * render state carries only its own geometry.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        HuntingTargetVisual.Asset data = asset;
        ArrayList<HuntingTargetVisual.Placed> draws = new ArrayList<>();
        if (data != null) {
            Minecraft mc = Minecraft.getInstance();
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double tick = (double) event.getLevel().getGameTime() + partial;
            CameraRenderState camera = event.getRenderState().cameraRenderState;
            List<float[]> sample = null;
            for (Entity e : event.getLevel().entitiesForRendering()) {
                // Visibility combines the entity's hunting-target attachment with liveness,
                // removal, invisibility, spectator state, a vanished Red Wolf, and whether it is
                // the camera entity seen in first person; shouldRender then culls by camera
                // position.
                if (e instanceof LivingEntity living && HuntingTargetVisual.visible(living.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                        living.isAlive(), living.isRemoved(), living.isInvisible(), living.isSpectator(),
                        living instanceof RedWolfEntity wolf && wolf.vanished(),
                        e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson())
                        && living.shouldRender(camera.pos.x, camera.pos.y, camera.pos.z)) {
                    // The animation is sampled at most once per frame, in seconds (tick divided by
                    // 20), and only once some entity qualifies.
                    if (sample == null) sample = HuntingTargetVisual.sample(data, tick / 20.0D);
                    // Bounds are built relative to the camera position.
                    Vec3 p = living.getPosition(partial).subtract(camera.pos);
                    // Red Wolves that are not red are passed to placement as feral.
                    boolean feral = living instanceof RedWolfEntity redWolf && !redWolf.red();
                    HuntingTargetVisual.Bounds bounds = bounds(data, living, p, partial, tick);
                    draws.addAll(HuntingTargetVisual.place(data, sample, bounds, camera.orientation, feral));
                }
            }
        }
        event.getRenderState().setRenderData(GEOMETRY, List.copyOf(draws));
    }

    /**
     * A Red Wolf that is not red uses a stored box from the asset, chosen by pose: upright in
     * phase 0 or during the first 1.18 seconds of transition 1, black_wolf in phase 2, otherwise
     * feral. The box's four horizontal corners are turned by the interpolated yaw and enclosed in
     * an axis-aligned box, so a 2 by 2 footprint centred on the wolf turned 45 degrees grows to
     * about 2.83 on each side. Vertical extent is used unchanged.
     */
    private static HuntingTargetVisual.Bounds bounds(HuntingTargetVisual.Asset data, LivingEntity e, Vec3 p, float partial, double tick) {
        if (e instanceof RedWolfEntity wolf && !wolf.red()) {
            boolean upright = wolf.phase() == 0
                    || wolf.transition() == 1 && wolf.animationSeconds(tick) < 1.18D;
            HuntingTargetVisual.Bounds b = data.wolfBounds().get(upright ? "upright" :
                    wolf.phase() == 2 ? "black_wolf" : "feral");
            // Yaw is interpolated, negated and converted from degrees to radians for Vec3.yRot.
            float yaw = -Mth.rotLerp(partial, e.yRotO, e.getYRot()) * ((float) Math.PI / 180F);
            double minX = Double.POSITIVE_INFINITY, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxZ = maxX;
            for (float x : new float[]{b.minX(), b.maxX()}) for (float z : new float[]{b.minZ(), b.maxZ()}) {
                Vec3 v = new Vec3(x, 0.0D, z).yRot(yaw);
                minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x);
                minZ = Math.min(minZ, v.z); maxZ = Math.max(maxZ, v.z);
            }
            return new HuntingTargetVisual.Bounds((float) (p.x + minX), (float) (p.y + b.minY()), (float) (p.z + minZ),
                    (float) (p.x + maxX), (float) (p.y + b.maxY()), (float) (p.z + maxZ));
        }
        // Other entities get a box from their hitbox, centred horizontally and starting at their
        // feet.
        float height = e.getBbHeight();
        float half = e.getBbWidth() / 2.0F;
        // Players get a slightly larger frame than their hitbox.
        if (e instanceof Player) { height *= 1.0416667F; half *= 5.0F / 3.2F; }
        return new HuntingTargetVisual.Bounds((float) p.x - half, (float) p.y, (float) p.z - half,
                (float) p.x + half, (float) p.y + height, (float) p.z + half);
    }

    /**
     * Pointer geometry is submitted before eye geometry; both callbacks share one list, and draw
     * filters it by part type.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<HuntingTargetVisual.Placed> draws = event.getLevelRenderState().getRenderData(GEOMETRY);
        if (draws == null || draws.isEmpty()) return;
        // Render types are created on first use after a reset, so they bind the currently
        // registered pipelines and the eye texture.
        if (eye == null) eye = RenderType.create("carmen_hunting_eye", RenderSetup.builder(ICON).withTexture("Sampler0", EYE).sortOnUpload().createRenderSetup());
        if (pointer == null) pointer = RenderType.create("carmen_hunting_pointer", RenderSetup.builder(COLOR).createRenderSetup());
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), pointer, (pose, buffer) -> draw(draws, false, pose, buffer));
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), eye, (pose, buffer) -> draw(draws, true, pose, buffer));
    }

    /**
     * Vertices hold nine floats per triangle, three coordinates for each corner, and each corner
     * has two UV floats. Corners k = 0..3 map to 0, 1, 2, 2; for the second triangle (t = 9) the
     * last two corners read v[15..17] and uv[10..11].
     */
    private static void draw(List<HuntingTargetVisual.Placed> draws, boolean textured, PoseStack.Pose pose, VertexConsumer buffer) {
        for (HuntingTargetVisual.Placed draw : draws) {
            HuntingTargetVisual.Part part = draw.source();
            if (part.textured() != textured) continue;
            float[] v = draw.vertices(); float[] uv = part.uv();
            // Each triangle is emitted as a quad with its last vertex repeated.
            for (int t = 0; t < v.length; t += 9) for (int k = 0; k < 4; k++) {
                int index = t + Math.min(k, 2) * 3;
                VertexConsumer vertex = buffer.addVertex(pose.pose(), v[index], v[index + 1], v[index + 2]).setColor(part.color());
                // Only eye parts get UV, overlay, light and an upward normal, as the textured
                // pipeline's format needs them; pointer vertices carry position and colour only.
                if (textured) vertex.setUv(uv[index / 3 * 2], uv[index / 3 * 2 + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                        .setNormal(pose, 0.0F, 1.0F, 0.0F);
            }
        }
    }

    /**
     * Reads the mesh during the reload's preparation step and publishes it in apply.
     */
    private static final class Resources extends SimplePreparableReloadListener<HuntingTargetVisual.Asset> {
        @Override
        protected HuntingTargetVisual.Asset prepare(ResourceManager manager, ProfilerFiller profiler) {
            // Any read error, including a missing mesh or a missing eye texture, is rethrown as
            // IllegalStateException, which fails the reload.
            try (InputStreamReader reader = new InputStreamReader(new GZIPInputStream(
                    manager.open(id("effects/hunting_target/mesh.json.gz"))), StandardCharsets.UTF_8)) {
                // Checked here so the effect fails to load instead of drawing without its texture.
                manager.getResourceOrThrow(EYE);
                return HuntingTargetVisual.read(reader);
            } catch (IOException exception) { throw new IllegalStateException("Cannot load hunting target effect", exception); }
        }
        @Override
        protected void apply(HuntingTargetVisual.Asset data, ResourceManager manager, ProfilerFiller profiler) {
            // Resetting the render types makes submit rebuild them against the reloaded resources.
            asset = data; eye = null; pointer = null;
        }
    }

    private HuntingTargetRenderer() {
    }
}
