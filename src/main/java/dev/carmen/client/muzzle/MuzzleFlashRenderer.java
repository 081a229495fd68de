/*
 * Draws muzzle flashes for weapon parts. submit asks the part's profile which emissions fired
 * during the current playback and records each one in a shared flash history, keyed by player,
 * playback instance, part and emission. It passes the same emission to the smoke renderer, then
 * draws every flash the history still holds for that player and part, so a flash keeps fading
 * after its playback ends. draw builds two crossed sheets along the barrel while the burst lasts,
 * plus a tilted ring quad, and picks sprite-sheet rows by progress. Render types are cached per
 * texture path and cleared together with the history on a resource reload, a level change or
 * logout.
 */
package dev.carmen.client.muzzle;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.carmen.client.ActionPlayback;
import dev.carmen.client.HumanoidActions;
import dev.carmen.client.WeaponPresentation;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.vfx.MuzzleFlashHistory;
import dev.carmen.core.vfx.MuzzleFlashProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class MuzzleFlashRenderer {
    /**
     * Uses emissive entity shading with translucent blending. Culling is off, so both faces of the
     * flat sheets show. Depth is tested with less-or-equal, and false is passed for depth writing,
     * so overlapping translucent quads do not hide one another.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/muzzle_flash"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();
    /**
     * Maps texture path to render type, filled lazily by material and emptied by clear.
     */
    private static final Map<String, RenderType> MATERIALS = new HashMap<>();
    /**
     * Filled by submit, trimmed each client tick through expire, and emptied by clear.
     */
    private static final MuzzleFlashHistory HISTORY = new MuzzleFlashHistory();

    /**
     * Called from the smoke renderer's clear and after a resource reload, so materials built for
     * the old resources are rebuilt on next use.
     */
    static void clear() {
        MATERIALS.clear();
        HISTORY.clear();
    }

    /**
     * Driven by the smoke renderer's client tick listener, with whole game time and no partial
     * tick.
     */
    static void expire(double tick) {
        HISTORY.expire(tick);
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        bus.addListener(MuzzleFlashResources::register);
        MuzzleSmokeRenderer.register(bus);
    }

    /**
     * Secondary parts belong to the off hand. With mainArm RIGHT, a secondary part is drawn only
     * when this is called for LEFT, and then with left=true so the geometry is mirrored.
     */
    public static void thirdPerson(AvatarRenderState state, HumanoidArm arm, PoseStack pose,
            SubmitNodeCollector collector) {
        HumanoidActions.TrailFrame frame = HumanoidActions.muzzleFrame(state);
        if (frame == null || state.isInvisible) return;
        for (WeaponPresentation.Part part : frame.presentation().parts()) {
            HumanoidArm source = part.secondary() ? state.mainArm.getOpposite() : state.mainArm;
            if (source == arm) submit(part, frame.playing(), frame.tick(), false, arm == HumanoidArm.LEFT, pose,
                    collector, frame.player());
        }
    }

    /**
     * Returns early when the part has no flash or the smoke renderer refuses capture: there is no
     * level, or this is third person outside the extraction window. The emphasized profile is
     * picked while the owner's Furioso visual ticks are positive.
     */
    public static void submit(WeaponPresentation.Part part, ActionPlayback.Playing playing, double tick,
            boolean first, boolean left, PoseStack pose, SubmitNodeCollector collector, UUID player) {
        if (part.muzzleFlash() == null || !MuzzleSmokeRenderer.canCapture(first)) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player owner = level == null ? null : level.getPlayerByUUID(player);
        boolean furioso = owner != null && FuriosoBuff.visualTicks(owner) > 0;
        MuzzleFlashProfile profile = MuzzleFlashResources.get(part.muzzleFlash(), furioso);
        if (profile == null) return;
        // New emissions are recorded only while a playback is active. Sampling below still runs,
        // so flashes already recorded keep drawing.
        if (playing != null) {
            for (MuzzleFlashProfile.Emission emission : profile.emissions(playing.timeline(),
                    playing.receivedTick(), tick)) {
                HISTORY.capture(new MuzzleFlashHistory.Key(player, playing.instance(), part.id(), emission.id()),
                        profile, emission.progress(), tick);
                MuzzleSmokeRenderer.capture(player, part.id(), playing, profile, emission.id(), tick, first,
                        left, pose);
            }
        }
        for (MuzzleFlashHistory.Flash flash : HISTORY.sample(player, part.id(), tick)) {
            draw(flash.profile(), flash.progress(tick), first, left, pose, collector);
        }
    }

    /**
     * Picks the sprite row from progress. With 4 frames and progress 0.5, frame = 2, top = 0.5 and
     * bottom = 0.75. At progress 1.0, min clamps the frame to 3, so v stays within [0, 1].
     */
    private static void draw(MuzzleFlashProfile profile, double progress, boolean first, boolean left,
            PoseStack pose, SubmitNodeCollector collector) {
        MuzzleFlashProfile.Point anchor = profile.anchor(first, left);
        double burst = profile.burstProgress(progress);
        int frame = Math.min(profile.frames() - 1, (int) (progress * profile.frames()));
        float top = (float) frame / profile.frames();
        float bottom = (float) (frame + 1) / profile.frames();
        pose.pushPose();
        pose.translate(anchor.x(), anchor.y(), anchor.z() - 0.005);
        // Negative x scale mirrors the flash for the left hand, matching the mirrored anchor.
        pose.scale(left ? -1.0F : 1.0F, 1.0F, 1.0F);
        // A negative burst skips the blast sheets for this frame. Over the burst, length grows
        // from 90% to 100% and alpha falls from 255 to 89 (255 × 0.35, truncated).
        if (burst >= 0.0) {
            float length = (float) (profile.length() * (0.9 + 0.1 * burst));
            float half = (float) (profile.width() * 0.5);
            int alpha = (int) (255.0 * (1.0 - 0.65 * burst));
            int blastFrame = Math.min(profile.frames() - 1, (int) (burst * profile.frames()));
            float blastTop = (float) blastFrame / profile.frames();
            float blastBottom = (float) (blastFrame + 1) / profile.frames();
            collector.submitCustomGeometry(pose, material(profile.sideTexture()), (matrix, buffer) -> {
                // The sheets are turned 0.17 and 1.38 radians about the barrel axis, so they
                // cross. The second is shorter, narrower and drawn at 80% alpha.
                needleSheet(buffer, matrix, length, half, 0.17F, blastTop, blastBottom, alpha);
                needleSheet(buffer, matrix, length * 0.88F, half * 0.8F, 1.38F, blastTop,
                        blastBottom, (int) (alpha * 0.8));
            });
        }
        // The inner push keeps the ring's tilt and spin apart from the sheets. The two pops at the
        // end restore the stack that the caller passed in.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(17.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-9.0F));
        pose.mulPose(Axis.ZP.rotationDegrees((float) (progress * 9.0)));
        collector.submitCustomGeometry(pose, material(profile.ringTexture()), (matrix, buffer) -> {
            // Radius grows from 0.4 × ringDiameter at progress 0 to 0.625 × ringDiameter at
            // progress 1. Alpha falls from 235 to 0 along (1 − progress)^0.7.
            float radius = (float) (profile.ringDiameter() * 0.5 * (0.8 + 0.45 * progress));
            int alpha = (int) (235.0 * Math.pow(1.0 - progress, 0.7));
            vertex(buffer, matrix, -radius, -radius, -0.02F, 0.0F, bottom, alpha);
            vertex(buffer, matrix, radius, -radius, -0.02F, 1.0F, bottom, alpha);
            vertex(buffer, matrix, radius, radius, -0.02F, 1.0F, top, alpha);
            vertex(buffer, matrix, -radius, radius, -0.02F, 0.0F, top, alpha);
        });
        pose.popPose();
        pose.popPose();
    }

    /**
     * Emits one quad whose plane holds the barrel (−z) axis, turned about it by angle. It runs
     * from z = 0 out to −length, its width is 2 × half, u runs along the length, and top/bottom
     * select the sprite row.
     */
    private static void needleSheet(VertexConsumer buffer, PoseStack.Pose pose, float length,
            float half, float angle, float top, float bottom, int alpha) {
        float x = (float) Math.sin(angle) * half;
        float y = (float) Math.cos(angle) * half;
        vertex(buffer, pose, -x, -y, 0.0F, 0.0F, bottom, alpha);
        vertex(buffer, pose, -x, -y, -length, 1.0F, bottom, alpha);
        vertex(buffer, pose, x, y, -length, 1.0F, top, alpha);
        vertex(buffer, pose, x, y, 0.0F, 0.0F, top, alpha);
    }

    /**
     * Every flash texture and smoke texture shares one pipeline and differs only in Sampler0.
     * sortOnUpload lets the translucent quads be ordered before drawing.
     */
    static RenderType material(String texture) {
        return MATERIALS.computeIfAbsent(texture, key -> RenderType.create("carmen_muzzle_flash",
                RenderSetup.builder(PIPELINE)
                        .withTexture("Sampler0", Identifier.parse(key))
                        .sortOnUpload()
                        .createRenderSetup()));
    }

    /**
     * Color is white with alpha in the top byte. Light 0xF000F0 is full block and sky light, so
     * the flash ignores world lighting, and the normal is fixed pointing up.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int alpha) {
        buffer.addVertex(pose.pose(), x, y, z).setColor(alpha << 24 | 0xFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private MuzzleFlashRenderer() {}
}
