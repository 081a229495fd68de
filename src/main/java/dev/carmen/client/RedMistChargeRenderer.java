/*
 * Draws transformation auras around nearby players, and offers the same drawing to other
 * renderers. extract runs during level render-state extraction and reads each player's charge,
 * burst and transformed attachments. It asks RedMistAuraMesh for up to three meshes per player
 * (Yang black, ambient, and charge or release) and stores them as Frames under FRAMES in the
 * render state. submit later reads that list and emits each quad's four vertices relative to the
 * camera, creating the RenderType lazily. submitEntityAura uses the same material and vertex
 * layout under a pose the caller supplies.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.vfx.RedMistAuraMesh;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Renders the Red Mist and Yang transformation auras around players: charge, release and
 * ambient meshes are extracted per frame and submitted as custom geometry.
 */
public final class RedMistChargeRenderer {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/kali/red_mist_aura.png");
    /**
     * Carries the frames built in extract to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.parse("carmen:red_mist_aura"));
    private static final RenderPipeline PIPELINE = TransformationAuraPipeline.create(
            "carmen:pipeline/red_mist_aura", false);
    /**
     * Created on first submit, and set back to null whenever pipelines are registered, so it is
     * rebuilt against the registered pipeline.
     */
    private static RenderType material;

    private record Frame(Vec3 origin, List<RedMistAuraMesh.Quad> mesh, int textureFrame) {}

    public static void register(final IEventBus modBus) {
        // Clearing material here makes the next submit recreate the RenderType after pipelines are
        // registered again.
        modBus.addListener((RegisterRenderPipelinesEvent event) -> { event.registerPipeline(PIPELINE); material = null; });
        NeoForge.EVENT_BUS.addListener(RedMistChargeRenderer::extract);
        NeoForge.EVENT_BUS.addListener(RedMistChargeRenderer::submit);
    }

    private static void extract(final ExtractLevelRenderStateEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ArrayList<Frame> frames = new ArrayList<>();
        final float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ticks plus the partial tick, so mesh ages advance smoothly between game ticks.
        final double now = (double) event.getLevel().getGameTime() + partial;
        final Vec3 camera = event.getRenderState().cameraRenderState.pos;
        int players = 0;
        for (final AbstractClientPlayer player : event.getLevel().players()) {
            // Players are skipped during a Book Ego transformation, when dead, invisible or
            // spectating, or when more than 64 blocks from the camera. The counter only grows for
            // players that pass the next check too, so at most 24 players with an active aura are
            // drawn.
            if (BookEgoTransformation.active(player) || !player.isAlive() || player.isInvisible() || player.isSpectator()
                    || player.position().distanceToSqr(camera) > 64.0 * 64.0 || players >= 24) {
                continue;
            }
            // A negative value means no charge is running; otherwise it is the tick the charge
            // started.
            final long charge = player.getData(ModAttachments.RED_MIST_CHARGE);
            final long burst = player.getData(ModAttachments.RED_MIST_BURST);
            // A release stays visible for BURST_TICKS after the burst tick.
            final boolean releasing = burst >= 0L && now - burst < RedMistAuraMesh.BURST_TICKS;
            final boolean transformed = player.getData(ModAttachments.RED_MIST_TRANSFORMED);
            final long yangCharge = player.getData(ModAttachments.YANG_TRANSFORM_CHARGE);
            final long yangBurst = player.getData(ModAttachments.YANG_TRANSFORM_BURST);
            final boolean yangReleasing = yangBurst >= 0L && now - yangBurst < RedMistAuraMesh.BURST_TICKS;
            // Players with no charge, release or transformation in either form produce no frames
            // and do not count toward the cap.
            if (!releasing && charge < 0L && !transformed && yangCharge < 0L && !yangReleasing) {
                continue;
            }
            players++;
            // True only when this player is the first-person camera entity; it is passed to every
            // mesh builder.
            final boolean local = minecraft.options.getCameraType().isFirstPerson()
                    && minecraft.getCameraEntity() == player;
            if (yangCharge >= 0L || yangReleasing) {
                // Age counts from the release tick while releasing, else from the charge start.
                final double age = now - (yangReleasing ? yangBurst : yangCharge);
                final List<RedMistAuraMesh.Quad> black = RedMistAuraMesh.blackTransformation(
                        age, yangReleasing, local, player.onGround(), player.getId());
                if (!black.isEmpty()) {
                    // Texture frame is floor(age × 0.8) mod 8: age 12.5 gives 10, so frame 2.
                    frames.add(new Frame(player.getPosition(partial), black,
                            Math.floorMod((int) Math.floor(age * 0.8), 8)));
                }
            }
            final List<RedMistAuraMesh.Quad> ambient = RedMistAuraMesh.ambient(
                    now, transformed, local, player.onGround(), player.getId());
            if (!ambient.isEmpty()) {
                // Ambient frames follow global time at a slower rate: now 100 gives floor(44) =
                // 44, so frame 4.
                frames.add(new Frame(player.getPosition(partial), ambient,
                        Math.floorMod((long) Math.floor(now * 0.55 * 0.8), 8)));
            }
            // The Red Mist charge mesh is only built while charging or releasing; the ambient mesh
            // above may still have been added.
            if (!releasing && charge < 0L) {
                continue;
            }
            final double age = now - (releasing ? burst : charge);
            final List<RedMistAuraMesh.Quad> mesh = RedMistAuraMesh.build(age, releasing, local, player.onGround(), player.getId());
            if (!mesh.isEmpty()) {
                frames.add(new Frame(player.getPosition(partial), mesh, Math.floorMod((int) Math.floor(age * 0.8), 8)));
            }
        }
        // An empty list is stored too, so submit can tell that nothing is to be drawn this frame.
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    private static void submit(final SubmitCustomGeometryEvent event) {
        final List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // No list is present if extract did not run for this render state.
        if (frames == null || frames.isEmpty()) {
            return;
        }
        if (material == null) {
            material = RenderType.create("carmen_red_mist_aura", RenderSetup.builder(PIPELINE)
                    .withTexture("Sampler0", TEXTURE).sortOnUpload().createRenderSetup());
        }
        final Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (final Frame frame : frames) {
            // The frame origin is made camera-relative, and quad vertices are offsets from the
            // player's position.
            final Vec3 base = frame.origin.subtract(camera);
            event.getSubmitNodeCollector().order(2).submitCustomGeometry(event.getPoseStack(), material, (pose, buffer) -> {
                for (final RedMistAuraMesh.Quad quad : frame.mesh) {
                    vertex(buffer, pose, base, quad.a(), quad.color(), frame.textureFrame, quad.shaderData());
                    vertex(buffer, pose, base, quad.b(), quad.color(), frame.textureFrame, quad.shaderData());
                    vertex(buffer, pose, base, quad.c(), quad.color(), frame.textureFrame, quad.shaderData());
                    vertex(buffer, pose, base, quad.d(), quad.color(), frame.textureFrame, quad.shaderData());
                }});
        }
    }

    /**
     * Maps u in 0..1 to texels 0.5..31.5 of a 32-wide sheet, and v into one of 8 frames in a
     * 512-tall sheet. Frame 3 with v 0 gives 192.5/512. The overlay slot carries the quad's
     * shaderData, and 15728880 is packed full-bright light.
     */
    private static void vertex(
            final VertexConsumer buffer, final PoseStack.Pose pose,
            final Vec3 base, final RedMistAuraMesh.Vertex vertex, final int color, final int frame,
            final int shaderData) {
        // UVs pick one 64px-tall frame out of the vertical sprite sheet.
        buffer.addVertex(pose.pose(), (float) base.x + vertex.x(), (float) base.y + vertex.y(),
                (float) base.z + vertex.z()).setColor(color)
                .setUv((0.5F + vertex.u() * 31.0F) / 32.0F, (frame * 64 + 0.5F + vertex.v() * 63.0F) / 512.0F)
                .setOverlay(shaderData).setLight(15728880).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Draws a prebuilt mesh whose vertices are already in the pose's space, so no origin offset is
     * added.
     */
    static void submitEntityAura(
            final PoseStack pose, final SubmitNodeCollector collector,
            final List<RedMistAuraMesh.Quad> mesh, final int textureFrame) {
        if (mesh.isEmpty()) {
            return;
        }
        // Same lazy creation as in submit, so whichever path draws first builds the material.
        if (material == null) {
            material = RenderType.create("carmen_red_mist_aura", RenderSetup.builder(PIPELINE)
                    .withTexture("Sampler0", TEXTURE).sortOnUpload().createRenderSetup());
        }
        collector.order(2).submitCustomGeometry(pose, material, (matrix, buffer) -> {
            for (final RedMistAuraMesh.Quad quad : mesh) {
                vertex(buffer, matrix, Vec3.ZERO, quad.a(), quad.color(), textureFrame, quad.shaderData());
                vertex(buffer, matrix, Vec3.ZERO, quad.b(), quad.color(), textureFrame, quad.shaderData());
                vertex(buffer, matrix, Vec3.ZERO, quad.c(), quad.color(), textureFrame, quad.shaderData());
                vertex(buffer, matrix, Vec3.ZERO, quad.d(), quad.color(), textureFrame, quad.shaderData());
            }});
    }

    /**
     * Only static members; never instantiated.
     */
    private RedMistChargeRenderer() {}
}
