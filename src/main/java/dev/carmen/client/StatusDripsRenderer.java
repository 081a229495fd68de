/*
 * Each client tick walks the level's rendered living entities and advances one drip emitter per
 * entity and status, with block ray clips deciding where falling drops land. At render-state
 * extraction every emitter is sampled at the partial tick, meshed into quads with its loaded
 * profile, shifted to camera-relative coordinates and stored on the level render state; the submit
 * handler then draws that list with a lazily built render type. Profiles arrive through a reload
 * listener, and a reload, a logout or a tick with no level or no profiles clears all emitters.
 * register must be given the mod event bus, since pipeline and reload registration are hooked
 * there.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.vfx.StatusDrips;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Bleeding and corrosion drips on living entities. Bleeding layers come from the effect's
 * amplifier, corrosion layers from the synced CORROSION_VISUAL_STACKS attachment.
 */
public final class StatusDripsRenderer {
    /**
     * Every pipeline location, render-data key and resource path of this class is placed in the
     * carmen namespace through this helper.
     */
    private static Identifier id(String path) {
        return Identifier.parse("carmen:" + path);
    }

    /**
     * Untextured translucent quads, depth-tested without depth writes.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(id("pipeline/status_drips"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Camera-relative quads, handed from extract to submit for one frame.
     */
    private static final ContextKey<List<StatusDrips.Quad>> QUADS = new ContextKey<>(id("status_drips"));
    /**
     * Emitters are keyed by entity id, one map per status, so an entity bleeding and corroding at
     * once has two independent emitters.
     */
    private static final Map<Integer, StatusDrips.Emitter> BLEEDING = new HashMap<>();
    private static final Map<Integer, StatusDrips.Emitter> CORROSION = new HashMap<>();
    /**
     * Null until the first reload applies; tick and extract copy it into a local first, so one
     * call works with a single consistent pair even if a reload swaps it meanwhile.
     */
    private static volatile Profiles profiles;
    /**
     * Built on the first submit that has quads, and reset when pipelines are registered so the
     * next submit rebuilds it against the registered pipeline.
     */
    private static RenderType material;

    private record Profiles(StatusDrips.Profile bleeding, StatusDrips.Profile corrosion) {}

    public static void register(IEventBus bus) {
        // Clearing the cached render type here forces submit to create a fresh one after pipeline
        // registration.
        bus.addListener((RegisterRenderPipelinesEvent e) -> { e.registerPipeline(PIPELINE); material = null; });
        bus.addListener((AddClientReloadListenersEvent e) -> e.addListener(id("status_drips"), new Resources()));
        NeoForge.EVENT_BUS.addListener(StatusDripsRenderer::tick);
        NeoForge.EVENT_BUS.addListener(StatusDripsRenderer::extract);
        NeoForge.EVENT_BUS.addListener(StatusDripsRenderer::submit);
        // Emitters are keyed by entity id, so they are dropped on logout rather than carried into
        // the next level, where the same ids can belong to other entities.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    private static void clear() {
        BLEEDING.clear();
        CORROSION.clear();
    }

    private static void tick(ClientTickEvent.Post event) {
        Profiles data = profiles;
        ClientLevel level = Minecraft.getInstance().level;
        if (data == null || level == null) {
            clear();
            return;
        }
        // Game ticks become seconds at 20 per tick-second, e.g. game time 2400 gives 120.0.
        double seconds = level.getGameTime() / 20.0D;
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : level.entitiesForRendering()) {
            // Skipped entities are not added to seen, so the retainAll below removes their
            // emitters.
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()) continue;
            seen.add(living.getId());
            MobEffectInstance bleeding = living.getEffect(ModEffects.BLEEDING);
            // Layers are amplifier + 1, so amplifier 0 gives one layer and no effect gives 0,
            // which only lets existing drops finish.
            emit(BLEEDING, data.bleeding, living, seconds, bleeding == null ? 0 : bleeding.getAmplifier() + 1, 1L);
            // Distinct salts give the two emitters of one entity different seeds.
            emit(CORROSION, data.corrosion, living, seconds, living.getData(ModAttachments.CORROSION_VISUAL_STACKS), 2L);
        }
        // Emitters of entities that left, died or turned invisible go with their drops.
        BLEEDING.keySet().retainAll(seen);
        CORROSION.keySet().retainAll(seen);
    }

    /**
     * Creates an emitter lazily, advances it with the entity's current body and a block-clip
     * callback, and removes it once it is idle.
     */
    private static void emit(Map<Integer, StatusDrips.Emitter> emitters, StatusDrips.Profile profile,
            LivingEntity living, double seconds, int layers, long salt) {
        StatusDrips.Emitter emitter = emitters.get(living.getId());
        if (emitter == null) {
            // No emitter and no layers means nothing to draw, so none is created.
            if (layers <= 0) return;
            // Seed example: entity id 5 gives 5 * 31 + 1 = 156 for bleeding and 157 for corrosion.
            emitter = new StatusDrips.Emitter(profile, living.getId() * 31L + salt);
            emitters.put(living.getId(), emitter);
        }
        Vec3 position = living.position();
        // The bounding-box width serves for both horizontal extents, and the body yaw is passed in
        // radians.
        StatusDrips.Body body = new StatusDrips.Body(new StatusDrips.Point(position.x, position.y, position.z),
                living.getBbWidth(), living.getBbHeight(), living.getBbWidth(), Math.toRadians(living.yBodyRot));
        // The callback receives a drop's movement segment and clips it against block colliders,
        // ignoring fluids and the entity itself.
        emitter.tick(seconds, layers, body, (from, to) -> {
            BlockHitResult hit = living.level().clip(new ClipContext(vec(from), vec(to),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, living));
            // A null result tells the emitter the segment struck nothing.
            if (hit.getType() == HitResult.Type.MISS) return null;
            Vec3 at = hit.getLocation();
            // The flag is true only when the hit face is the top of a block, i.e. the drop landed
            // on a floor.
            return new StatusDrips.Hit(new StatusDrips.Point(at.x, at.y, at.z), hit.getDirection() == Direction.UP);
        });
        // Kept while landed spots fade; dropped once no layers and no drops remain.
        if (layers <= 0 && emitter.size() == 0) emitters.remove(living.getId());
    }

    private static Vec3 vec(StatusDrips.Point point) {
        return new Vec3(point.x(), point.y(), point.z());
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Profiles data = profiles;
        ArrayList<StatusDrips.Quad> quads = new ArrayList<>();
        if (data != null) {
            // The partial tick lets sampling interpolate drops between the last two game ticks.
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 camera = event.getRenderState().cameraRenderState.pos;
            // Subtracting the camera keeps coordinates small before they are cast to float in
            // submit, e.g. a corner at x 100 101.5 with the camera at x 100 100.0 becomes 1.5.
            StatusDrips.Point offset = new StatusDrips.Point(camera.x, camera.y, camera.z);
            place(BLEEDING, data.bleeding, partial, offset, quads);
            place(CORROSION, data.corrosion, partial, offset, quads);
        }
        // Set even when empty, so submit never draws a previous frame's drops.
        event.getRenderState().setRenderData(QUADS, List.copyOf(quads));
    }

    /**
     * Appends every quad of every sampled drop shape to out, each corner shifted by the camera
     * position, colour unchanged.
     */
    private static void place(Map<Integer, StatusDrips.Emitter> emitters, StatusDrips.Profile profile, float partial,
            StatusDrips.Point camera, List<StatusDrips.Quad> out) {
        for (StatusDrips.Emitter emitter : emitters.values()) {
            for (StatusDrips.Shape shape : emitter.sample(partial)) {
                for (StatusDrips.Quad q : StatusDrips.mesh(profile, shape)) {
                    out.add(new StatusDrips.Quad(q.a().sub(camera), q.b().sub(camera), q.c().sub(camera),
                            q.d().sub(camera), q.color()));
                }
            }
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<StatusDrips.Quad> quads = event.getLevelRenderState().getRenderData(QUADS);
        // Returns before creating the render type when extraction produced nothing this frame.
        if (quads == null || quads.isEmpty()) return;
        if (material == null) {
            material = RenderType.create("carmen_status_drips", RenderSetup.builder(PIPELINE).sortOnUpload().createRenderSetup());
        }
        // Each quad writes its four corners in a, b, c, d order, matching the QUADS vertex mode of
        // the pipeline.
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), material, (pose, buffer) -> {
            for (StatusDrips.Quad q : quads) {
                for (StatusDrips.Point p : new StatusDrips.Point[] { q.a(), q.b(), q.c(), q.d() }) {
                    buffer.addVertex(pose.pose(), (float) p.x(), (float) p.y(), (float) p.z()).setColor(q.color());
                }
            }
        });
    }

    /**
     * prepare reads both profiles and apply publishes them; a failure reading either one means no
     * Profiles are published.
     */
    private static final class Resources extends SimplePreparableReloadListener<Profiles> {
        @Override
        protected Profiles prepare(ResourceManager manager, ProfilerFiller profiler) {
            // A missing or invalid profile fails the reload.
            return new Profiles(read(manager, "bleeding"), read(manager, "corrosion"));
        }

        private static StatusDrips.Profile read(ResourceManager manager, String name) {
            // E.g. the bleeding profile is read from carmen:effects/status_drips/bleeding.json.
            try (Reader reader = manager.openAsReader(id("effects/status_drips/" + name + ".json"))) {
                return StatusDrips.Profile.read(reader);
            } catch (IOException exception) {
                // Wrapping the IOException makes prepare throw, which fails the reload.
                throw new IllegalStateException("Cannot load " + name + " drips", exception);
            }
        }

        @Override
        protected void apply(Profiles data, ResourceManager manager, ProfilerFiller profiler) {
            // Emitters hold the old profile, so they start over with the new one.
            clear();
            // Published after clearing, so the next tick creates every emitter afresh with the new
            // profile.
            profiles = data;
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private StatusDripsRenderer() {
    }
}
