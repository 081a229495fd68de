/*
 * Turns each Nihil auxiliary entity (afterimage ray, sword, beam or benevolence ray) into a list
 * of draws plus a yaw and pitch, during render-state extraction. Every kind shares one clock (game
 * time plus partial tick) and an alpha that falls from 1 to 0 over four ticks after cancellation.
 * Submission then rotates the pose by that yaw and pitch and forwards each draw to
 * NihilRenderResources.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.core.model.NihilAssets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one auxiliary visual of the Nihil fight, fading it out over four ticks once cancelled.
 * A sword that has not been launched yet follows its source player.
 */
public final class NihilAuxiliaryRenderer extends EntityRenderer<NihilAuxiliaryEntity, NihilAuxiliaryRenderer.State> {
    /**
     * Indexed by swordIndex, so that index must be 0–3; the name picks this sword's launch time
     * and anchor in the model.
     */
    private static final List<String> SWORDS = List.of("front_right", "front_left", "rear_right", "rear_left");

    /**
     * draws is replaced by an immutable list each extraction; pitch is reset to 0 unless the kind
     * sets it.
     */
    public static final class State extends EntityRenderState {
        List<NihilRenderResources.Draw> draws = List.of();
        float yaw;
        float pitch;
    }

    public NihilAuxiliaryRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean shouldShowName(final NihilAuxiliaryEntity entity, final double distance) {
        return false;
    }

    @Override
    protected AABB getBoundingBoxForCulling(final NihilAuxiliaryEntity entity) {
        // Grows the culling box by 40 blocks on every side, so the entity is only culled when that
        // larger box is out of view.
        return super.getBoundingBoxForCulling(entity).inflate(40d);
    }

    @Override
    public void extractRenderState(final NihilAuxiliaryEntity entity, final State state, final float partial) {
        super.extractRenderState(entity, state, partial);
        final double clock = (double) entity.level().getGameTime() + partial;
        final double time = entity.actionSeconds(clock);
        // A negative cancel tick means not cancelled. Otherwise, for example, cancelled at 100
        // with clock 102.5 gives 1 - 2.5/4 = 0.375.
        final float alpha = entity.cancelledAtTick() < 0L ? 1f
                : (float) Math.clamp(1d - (clock - entity.cancelledAtTick()) / 4d, 0d, 1d);
        state.yaw = entity.lockedYaw();
        state.pitch = 0f;
        final ArrayList<NihilRenderResources.Draw> draws = new ArrayList<>();
        switch (entity.kind()) {
            case AFTERIMAGE_RAY -> {
                final var body = NihilRenderResources.draw("jester_magic_mark_1", time, alpha);
                final var fx = NihilRenderResources.draw("jester_magic_mark_1_vfx", time, alpha);
                if (body != null) draws.add(body);
                // The effect layer is added only with its body, since effects() needs the body
                // draw; the history holds a single sample at the current position.
                if (fx != null && body != null) {
                    final NihilVisuals.History history = new NihilVisuals.History();
                    history.add(time, entity.actionStartTick(), entity.getPosition(partial), state.yaw);
                    draws.add(NihilVisuals.effects(fx, body, history, entity.lockedPitch()));
                }
            }
            case SWORD -> {
                final String clip = entity.inherited() ? "jester_sword_volley" : "despair_swords";
                final String id = SWORDS.get(entity.swordIndex());
                final NihilRenderResources.Appearance source = NihilRenderResources.get(clip);
                // Flight is -1 before launch, otherwise seconds since launch (ticks × 0.05), never
                // negative.
                final double flight = entity.launchedAtTick() < 0L ? -1d
                        : Math.max(0d, (clock - entity.launchedAtTick()) * 0.05d);
                double sourceTime = source == null ? time
                        : NihilAssets.swordTime(source.model(), id, time, flight);
                // Before launch, follow the source player's position and facing and hold the clip
                // just before this sword's launch time.
                if (flight < 0d && source != null
                        && entity.level().getEntity(entity.sourceActorId()) instanceof Player player) {
                    // The model's events must hold a "launches" object with an entry for this
                    // sword id.
                    final double launch = source.model().events().getAsJsonObject("launches")
                            .get(id).getAsDouble();
                    // Holds the clip 0.001 s before launch, but never below 0, so the sword stays
                    // at its pre-launch pose.
                    sourceTime = Math.min(sourceTime, Math.max(0d, launch - 0.001d));
                    state.yaw = Mth.rotLerp(partial, player.yRotO, player.getYRot());
                    final var anchor = NihilAssets.anchor(source.model(),
                            (entity.inherited() ? "Nihil_Sword_" : "Sword_") + id, sourceTime);
                    // The anchor is in model space; rotating it by the negative yaw in radians
                    // turns it to match the player's facing before adding it to the interpolated
                    // position.
                    final var offset = new Vec3(anchor.x, anchor.y, anchor.z)
                            .yRot((float) -Math.toRadians(state.yaw));
                    state.x = Mth.lerp(partial, player.xOld, player.getX()) + offset.x;
                    state.y = Mth.lerp(partial, player.yOld, player.getY()) + offset.y;
                    state.z = Mth.lerp(partial, player.zOld, player.getZ()) + offset.z;
                }
                final var draw = NihilVisuals.sword(clip, sourceTime, id, alpha);
                if (draw != null) draws.add(draw);
                // Only a launched sword tilts; until then it keeps pitch 0.
                if (entity.launchedAtTick() >= 0L) state.pitch = entity.lockedPitch();
            }
            case BEAM -> {
                final var beam = NihilVisuals.beam(time, entity.beamLifetimeSeconds(),
                        entity.beamLength(), alpha, entity.inherited());
                if (beam != null) draws.add(beam);
                state.pitch = entity.lockedPitch();
            }
            case BENEVOLENCE_RAY -> {
                draws.addAll(NihilVisuals.playerCast(time, alpha));
                state.pitch = entity.lockedPitch();
            }
        }
        state.draws = List.copyOf(draws);
    }

    @Override
    public void submit(final State state, final PoseStack pose, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        if (!state.isInvisible) {
            pose.pushPose();
            // Yaw is applied before pitch, so the pitch tilts about the already-turned X axis.
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            pose.mulPose(Axis.XP.rotationDegrees(state.pitch));
            for (final NihilRenderResources.Draw draw : state.draws) {
                NihilRenderResources.submit(draw, pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }
        // Called whether or not the entity is invisible, so the base renderer still gets its
        // submit.
        super.submit(state, pose, collector, camera);
    }
}
