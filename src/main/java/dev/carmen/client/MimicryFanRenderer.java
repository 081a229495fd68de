/*
 * Tracks enhanced Mimicry strikes that arrive from the network and draws them each frame as
 * layered, eroding fan meshes around the strike. `receive` filters incoming strikes into a small
 * bounded list, or hands boss strikes to `RedMistBossFanSource`. Once per frame, `extract` samples
 * the loaded mesh at each strike's fractional age and stores immutable snapshots in the level
 * render state. `submit` reads those snapshots back and emits quads per layer. A reload listener
 * loads the mesh and checks the textures, and every reload, level change or logout resets the
 * tracked strikes.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.combat.MeleeRange;
import dev.carmen.core.vfx.MimicryFanMesh;
import dev.carmen.core.vfx.MimicryFanSweep;
import dev.carmen.core.vfx.XiaoChargedThrust;
import dev.carmen.network.MimicryStrikeNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MimicryFanRenderer {
    /**
     * Pairs a strike with the mesh sampled for it this frame, so `submit` works from the snapshot
     * taken in `extract` rather than from the mutable `ACTIVE` list.
     */
    private record Frame(MimicryStrikeNetwork.Strike strike, MimicryFanMesh.Frame mesh) {}

    /**
     * Upper bound on tracked strikes; when it is reached, `receive` evicts the oldest entry at the
     * front of `ACTIVE` before adding the new one.
     */
    private static final int MAX_ACTIVE = 8;
    private static final Identifier MESH = Identifier.parse("carmen:kali/mimicry_fan.mesh.gz");
    private static final Identifier ATLAS = Identifier.parse("carmen:textures/vfx/mimicry/scarlet_fan.png");
    private static final Identifier MIST = Identifier.parse("carmen:textures/vfx/mimicry/scarlet_mist.png");
    private static final Identifier EROSION = Identifier.parse("carmen:textures/vfx/mimicry/scarlet_dissolve.png");

    /**
     * Shared by both materials: culling is off so the fan shows from either side, blending is
     * translucent, and the extra `ErosionSampler` declared here is bound to the dissolve texture
     * in `material`.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mimicry_fan"))
            .withVertexShader(Identifier.parse("carmen:core/mimicry_fan"))
            .withFragmentShader(Identifier.parse("carmen:core/mimicry_fan"))
            .withSampler("ErosionSampler").withCull(false).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Strikes in arrival order, oldest first; `receive` appends to it and `extract` expires
     * entries by age.
     */
    private static final List<MimicryStrikeNetwork.Strike> ACTIVE = new ArrayList<>();
    private static final RedMistBossFanSource BOSS = new RedMistBossFanSource();
    /**
     * Render-data keys that carry per-frame snapshots from `extract` to `submit` through the level
     * render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.parse("carmen:mimicry_fans"));
    private static final ContextKey<List<RedMistBossFanSource.Draw>> SWEPT = new ContextKey<>(Identifier.parse("carmen:red_mist_swept_fans"));
    /**
     * Level the tracked strikes belong to; `checkLevel` compares it with the client's current
     * level to discard strikes from a previous world.
     */
    private static ClientLevel level;
    /**
     * Null until the first reload completes; `receive` and `extract` do nothing until it is set.
     */
    private static MimicryFanMesh resource;
    /**
     * Built lazily in `submit` and reset to null on each reload, so they are recreated after
     * resources change.
     */
    private static RenderType atlasMaterial;
    private static RenderType mistMaterial;

    /**
     * Pipeline and reload registration go on the given mod bus, while the per-frame and logout
     * listeners go on the global NeoForge bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.parse("carmen:mimicry_fans"), new SimplePreparableReloadListener<MimicryFanMesh>() {
                    @Override
                    protected MimicryFanMesh prepare(ResourceManager manager, ProfilerFiller profiler) {
                        // The reload fails if any of the three textures is absent, before the mesh
                        // is read.
                        for (Identifier texture : List.of(ATLAS, MIST, EROSION)) if (manager.getResource(texture).isEmpty()) {
                            throw new IllegalStateException("Missing fan texture: " + texture);
                        }
                        try (InputStream stream = manager.open(MESH)) { return MimicryFanMesh.read(stream); }
                        catch (IOException e) { throw new IllegalStateException("Cannot load authored Mimicry fan", e); }
                    }

                    @Override
                    protected void apply(MimicryFanMesh value, ResourceManager manager, ProfilerFiller profiler) {
                        // Strikes sampled from the old mesh are dropped together with boss state,
                        // and the materials are nulled so `submit` rebuilds them.
                        clear();
                        resource = value;
                        atlasMaterial = null; mistMaterial = null;
                    }
                }));
        NeoForge.EVENT_BUS.addListener(MimicryFanRenderer::extract);
        NeoForge.EVENT_BUS.addListener(MimicryFanRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Nulling `level` makes the next `checkLevel` adopt whatever level is current without clearing
     * again.
     */
    private static void clear() { ACTIVE.clear(); BOSS.clear(); level = null; }

    /**
     * Any change of level, including to or from null such as leaving for the menu, clears all
     * tracked strikes before the new level is stored.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) { clear(); level = current; }
    }

    public static void receive(MimicryStrikeNetwork.Strike strike) {
        checkLevel();
        // Only enhanced strikes with a stage no higher than 1, in the client's current dimension,
        // are kept.
        if (resource == null || level == null || !strike.enhanced() || strike.stage() > 1
                || !level.dimension().identifier().equals(strike.dimension())) return;
        // The boss source claims strikes first; any it accepts are not tracked here.
        if (BOSS.receive(strike, level)) return;
        // Strikes up to 2 ticks in the future are still accepted, to allow for tick skew. For
        // example, at game time 100 a strike stamped 101 has age -1 and is kept, one stamped 103
        // has age -3 and is dropped, and one with age equal to `LIFETIME_TICKS` is also dropped.
        long age = level.getGameTime() - strike.gameTick(); if (age < -2 || age >= MimicryFanMesh.LIFETIME_TICKS) return;
        // A strike with the same seed and tick as a tracked one counts as a duplicate and is
        // ignored.
        if (ACTIVE.stream().anyMatch(s -> s.seed() == strike.seed() && s.gameTick() == strike.gameTick())) return;
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst(); ACTIVE.add(strike);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // `SWEPT` is reset to an empty list first, so `submit` sees empty data when the early
        // return below is taken.
        checkLevel(); List<Frame> frames = new ArrayList<>(); event.getRenderState().setRenderData(SWEPT, List.of());
        if (level == null || resource == null) { event.getRenderState().setRenderData(FRAMES, List.copyOf(frames)); return; }
        // Fractional time: game ticks plus the partial tick. This lets fans animate smoothly
        // between ticks, for example 100.25 a quarter of the way into tick 100.
        double now = (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        event.getRenderState().setRenderData(SWEPT, BOSS.extract(event, level, resource, now));
        // Expiry uses the fractional time, so a strike disappears at the exact frame its age
        // reaches the lifetime.
        ACTIVE.removeIf(s -> now - s.gameTick() >= MimicryFanMesh.LIFETIME_TICKS);
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        for (MimicryStrikeNetwork.Strike strike : ACTIVE) {
            // Strikes more than 64 blocks from the camera are skipped; the comparison uses squared
            // distance (4096).
            if (camera.distanceToSqr(strike.origin()) > 64 * 64) continue;
            // Stage 0 sizes the fan by reach and stage 1 by radius. The age is clamped at zero
            // because strikes may be stamped up to 2 ticks ahead, and a null sample is simply
            // skipped.
            MimicryFanMesh.Frame mesh = resource.sample(strike.stage(),
                    strike.stage() == 0 ? strike.reach() : strike.radius(), strike.degrees(),
                    Math.max(0, now - strike.gameTick()), strike.left());
            if (mesh != null) frames.add(new Frame(strike, mesh));
        }
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    /**
     * `Sampler0` gets the given atlas or mist texture, and the erosion texture is always bound as
     * `ErosionSampler`. Sorting on upload keeps translucent faces in order.
     */
    private static RenderType material(Identifier texture) {
        return RenderType.create("carmen_mimicry_fan", RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", texture).withTexture("ErosionSampler", EROSION).sortOnUpload().createRenderSetup());
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        List<RedMistBossFanSource.Draw> swept = event.getLevelRenderState().getRenderData(SWEPT);
        // Returns before creating any material when there is nothing to draw.
        if ((frames == null || frames.isEmpty()) && (swept == null || swept.isEmpty())) return;
        // Both materials are created together, so checking only the atlas material is enough.
        if (atlasMaterial == null) { atlasMaterial = material(ATLAS); mistMaterial = material(MIST); }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (Frame frame : frames == null ? List.<Frame>of() : frames) {
            MimicryStrikeNetwork.Strike strike = frame.strike;
            // Builds a camera-relative frame for the fan: forward is the strike direction, right
            // comes from the yaw turned by 90 degrees, and up is the cross product of right and
            // forward. Mesh coordinates x, y and z map onto right, up and forward in `vertex`.
            Vec3 origin = strike.origin().subtract(camera), forward = strike.direction().normalize();
            Vec3 right = MeleeRange.forward(strike.yaw() + 90), up = right.cross(forward).normalize();
            // Four layers, each submitted at its own order index; layer 0 uses the mist material
            // and layers 1 to 3 use the atlas. Only parts of that layer that the sampled frame
            // marks visible are drawn.
            for (int layer = 0; layer < 4; layer++) {
                // Copy of the loop index, because the filter lambda needs an effectively final
                // value.
                int selected = layer;
                List<MimicryFanMesh.Part> parts = frame.mesh.parts().stream()
                        .filter(p -> p.layer() == selected && frame.mesh.visible(p)).toList();
                if (parts.isEmpty()) continue;
                event.getSubmitNodeCollector().order(layer).submitCustomGeometry(event.getPoseStack(),
                        layer == 0 ? mistMaterial : atlasMaterial, (pose, buffer) -> {
                    for (MimicryFanMesh.Part part : parts) {
                        // Erosion progress in the low 16 bits, atlas tile in the high bits.
                        int clock = Math.round(part.erosion(frame.mesh.index()) * 30000) | (part.tile() << 16);
                        // The tint is scaled by 127.5 into the red colour channel, so 1.0 becomes
                        // 128 and 2.0 becomes 255.
                        int tint = (int) Math.round(part.tint(frame.mesh.index()) * 127.5);
                        // Every face is emitted as exactly four corners, forming one quad.
                        for (int face = 0; face < part.faceCount(); face++) for (int c = 0; c < 4; c++) {
                            vertex(buffer, pose, frame.mesh.vertex(part, face, c), origin, right, up, forward, clock, tint);
                        }
                    }
                });
            }
        }
        // Boss fans use the same layer and material scheme, but their corners come from the sweep
        // already in world space.
        for (RedMistBossFanSource.Draw frame : swept == null ? List.<RedMistBossFanSource.Draw>of() : swept) {
            for (int layer = 0; layer < 4; layer++) {
                int selected = layer; MimicryFanMesh.Frame mesh = frame.mesh();
                List<MimicryFanMesh.Part> parts = mesh.parts().stream()
                        .filter(p -> p.layer() == selected && mesh.visible(p)).toList();
                if (parts.isEmpty()) continue;
                event.getSubmitNodeCollector().order(layer).submitCustomGeometry(event.getPoseStack(),
                        layer == 0 ? mistMaterial : atlasMaterial, (pose, buffer) -> {
                    for (MimicryFanMesh.Part part : parts) {
                        int clock = Math.round(part.erosion(mesh.index()) * 30000) | (part.tile() << 16);
                        int tint = (int) Math.round(part.tint(mesh.index()) * 127.5);
                        for (int face = 0; face < part.faceCount(); face++) {
                            // A five-corner polygon, for example, becomes triangles (0,1,2),
                            // (0,2,3) and (0,3,4), giving three quads. A polygon with fewer than
                            // three corners emits nothing.
                            List<MimicryFanSweep.Painted> polygon = frame.sweep().polygon(mesh, part, face);
                            // Non-quad polygons are fanned into triangles, each sent as a quad with its last corner repeated.
                            if (polygon.size() == 4) for (MimicryFanSweep.Painted p : polygon) sweptVertex(buffer, pose, p, camera, clock, tint);
                            else for (int i = 1; i + 1 < polygon.size(); i++) for (MimicryFanSweep.Painted p : List.of(
                                    polygon.getFirst(), polygon.get(i), polygon.get(i + 1), polygon.get(i + 1)))
                                sweptVertex(buffer, pose, p, camera, clock, tint);
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts a world-space sweep corner to camera-relative coordinates and passes it through
     * `vertex` with a zero origin and identity axes, so the position is used unchanged.
     */
    private static void sweptVertex(VertexConsumer buffer, PoseStack.Pose pose, MimicryFanSweep.Painted p,
                                    Vec3 camera, int clock, int tint) {
        MimicryFanMesh.Vertex v = p.paint(); XiaoChargedThrust.V world = p.position();
        vertex(buffer, pose, new MimicryFanMesh.Vertex(world.x() - camera.x, world.y() - camera.y,
                world.z() - camera.z, v.u(), v.v(), v.maskU(), v.maskV()), Vec3.ZERO,
                new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1), clock, tint);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, MimicryFanMesh.Vertex p, Vec3 origin,
                               Vec3 right, Vec3 up, Vec3 forward, int clock, int tint) {
        // Position is origin + right*x + up*y + forward*z.
        float x = (float) (origin.x + right.x * p.x() + up.x * p.y() + forward.x * p.z());
        float y = (float) (origin.y + right.y * p.x() + up.y * p.y() + forward.y * p.z());
        float z = (float) (origin.z + right.z * p.x() + up.z * p.y() + forward.z * p.z());
        // Mask coordinates are clamped to 0..1 and scaled to 0..30000, with U in the low 16 bits
        // and V in the high bits, and sent through the overlay channel. For example, maskU 1 and
        // maskV 0.5 give 30000 | (15000 << 16). The red channel carries the tint and the normal is
        // always straight up.
        int mask = Math.round(Math.clamp(p.maskU(), 0F, 1F) * 30000)
                | (Math.round(Math.clamp(p.maskV(), 0F, 1F) * 30000) << 16);
        buffer.addVertex(pose.pose(), x, y, z).setColor(tint, 255, 255, 255).setUv(p.u(), p.v())
                .setOverlay(mask).setLight(clock).setNormal(pose, 0, 1, 0);
    }

    private MimicryFanRenderer() {}
}
