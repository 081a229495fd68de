/*
 * Renders the Pianist boss through a shared model snapshot, taking animation time from the live
 * battle timeline when one is running. extractRenderState first asks the entity for performance
 * and accent times. When the battle renderer reports finite live seconds, it replaces them with
 * timeline-derived values plus any accent flash. submit turns by the interpolated yaw, moves the
 * model 0.491 along its local negative z, and passes timing, light, overlay and flash to the
 * model.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.PianistBossEntity;
import dev.carmen.core.boss.PianistBattleTimeline;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;

public final class PianistBossRenderer extends EntityRenderer<PianistBossEntity, PianistBossRenderer.State> {
  public PianistBossRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  public static void register(IEventBus bus) {
    PianistModel.register(bus);
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  protected boolean shouldShowName(PianistBossEntity entity, double distanceToCamera) {
    // The name tag is never shown for this boss.
    return false;
  }

  @Override
  protected AABB getBoundingBoxForCulling(PianistBossEntity entity) {
    // Culling uses the hitbox grown by 0.5 on each side, so the model stays drawn a little past
    // the hitbox edge.
    return entity.getBoundingBox().inflate(0.5);
  }

  @Override
  public void extractRenderState(PianistBossEntity entity, State state, float partialTick) {
    super.extractRenderState(entity, state, partialTick);
    state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
    double time = (double) entity.level().getGameTime() + partialTick;
    state.performanceSeconds = entity.performanceSeconds(time);
    state.accentSeconds = entity.accentSeconds(time);
    double liveSeconds = PianistBattleRenderer.performanceSeconds(entity);
    // Strength starts at 0 each frame and only a present flash raises it. accentFlashWhite keeps
    // its previous value when there is no flash.
    state.accentFlashStrength = 0;
    // A non-finite value means there is no live timing, so the entity's own times are kept.
    if (Double.isFinite(liveSeconds)) {
      // Negative time clamps to 0 and then wraps into a 6.4 second loop. For example, 13.0 seconds
      // becomes 0.2.
      state.performanceSeconds = Math.max(0, liveSeconds) % 6.4;
      state.accentSeconds = PianistBattleTimeline.accentSecondsAt(liveSeconds);
      PianistBattleRenderer.AccentFlash flash = PianistBattleRenderer.accentFlashAt(liveSeconds);
      if (flash != null) {
        state.accentFlashStrength = flash.strength();
        state.accentFlashWhite = flash.white();
      }
    }
    state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    // The snapshot may be null before the model loads; submit then draws nothing of its own.
    state.model = PianistModel.snapshot();
  }

  @Override
  public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    if (!state.isInvisible && state.model != null) {
      pose.pushPose();
      pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
      pose.translate(0, 0, -0.491);
      PianistModel.submit(state.model, state.performanceSeconds, state.accentSeconds, pose, collector, state.lightCoords,
          state.overlay, state.accentFlashWhite, state.accentFlashStrength);
      pose.popPose();
    }
    super.submit(state, pose, collector, camera);
  }

  public static final class State extends EntityRenderState {
    float yaw;
    double performanceSeconds;
    double accentSeconds;
    float accentFlashStrength;
    boolean accentFlashWhite;
    int overlay;
    PianistModel.Snapshot model;
  }
}
