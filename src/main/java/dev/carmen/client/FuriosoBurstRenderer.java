/*
 * Receives burst payloads from the server and draws each live burst as two expanding rings of soft
 * mist quads. A burst goes from receive into ACTIVE, then each frame extract expires old bursts
 * and turns the rest into immutable Frame snapshots stored in the level render state under FRAMES,
 * and submit reads those snapshots and emits quads through puff and corner. receive and extract
 * both call checkLevel first, so bursts from a previous client level are discarded; logging out
 * clears the same state. While a promo presentation runs, a non-red-mist burst is held in
 * filmedBurst and only shown once the local player has moved away.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.film.FilmController;
import dev.carmen.combat.FuriosoBurst;
import dev.carmen.network.FuriosoBuffNetwork.Burst;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Renders server-sent Furioso bursts as custom geometry. */
public final class FuriosoBurstRenderer {
    /**
     * LIFE_TICKS is a normal burst's lifetime in game ticks (red mist uses 22, see lifeTicks);
     * SEGMENTS is the puff count per ring; MAX_ACTIVE is the size at which receive evicts the
     * oldest entry.
     */
    private static final int EXPAND_TICKS = 16, LIFE_TICKS = 28, SEGMENTS = 128, MAX_ACTIVE = 8;
    /**
     * Keyed by burst id so a repeated payload is ignored; insertion order makes the first key the
     * oldest burst, which is the one evicted.
     */
    private static final Map<UUID, Burst> ACTIVE = new LinkedHashMap<>();
    /**
     * The level ACTIVE belongs to, compared by identity in checkLevel.
     */
    private static ClientLevel level;
    /**
     * The held burst and the player's position when it arrived; both are set and cleared together.
     */
    private static Burst filmedBurst;
    private static net.minecraft.world.phys.Vec3 filmedStart;

    /**
     * Any change of level object, including to or from null, wipes every burst so none carries
     * over into another world or dimension.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            ACTIVE.clear();
            filmedBurst = null; filmedStart = null;
            level = current;
        }
    }

    /**
     * Hands snapshots from extract to submit through the render state, so the submit side never
     * reads ACTIVE.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.parse("carmen:furioso_bursts"));
    /**
     * Translucent blending with depth test but no depth writes lets overlapping puffs blend
     * instead of hiding each other; culling is off so quads show from both sides.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/furioso_burst")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Built lazily in submit; reset when pipelines are registered again so they are rebuilt
     * against the new pipeline.
     */
    private static RenderType material, redMaterial;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> { event.registerPipeline(PIPELINE); material = null; redMaterial = null; });
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(Burst.TYPE,
                (Burst burst, IPayloadContext ctx) -> receive(burst)));
        NeoForge.EVENT_BUS.addListener(FuriosoBurstRenderer::extract);
        NeoForge.EVENT_BUS.addListener(FuriosoBurstRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            ACTIVE.clear();
            filmedBurst = null; filmedStart = null;
            level = null;
        });
    }

    private static int lifeTicks(boolean redMist) { return redMist ? 22 : LIFE_TICKS; }

    private static void receive(Burst burst) {
        checkLevel();
        // Bursts for another dimension are dropped.
        if (level == null || !level.dimension().identifier().equals(burst.dimension())) return;
        // At game time 1000, a burst stamped 995 has age 5 and is kept; an age down to -2
        // tolerates a burst stamped slightly ahead of the client, while age 28 (22 for red mist)
        // is already expired.
        long age = level.getGameTime() - burst.tick();
        if (age < -2 || age >= lifeTicks(burst.redMist()) || ACTIVE.containsKey(burst.id())) return;
        // During promo presentation, hold the burst back and re-anchor it at the
        // local player once they have moved away from where it arrived.
        if (!burst.redMist() && FilmController.promoPresentation()) {
            filmedBurst = burst;
            filmedStart = Minecraft.getInstance().player.position();
            return;
        }
        // Evicts the oldest burst before adding a ninth.
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.remove(ACTIVE.keySet().iterator().next());
        ACTIVE.put(burst.id(), burst);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        if (level == null) { event.getRenderState().setRenderData(FRAMES, List.of()); return; }
        // Adds the partial tick so animation moves smoothly between game ticks, e.g. 1000 plus 0.5
        // gives 1000.5.
        double tick = (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (filmedBurst != null) {
            LocalPlayer player = Minecraft.getInstance().player;
            // A held burst is abandoned when the presentation ends or 40 ticks after its stamp.
            if (!FilmController.promoPresentation() || tick - filmedBurst.tick() > 40) {
                filmedBurst = null; filmedStart = null;
            } else if (player != null && player.position().distanceToSqr(filmedStart) > 64.0D) {
                // Re-stamped with the current game time so its age restarts at zero, placed 0.1
                // above the player's feet.
                Burst relocated = new Burst(filmedBurst.dimension(), filmedBurst.id(), player.position().add(0.0D, 0.1D, 0.0D),
                        level.getGameTime(), false);
                ACTIVE.put(relocated.id(), relocated);
                LoggerFactory.getLogger(FuriosoBurstRenderer.class).info(
                        "PM_FILM_BURST original={} finalFeet={} tick={}", filmedBurst.origin(), relocated.origin(),
                        relocated.tick());
                filmedBurst = null; filmedStart = null;
            }
        }
        // Expiry happens here, once per extracted frame, using the interpolated tick.
        ACTIVE.values().removeIf(burst -> tick - burst.tick() >= lifeTicks(burst.redMist()));
        // Math.max turns the small negative ages allowed in receive into 0; the id's low bits
        // become a per-burst seed.
        event.getRenderState().setRenderData(FRAMES, ACTIVE.values().stream().map(burst ->
                new Frame(burst.origin(), Math.max(0, tick - burst.tick()), burst.id().getLeastSignificantBits(),
                        burst.redMist())).toList());
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // Nothing was extracted, so no render types are created.
        if (frames == null || frames.isEmpty()) return;
        if (material == null) material = RenderType.create("carmen_furioso_burst", RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", Identifier.parse("carmen:textures/furioso/mist.png")).sortOnUpload().createRenderSetup());
        if (redMaterial == null) redMaterial = RenderType.create("carmen_red_mist_burst", RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", Identifier.parse("carmen:textures/entity/kali/red_mist_aura.png"))
                .sortOnUpload().createRenderSetup());
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // The camera's right and up axes, used to make puffs face the viewer.
        Vector3f right = new Vector3f(1, 0, 0).rotate(camera.orientation), up = new Vector3f(0, 1, 0).rotate(camera.orientation);
        for (Frame f : frames) {
            // Geometry is built relative to the camera position.
            Vec3 o = f.origin.subtract(camera.pos);
            event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), f.redMist ? redMaterial : material, (pose, buffer) -> {
                double r = FuriosoBurst.radiusAt(f.age);
                // A normal burst fades over its last 10 ticks, red mist over 5: at age 20, (28 -
                // 20) / 10 = 0.8; earlier ages clamp to 1.
                double fade = Math.min(1.0, (lifeTicks(f.redMist) - f.age) / (f.redMist ? 5.0 : 10.0));
                for (int ring = 0; ring < 2; ring++) {
                    // The second ring trails 1.6 blocks inside the first but never shrinks below
                    // 0.15.
                    double radius = Math.max(0.15, r - ring * 1.6);
                    double alpha = fade * (ring == 0 ? 0.98 : 0.70);
                    for (int i = 0; i < SEGMENTS; i++) {
                        // The seed's low byte rotates the ring's start angle by up to 255 × 0.024
                        // ≈ 6.1 radians, so separate bursts don't line up.
                        double a = Math.PI * 2.0 * i / SEGMENTS + (f.seed & 0xFF) * 0.024;
                        double wave = Math.sin(i * 2.4 + f.age * 0.35) * 0.18;
                        Vec3 p = o.add(Math.cos(a) * (radius - 0.25), 0.2 + ring * 0.2 + Math.sin(i * 1.7) * 0.1,
                                Math.sin(a) * (radius - 0.25));
                        double size = (0.48 + 0.025 * radius) * (1.0 + 0.18 * Math.sin(i * 1.9 + f.age * 0.17));
                        float mistAlpha = (float) (alpha * (0.85 + 0.15 * Math.sin(i * 1.4 + f.age * 0.2)));
                        // (i + ring) % 4 cycles through the four texture tiles.
                        puff(buffer, pose, p.add(0, wave, 0), right, up, (float) size, mistAlpha,
                                (i + ring) % 4, f.redMist);
                        // The outer ring also gets a larger flat quad spanned by the x and z axes,
                        // lying on the ground.
                        if (ring == 0) puff(buffer, pose, p.add(0, -0.1, 0), new Vector3f(1, 0, 0),
                                new Vector3f(0, 0, 1), (float) (size * 1.45), mistAlpha * 0.8f, i % 4, f.redMist);
                    }
                }
                // A central flash for the first 6 ticks: alpha falls from 0.85 at age 0 toward 0
                // while its size grows from 0.7 by 0.18 per tick.
                if (f.age < 6) {
                    float flash = (float) ((1.0 - f.age / 6.0) * 0.85);
                    puff(buffer, pose, o.add(0, 0.30, 0), right, up, (float) (0.7 + f.age * 0.18), flash, 0, f.redMist);
                }
            });
        }
    }

    private static void puff(VertexConsumer b, PoseStack.Pose pose, net.minecraft.world.phys.Vec3 c,
            Vector3f r, Vector3f up, float s, float a, int tile, boolean redMist) {
        // Generic tiles are four atlas columns; red mist tiles are 64-pixel rows of a
        // 512-pixel-tall texture, inset by half a texel so neighbouring rows don't bleed in.
        float u0 = redMist ? 1f/64f : tile / 4f, u1 = redMist ? 63f/64f : (tile + 1) / 4f;
        // For red mist tile 2, v runs from 128.5/512 to 191.5/512.
        float v0 = redMist ? (tile * 64 + 0.5f) / 512f : 0f, v1 = redMist ? (tile * 64 + 63.5f) / 512f : 1f;
        // Colour without alpha; corner puts the alpha byte on top.
        int rgb = redMist ? 0x00EE182D : 0x00FFFFFF;
        // Corners go around the quad in order, with the bottom corners taking v1 so the texture is
        // upright.
        corner(b, pose, c, r, up, -s, -s, a, u0, v1, rgb); corner(b, pose, c, r, up, s, -s, a, u1, v1, rgb);
        corner(b, pose, c, r, up, s, s, a, u1, v0, rgb); corner(b, pose, c, r, up, -s, s, a, u0, v0, rgb);
    }

    private static void corner(VertexConsumer b, PoseStack.Pose pose, net.minecraft.world.phys.Vec3 c,
            Vector3f r, Vector3f up, float x, float y, float a, float u, float v, int rgb) {
        // Each corner is the centre offset by x along r and y along up; alpha is scaled to 0–255
        // and shifted into the top byte, and 15728880 is the packed maximum block and sky light,
        // so puffs are fully bright.
        b.addVertex(pose.pose(), (float) c.x + r.x * x + up.x * y, (float) c.y + r.y * x + up.y * y,
                (float) c.z + r.z * x + up.z * y).setColor(((int) (a * 255) << 24) | rgb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, 0, 1, 0);
    }

    private FuriosoBurstRenderer() {}
    /**
     * Per-frame snapshot of one burst: where it is, its interpolated age, the seed from its id,
     * and which texture to use.
     */
    private record Frame(net.minecraft.world.phys.Vec3 origin, double age, long seed, boolean redMist) {}
}
