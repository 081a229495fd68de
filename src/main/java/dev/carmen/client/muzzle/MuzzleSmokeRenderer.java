/*
 * Tracks smoke puffs in world space and draws them as camera-facing quads. Each level render runs
 * in order: extract opens a window and records the camera, view matrices, hand-FOV scale and
 * partial tick, then submit closes the window and draws every sampled puff. capture, called by the
 * flash renderer for each new emission, turns the muzzle anchor into a world origin plus front and
 * right directions, using the camera state from the latest extract. A changed level instance or a
 * logout clears both histories, and a client tick listener expires old entries in both.
 */
package dev.carmen.client.muzzle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.ActionPlayback;
import dev.carmen.core.vfx.MuzzleFlashProfile;
import dev.carmen.core.vfx.MuzzleSmokeHistory;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MuzzleSmokeRenderer {
    private static final MuzzleSmokeHistory HISTORY = new MuzzleSmokeHistory();
    /**
     * Holds the ClientLevel last seen and is compared by identity only.
     */
    private static Object level;
    /**
     * Camera position taken at extract. capture adds it to camera-relative pose positions to get
     * world coordinates.
     */
    private static Vec3 cameraPosition = Vec3.ZERO;
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();
    private static float projectionScale = 1.0F;
    /**
     * Game time plus partial tick as of the last extract, used as the sampling time in submit.
     */
    private static double tick;
    /**
     * True between extract and submit. Only in that span is the camera state current enough for
     * third-person capture.
     */
    private static boolean worldEmissionOpen;

    /**
     * All listeners go on the NeoForge game bus, not the bus passed in.
     */
    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(MuzzleSmokeRenderer::extract);
        NeoForge.EVENT_BUS.addListener(MuzzleSmokeRenderer::submit);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            checkLevel();
            if (Minecraft.getInstance().level != null) {
                double now = Minecraft.getInstance().level.getGameTime();
                HISTORY.expire(now);
                MuzzleFlashRenderer.expire(now);
            }
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> clear());
    }

    /**
     * Also clears the flash renderer, whose clear does not call back here. Setting level to null
     * makes the next checkLevel clear again and adopt the current level.
     */
    static void clear() {
        HISTORY.clear();
        MuzzleFlashRenderer.clear();
        level = null;
        worldEmissionOpen = false;
    }

    /**
     * First-person capture needs only a level. Third-person capture must also fall inside the
     * extraction window.
     */
    static boolean canCapture(boolean first) {
        checkLevel();
        return level != null && (first || worldEmissionOpen);
    }

    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        worldEmissionOpen = true;
        CameraRenderState camera = event.getRenderState().cameraRenderState;
        cameraPosition = camera.pos;
        VIEW.set(camera.viewRotationMatrix);
        INVERSE_VIEW.set(VIEW).invert();
        // In a standard perspective matrix m11 = 1/tan(fov/2), so this is 1 when hudFov matches
        // the projection's FOV. NaN, infinity or a non-positive value, as when hudFov is 0, falls
        // back to 1.
        projectionScale = (float) (1.0 / (Math.tan(Math.toRadians(camera.hudFov) * 0.5)
                * camera.projectionMatrix.m11()));
        if (!Float.isFinite(projectionScale) || projectionScale <= 0.0F) projectionScale = 1.0F;
        tick = (double) event.getLevel().getGameTime()
                + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * front follows the anchor's −z direction and right its +x direction, mirrored for the left
     * hand; both are probed 0.1 units away and normalized. playing must be non-null, which the
     * flash renderer ensures by calling only while a playback is active.
     */
    static void capture(UUID player, String part, ActionPlayback.Playing playing, MuzzleFlashProfile profile,
            String emission, double now, boolean first, boolean left, PoseStack pose) {
        checkLevel();
        if (level == null || (!first && !worldEmissionOpen)) return;
        MuzzleFlashProfile.Point anchor = profile.anchor(first, left);
        Vector3f origin = position(new Vector3f((float) anchor.x(), (float) anchor.y(), (float) anchor.z()),
                pose, first);
        Vector3f front = position(new Vector3f((float) anchor.x(), (float) anchor.y(),
                (float) anchor.z() - 0.1F), pose, first).sub(origin).normalize();
        Vector3f right = position(new Vector3f((float) anchor.x() + (left ? -0.1F : 0.1F),
                (float) anchor.y(), (float) anchor.z()), pose, first).sub(origin).normalize();
        HISTORY.emit(new MuzzleSmokeHistory.Key(player, playing.instance(), part, emission), now,
                new MuzzleSmokeHistory.Vector(cameraPosition.x + origin.x, cameraPosition.y + origin.y,
                        cameraPosition.z + origin.z),
                new MuzzleSmokeHistory.Vector(front.x, front.y, front.z),
                new MuzzleSmokeHistory.Vector(right.x, right.y, right.z), profile);
    }

    /**
     * Mutates and returns the vector it is given. Each caller passes a fresh one.
     */
    private static Vector3f position(Vector3f point, PoseStack pose, boolean first) {
        point.mulPosition(pose.last().pose());
        if (first) {
            // First-person points are drawn with the hand FOV; rescale them into the world projection.
            point.mulPosition(VIEW);
            point.x *= projectionScale;
            point.y *= projectionScale;
            point.mulPosition(INVERSE_VIEW);
        }
        return point;
    }

    /**
     * Closes the window, so third-person captures are refused until the next extract. Billboard
     * axes come from the camera orientation, so each puff faces the camera.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        checkLevel();
        worldEmissionOpen = false;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.orientation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.orientation);
        for (MuzzleSmokeHistory.Puff puff : HISTORY.sample(tick)) {
            MuzzleSmokeHistory.Vector origin = puff.origin();
            Vector3f center = new Vector3f((float) (origin.x() - camera.pos.x),
                    (float) (origin.y() - camera.pos.y), (float) (origin.z() - camera.pos.z));
            float cosine = (float) Math.cos(puff.rotation());
            float sine = (float) Math.sin(puff.rotation());
            // Rotates the camera right and up axes in the view plane by the puff's rotation. side
            // and vertical keep length width and height, so quad uses them without rescaling.
            Vector3f side = new Vector3f(right).mul(cosine).fma(sine, up).mul((float) puff.width());
            Vector3f vertical = new Vector3f(up).mul(cosine).fma(-sine, right).mul((float) puff.height());
            // Blends adjacent frames: at frame 2.3, frame 2 is drawn at 0.7 opacity and frame 3 at
            // 0.3. A whole-number frame draws just one quad.
            int frame = (int) puff.frame();
            float mix = (float) (puff.frame() - frame);
            event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(),
                    MuzzleFlashRenderer.material(puff.texture()), (pose, buffer) -> {
                quad(buffer, pose, center, side, vertical, frame, puff.frames(),
                        (float) (puff.opacity() * (1.0F - mix)), puff.mirror());
                if (mix > 0.0F) quad(buffer, pose, center, side, vertical, frame + 1, puff.frames(),
                        (float) (puff.opacity() * mix), puff.mirror());
            });
        }
    }

    /**
     * Places the quad so that the point 0.09375 along the width and 0.09375 up sits at center.
     * When mirrored, u is flipped and 0.90625 (1 − 0.09375) is used, so the same texel still lands
     * on center.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center,
            Vector3f side, Vector3f up, int frame, int frames, float opacity, boolean mirror) {
        float root = mirror ? 0.90625F : 0.09375F;
        Vector3f base = new Vector3f(center).fma(-root, side).fma(-0.09375F, up);
        float u0 = mirror ? 1.0F : 0.0F;
        float u1 = mirror ? 0.0F : 1.0F;
        float top = (float) frame / frames;
        float bottom = (float) (frame + 1) / frames;
        int alpha = (int) (255.0F * opacity);
        vertex(buffer, pose, base, u0, bottom, alpha);
        vertex(buffer, pose, new Vector3f(base).add(side), u1, bottom, alpha);
        vertex(buffer, pose, new Vector3f(base).add(side).add(up), u1, top, alpha);
        vertex(buffer, pose, new Vector3f(base).add(up), u0, top, alpha);
    }

    /**
     * Uses the flash renderer's vertex convention: white with alpha, full brightness, and the
     * normal pointing up.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f p, float u,
            float v, int alpha) {
        buffer.addVertex(pose.pose(), p.x, p.y, p.z).setColor(alpha << 24 | 0xFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private MuzzleSmokeRenderer() {}
}
