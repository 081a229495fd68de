/*
 * Draws the short-lived flash of each ground-impact burst as two crossed, textured upright quads.
 * Each frame, extract copies the current flash list from GroundImpactEffects into the level render
 * state under FLASHES, and submit reads it back and emits geometry for every flash. Render types
 * are built on first use per burst texture and cached in MATERIALS until a resource reload clears
 * them.
 */
package dev.carmen.client.impact;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

final class GroundImpactRenderer {
    /**
     * Translucent pipeline derived from the emissive entity snippet, with culling off so both
     * faces of each sheet show, and depth tested with LESS_THAN_OR_EQUAL.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
            RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.parse("carmen:pipeline/ground_impact"))
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .build();
    /**
     * Carries the flash list from the extract phase to the submit phase of the same frame.
     */
    private static final ContextKey<List<GroundImpactEffects.Flash>> FLASHES = new ContextKey<>(
        Identifier.parse("carmen:ground_impacts"));
    /**
     * One render type per texture string; GroundImpactResources.apply clears this cache so
     * reloaded textures get fresh render types.
     */
    private static final Map<String, RenderType> MATERIALS = new HashMap<>();

    static void clear() {
        MATERIALS.clear();
    }

    static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        NeoForge.EVENT_BUS.addListener(GroundImpactRenderer::extract);
        NeoForge.EVENT_BUS.addListener(GroundImpactRenderer::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FLASHES, GroundImpactEffects.flashes(
            Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<GroundImpactEffects.Flash> flashes = event.getLevelRenderState().getRenderData(FLASHES);
        // Skips frames whose render state carries no flash list.
        if (flashes == null) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (GroundImpactEffects.Flash flash : flashes) {
            RenderType material = MATERIALS.computeIfAbsent(flash.profile().burstTexture(),
                texture -> RenderType.create("carmen_ground_impact",
                    RenderSetup.builder(PIPELINE)
                        .withTexture("Sampler0", Identifier.parse(texture))
                        .sortOnUpload()
                        .createRenderSetup()));
            event.getSubmitNodeCollector().submitCustomGeometry(
                event.getPoseStack(), material, (pose, buffer) -> {
                    // Progress runs from 0 to 1 over burstTicks and alpha falls with its square:
                    // at age 2 of 8 progress is 0.25 and alpha is 143. Scale grows from 0.70 at
                    // age 0 to full size from age 1 on.
                    double progress = flash.age() / flash.profile().burstTicks();
                    double scale = 0.70D + 0.30D * Math.min(1.0D, flash.age());
                    int alpha = (int) (255.0D * (1.0D - progress) * (1.0D - progress));
                    // Lifted slightly off the ground and expressed relative to the camera
                    // position.
                    Vec3 origin = flash.origin().add(0.0D, 0.035D, 0.0D)
                        .subtract(camera);
                    sheet(buffer, pose, origin, Math.toRadians(flash.yaw()),
                        flash.profile().burstWidth() * scale,
                        flash.profile().burstHeight() * scale, alpha);
                    // The second sheet is turned a quarter turn and drawn at 60% width, 75% height
                    // and 80% alpha, so it crosses the first.
                    sheet(buffer, pose, origin, Math.toRadians(flash.yaw()) + Math.PI / 2.0D,
                        flash.profile().burstWidth() * 0.60D * scale,
                        flash.profile().burstHeight() * 0.75D * scale, (int) (alpha * 0.80D));
                });
        }
    }

    /**
     * Builds one upright quad centered on center, with side set to half the width along (-sin yaw,
     * 0, cos yaw). Bottom corners get v=1 and top corners v=0, so the texture stands upright.
     */
    private static void sheet(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center,
                              double yaw, double width, double height, int alpha) {
        Vec3 side = new Vec3(-Math.sin(yaw) * width / 2.0D,
            0.0D, Math.cos(yaw) * width / 2.0D);
        Vec3 left = center.subtract(side);
        Vec3 right = center.add(side);
        vertex(buffer, pose, left, 0.0F, 1.0F, alpha);
        vertex(buffer, pose, right, 1.0F, 1.0F, alpha);
        vertex(buffer, pose, right.add(0.0D, height, 0.0D), 1.0F, 0.0F, alpha);
        vertex(buffer, pose, left.add(0.0D, height, 0.0D), 0.0F, 0.0F, alpha);
    }

    /**
     * White vertex color with the alpha in the top byte, full-bright light and an upward normal,
     * so the flash changes only through its alpha.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 point,
                               float u, float v, int alpha) {
        buffer.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
            .setColor(alpha << 24 | 0x00FFFFFF)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0x00F000F0)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private GroundImpactRenderer() {}
}
