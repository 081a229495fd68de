/*
 * Draws a flat heartbeat billboard in front of each nearby living entity under the silence effect.
 * On every level render-state extraction it records a Marker per qualifying entity. At custom
 * geometry submission it turns each marker into a camera-facing quad set just outside the entity's
 * bounding box, on the side toward the camera. register must run so the pipeline exists before the
 * render type, created on first use, refers to it.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

public final class SilenceMarkerRenderer {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/silence/heartbeat.png");
    /**
     * Emissive and translucent with culling off, so the quad shows whatever its vertex winding;
     * depth is compared with less-or-equal.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/silence_marker"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    private static final ContextKey<List<Marker>> MARKERS =
            new ContextKey<>(Identifier.parse("carmen:silence_markers"));
    /**
     * Created on the first submit that has markers and reused afterward.
     */
    private static RenderType material;

    public static void register(IEventBus bus) {
        // The pipeline goes on the supplied bus; extraction and submission listen on the game bus.
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        NeoForge.EVENT_BUS.addListener(SilenceMarkerRenderer::extract);
        NeoForge.EVENT_BUS.addListener(SilenceMarkerRenderer::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        ArrayList<Marker> markers = new ArrayList<>();
        if (level != null) {
            float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()) {
                    continue;
                }
                MobEffectInstance silence = living.getEffect(ModEffects.SILENCE);
                if (silence == null || silence.getDuration() <= 0) {
                    continue;
                }
                AABB bounds = living.getBoundingBox();
                // Shifts the box center by the interpolated position minus the current one, so the
                // marker moves smoothly between ticks.
                Vec3 center = bounds.getCenter()
                        .add(living.getPosition(partialTick).subtract(living.position()));
                // Comparing squared distances skips a square root: 64 blocks is 4096.
                if (center.distanceToSqr(camera) > 64.0 * 64.0) {
                    continue;
                }
                markers.add(new Marker(center, living.getBbWidth(), living.getBbHeight(),
                        silence.getDuration()));
            }
        }
        // An empty list is stored when there is no level or no match; List.copyOf freezes what
        // submit will read.
        event.getRenderState().setRenderData(MARKERS, List.copyOf(markers));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Marker> markers = event.getLevelRenderState().getRenderData(MARKERS);
        if (markers == null || markers.isEmpty()) {
            return;
        }
        if (material == null) {
            material = RenderType.create("carmen_silence_marker",
                    RenderSetup.builder(PIPELINE)
                            .withTexture("Sampler0", TEXTURE)
                            .sortOnUpload()
                            .createRenderSetup());
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // World X and Y turned by the camera orientation give the screen's right and up, so the
        // quad always faces the camera.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.orientation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.orientation);
        for (Marker marker : markers) {
            Vec3 direction = camera.pos.subtract(marker.center);
            double distance = direction.length();
            // A camera this close to the center gives no usable direction.
            if (distance < 0.05) {
                continue;
            }
            double surface = surfaceDistance(direction, marker.width, marker.height);
            // Skips when the camera is inside the box or within 0.04 of its surface, where the
            // quad would sit behind it.
            if (distance <= surface + 0.04) {
                continue;
            }
            // Set 0.035 outside the box toward the camera and made camera-relative by subtracting
            // the camera position.
            Vec3 center = marker.center.add(direction.scale((surface + 0.035) / distance))
                    .subtract(camera.pos);
            // Example: a 0.6 wide, 1.8 tall entity gives max(0.96, 1.17) = 1.17, inside the 0.7 to
            // 4.0 clamp.
            double width = Math.clamp(Math.max(marker.width * 1.6, marker.height * 0.65), 0.7, 4.0);
            Vector3f horizontal = new Vector3f(right).mul((float) (width / 2.0));
            // Half-height is half the half-width, so the quad is twice as wide as tall.
            Vector3f vertical = new Vector3f(up).mul((float) (width / 4.0));
            Vector3f base = new Vector3f((float) center.x, (float) center.y, (float) center.z);
            // Fades over the last 8 ticks of the effect: 4 ticks left gives 127, 8 or more gives
            // 255.
            int alpha = (int) (255.0 * Math.min(1.0, marker.remainingTicks / 8.0));
            event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), material, (pose, buffer) -> {
                // u runs left to right and v from top (0) to bottom (1), so the texture reads
                // upright.
                vertex(buffer, pose, new Vector3f(base).sub(horizontal).sub(vertical), 0.0F, 1.0F, alpha);
                vertex(buffer, pose, new Vector3f(base).add(horizontal).sub(vertical), 1.0F, 1.0F, alpha);
                vertex(buffer, pose, new Vector3f(base).add(horizontal).add(vertical), 1.0F, 0.0F, alpha);
                vertex(buffer, pose, new Vector3f(base).sub(horizontal).add(vertical), 0.0F, 0.0F, alpha);
            });
        }
    }

    /**
     * Distance from the center to the box surface along direction: per axis, half the size over
     * the unit component; the smallest is where the ray leaves the box. Example: width 0.6 looking
     * straight along x gives 0.3, with y and z infinite. Both x and z use width, so the footprint
     * is treated as square.
     */
    private static double surfaceDistance(Vec3 direction, double width, double height) {
        double length = direction.length();
        return Math.min(Math.min(axisDistance(direction.x / length, width),
                        axisDistance(direction.z / length, width)),
                axisDistance(direction.y / length, height));
    }

    private static double axisDistance(double direction, double size) {
        // A near-zero component never reaches that face, so it is ruled out with infinity.
        return Math.abs(direction) < 1.0E-8 ? Double.POSITIVE_INFINITY
                : size / (2.0 * Math.abs(direction));
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f point,
            float u, float v, int alpha) {
        // Full-bright light 0xF000F0 and a white tint carrying only the marker's alpha in the top
        // byte; the normal is fixed upward.
        buffer.addVertex(pose.pose(), point.x, point.y, point.z)
                .setColor((alpha << 24) | 0xFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private record Marker(Vec3 center, double width, double height, int remainingTicks) {
    }

    private SilenceMarkerRenderer() {
    }
}
