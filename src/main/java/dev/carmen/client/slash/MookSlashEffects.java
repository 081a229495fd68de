/*
 * Plays slash flashes on the client from two network payloads: single bursts and multi-stroke
 * flurries. Each payload is accepted only if a level and profile exist, the dimension matches, the
 * target is within 48 blocks of the camera and the event tick is recent; bursts go into ACTIVE and
 * flurries into the FLURRIES history. Every frame, extract turns the stored entries into Flash
 * records on the level render state, following the target entity while its id and UUID still
 * match, and submit draws one camera-facing textured quad per flash. A client tick drops finished
 * bursts, and a level change, logout or resource reload clears all stored state.
 */
package dev.carmen.client.slash;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.vfx.MookSlashFlurry;
import dev.carmen.core.vfx.MookSlashProfile;
import dev.carmen.network.MookSlashNetwork;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

public final class MookSlashEffects {
    /**
     * Cap on stored bursts; once it is reached, receive drops the oldest entry before adding a new
     * one.
     */
    private static final int MAX_ACTIVE = 64;

    /**
     * Translucent blending with no culling, and a depth test without depth writes, so nearer world
     * geometry hides a flash but flashes write no depth.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mook_close_slash"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    /**
     * Key under which extract hands each frame's flash list to submit through the level render
     * state.
     */
    private static final ContextKey<List<Flash>> FLASHES = new ContextKey<>(Identifier.parse("carmen:mook_close_slashes"));
    private static final List<Active> ACTIVE = new ArrayList<>();
    private static final MookSlashFlurry.History<FlurryTarget> FLURRIES = new MookSlashFlurry.History<>();
    /**
     * The level the stored effects belong to; checkLevel compares it with the current client
     * level.
     */
    private static ClientLevel playbackLevel;
    /**
     * Built lazily in submit and reset by clear, so the first draw after a reload uses the new
     * profile's texture.
     */
    private static RenderType material;

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(MookSlashNetwork.Burst.TYPE, (payload, context) -> receive(payload)));
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(MookSlashNetwork.Flurry.TYPE, (payload, context) -> receive(payload)));
        modBus.addListener(MookSlashResources::register);
        NeoForge.EVENT_BUS.addListener(MookSlashEffects::extract);
        NeoForge.EVENT_BUS.addListener(MookSlashEffects::submit);
        NeoForge.EVENT_BUS.<ClientTickEvent.Post>addListener(event -> {
            checkLevel();
            // With durationTicks 6 and a burst received at 100.4, it is kept while gameTime minus
            // 100.4 is at most 7, so it is removed at tick 108.
            if (playbackLevel != null) {
                // Drop bursts whose animation has finished and prune expired flurries
                ACTIVE.removeIf(active -> playbackLevel.getGameTime() - active.received > active.profile.durationTicks() + 1);
                FLURRIES.snapshot(playbackLevel.getGameTime());
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Called on a level change, on logout and from MookSlashResources after a reload.
     */
    static void clear() {
        ACTIVE.clear();
        FLURRIES.clear();
        playbackLevel = null;
        material = null;
    }

    /**
     * Runs at the start of every entry point so effects from a previous level are never drawn in a
     * new one; with no level loaded, playbackLevel becomes null.
     */
    private static void checkLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        if (playbackLevel != level) {
            clear();
            playbackLevel = level;
        }
    }

    private static void receive(MookSlashNetwork.Burst event) {
        checkLevel();
        Minecraft minecraft = Minecraft.getInstance();
        MookSlashProfile profile = MookSlashResources.current;
        // 48.0 * 48.0 is compared with a squared distance, which avoids a square root.
        if (playbackLevel == null || profile == null
                || !playbackLevel.dimension().identifier().equals(event.dimension())
                || minecraft.gameRenderer.getMainCamera().position().distanceToSqr(event.center()) > 48.0 * 48.0) {
            return;
        }
        long age = playbackLevel.getGameTime() - event.gameTick();
        // Accepts events from 12 ticks old to 2 ticks ahead; a packet stamped 95 arriving at tick
        // 100 has age 5 and is kept.
        if (age > 12 || age < -2) {
            return;
        }
        // Includes the partial tick so the animation starts at the frame it arrived on; extract
        // measures age on the same fractional clock.
        double received = (double) playbackLevel.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.removeFirst();
        }
        ACTIVE.add(new Active(event, received, profile));
    }

    /**
     * Applies the same filters as the burst overload, using the hit embedded in the flurry, then
     * hands the event id, seed and current whole tick to the history.
     */
    private static void receive(MookSlashNetwork.Flurry event) {
        checkLevel();
        Minecraft minecraft = Minecraft.getInstance();
        MookSlashProfile profile = MookSlashResources.current;
        MookSlashNetwork.Burst hit = event.hit();
        if (playbackLevel == null || profile == null
                || !playbackLevel.dimension().identifier().equals(hit.dimension())
                || minecraft.gameRenderer.getMainCamera().position().distanceToSqr(hit.center()) > 48.0 * 48.0) {
            return;
        }
        long now = playbackLevel.getGameTime();
        long age = now - hit.gameTick();
        if (age > 12 || age < -2) {
            return;
        }
        FLURRIES.accept(event.eventId(), event.seed(), now, new FlurryTarget(hit, profile));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        // A fresh list is built every frame, even with no level, so submit never sees flashes from
        // an earlier frame.
        List<Flash> flashes = new ArrayList<>();
        if (playbackLevel != null) {
            float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double now = (double) playbackLevel.getGameTime() + partialTick;
            for (Active active : ACTIVE) {
                double age = now - active.received;
                if (active.profile.opacity(age) <= 0.0) continue;
                MookSlashNetwork.Burst burst = active.event;
                Vec3 center = burst.center();
                Entity target = playbackLevel.getEntity(burst.entityId());
                // The id is checked against the UUID so that a reused entity id cannot move the
                // flash onto another entity; if the check fails, the packet's center is used.
                if (target != null && target.getUUID().equals(burst.target())) {
                    if (target.isInvisible()) continue;
                    // Adds the gap between the interpolated and the current position, so the flash
                    // follows the entity smoothly between ticks.
                    center = target.getBoundingBox().getCenter()
                            .add(target.getPosition(partialTick).subtract(target.position()));
                }
                flashes.add(new Flash(center, burst.width(), burst.height(), burst.angle(), age,
                        active.profile, null, burst.enhanced()));
            }
            // lastCenter keeps the last position that matched, so strokes stay in place once the
            // target can no longer be found.
            for (MookSlashFlurry.Playback<FlurryTarget> active : FLURRIES.snapshot(playbackLevel.getGameTime())) {
                FlurryTarget payload = active.payload();
                MookSlashNetwork.Burst hit = payload.event;
                Entity target = playbackLevel.getEntity(hit.entityId());
                if (target != null && target.getUUID().equals(hit.target())) {
                    if (target.isInvisible()) continue;
                    payload.lastCenter = target.getBoundingBox().getCenter()
                            .add(target.getPosition(partialTick).subtract(target.position()));
                }
                for (MookSlashFlurry.Stroke stroke : active.strokes()) {
                    // Each stroke's age counts from the flurry's arrival plus its birth tick, so
                    // later strokes appear after earlier ones.
                    double age = now - active.receivedTick() - stroke.birthTick();
                    if (MookSlashFlurry.opacity(age) <= 0.0) continue;
                    flashes.add(new Flash(payload.lastCenter, hit.width(), hit.height(), stroke.angle(),
                            age, payload.profile, stroke, hit.enhanced()));
                }
            }
        }
        // Handed over as an unmodifiable copy of this frame's list.
        event.getRenderState().setRenderData(FLASHES, List.copyOf(flashes));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Flash> flashes = event.getLevelRenderState().getRenderData(FLASHES);
        if (flashes == null || flashes.isEmpty()) return;

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // Camera right and up axes in world space; quads built from them always face the camera.
        Vector3f side = new Vector3f(1.0f, 0.0f, 0.0f).rotate(camera.orientation);
        Vector3f vertical = new Vector3f(0.0f, 1.0f, 0.0f).rotate(camera.orientation);

        for (Flash flash : flashes) {
            // The texture comes from the first flash drawn, and all later flashes share it until
            // clear resets it.
            if (material == null) {
                material = RenderType.create("carmen_mook_close_slash", RenderSetup.builder(PIPELINE)
                        .withTexture("Sampler0", Identifier.parse(flash.profile.texture())).sortOnUpload().createRenderSetup());
            }
            Vec3 towardCamera = camera.pos.subtract(flash.center);
            double distance = towardCamera.length();
            double halfDepth = MookSlashProfile.surfaceDistance(towardCamera.x, towardCamera.y, towardCamera.z,
                    flash.width, flash.height);
            // Skips the flash when the camera is inside the target or within 0.05 of its surface;
            // otherwise, with distance 5 and halfDepth 0.5, the quad center moves 0.525 toward the
            // camera.
            if (distance <= halfDepth + 0.05) continue;

            // Push the quad just in front of the target's surface, relative to the camera
            Vec3 position = flash.center.add(towardCamera.scale((halfDepth + 0.025) / distance)).subtract(camera.pos);
            double length = flash.profile.length(flash.width, flash.height);
            double thickness = flash.profile.thickness(flash.age);
            double opacity = flash.profile.opacity(flash.age);
            // Flurry strokes use the flurry's own thickness and opacity curves and are shifted in
            // the screen plane, with target size capped at 2 wide and 3 tall; offsetX 0.3 on a
            // target 4 wide gives 0.6.
            if (flash.stroke != null) {
                length *= flash.stroke.lengthScale();
                thickness = flash.profile.thicknessRatio() * MookSlashFlurry.thicknessScale(flash.age);
                opacity = MookSlashFlurry.opacity(flash.age);
                double offsetRight = flash.stroke.offsetX() * Math.min(flash.width, 2.0);
                double offsetUp = flash.stroke.offsetY() * Math.min(flash.height, 3.0);
                position = position.add(
                        side.x * offsetRight + vertical.x * offsetUp,
                        side.y * offsetRight + vertical.y * offsetUp,
                        side.z * offsetRight + vertical.z * offsetUp);
            }
            // Opacity 0.8 becomes 1.2 and is capped at 1.0.
            if (flash.enhanced) {
                length *= 1.2;
                thickness *= 2.2;
                opacity = Math.min(1.0, opacity * 1.5);
            }
            // The angle is in degrees; at 90 the long edge runs along the camera's up axis and the
            // width runs along its negative right axis.
            float cosine = (float) Math.cos(Math.toRadians(flash.angle));
            float sine = (float) Math.sin(Math.toRadians(flash.angle));
            Vector3f edge = new Vector3f(side).mul(cosine).fma(sine, vertical).mul((float) (length / 2.0));
            // Thickness is a fraction of length, so the quad's half-width is length times
            // thickness over two.
            Vector3f width = new Vector3f(vertical).mul(cosine).fma(-sine, side).mul((float) (length * thickness / 2.0));
            Vector3f center = new Vector3f((float) position.x, (float) position.y, (float) position.z);
            // Only alpha carries opacity; the vertex color's RGB is fixed at white.
            int color = (int) (255.0 * opacity);
            // The four corners run in order around the quad, with u along the slash and v across
            // it.
            event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), material, (pose, consumer) -> {
                vertex(consumer, pose, new Vector3f(center).sub(edge).sub(width), 0.0f, 1.0f, color);
                vertex(consumer, pose, new Vector3f(center).add(edge).sub(width), 1.0f, 1.0f, color);
                vertex(consumer, pose, new Vector3f(center).add(edge).add(width), 1.0f, 0.0f, color);
                vertex(consumer, pose, new Vector3f(center).sub(edge).add(width), 0.0f, 0.0f, color);
            });
        }
    }

    /**
     * Packs alpha into the top byte of a white color and sets a fixed upward normal.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose,
                               Vector3f position, float u, float v, int alpha) {
        // 15728880 is full-bright packed light
        buffer.addVertex(pose.pose(), position.x, position.y, position.z).setColor(alpha << 24 | 0x00FFFFFF)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    private MookSlashEffects() {
    }

    private record Active(MookSlashNetwork.Burst event, double received, MookSlashProfile profile) {
    }

    /**
     * stroke is null for plain bursts; submit branches on this.
     */
    private record Flash(Vec3 center, double width, double height, float angle,
                         double age, MookSlashProfile profile, MookSlashFlurry.Stroke stroke, boolean enhanced) {
    }

    /**
     * Mutable holder whose lastCenter extract updates while the target can still be found.
     */
    private static final class FlurryTarget {
        final MookSlashNetwork.Burst event;
        final MookSlashProfile profile;
        Vec3 lastCenter;

        FlurryTarget(MookSlashNetwork.Burst event, MookSlashProfile profile) {
            this.event = event;
            this.profile = profile;
            lastCenter = event.center();
        }
    }
}
