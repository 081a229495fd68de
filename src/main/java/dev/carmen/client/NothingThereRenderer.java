/*
 * Draws Nothing There from an actor model snapshot that a client reload listener rebuilds. Until
 * the first reload applies, the model is null and only the base renderer submits anything. Each
 * frame, extractRenderState copies the model, the interpolated yaw, a death tilt, the hurt overlay
 * and a bone pose into State. submit then rotates by the yaw and the tilt before handing the pose
 * to the model. The pose comes from the current attack's animation when the attack index is valid,
 * otherwise from the hold pose with procedurally swung legs.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.core.abnormality.NothingThereRules;
import dev.carmen.core.model.FieryInvitationGait;
import dev.carmen.entity.NothingThereEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

public final class NothingThereRenderer extends EntityRenderer<NothingThereEntity, NothingThereRenderer.State> {
  private static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/abnormalities/nothing_there.png");
  /**
   * Written by the reload listener's apply step and read at every extraction. It is volatile so a
   * new snapshot is visible to later reads without locking.
   */
  private static volatile FieryInvitationActorModel.Snapshot model;

  public NothingThereRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  public static void register(IEventBus bus) {
    bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(Identifier.parse("carmen:nothing_there"), new Models()));
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(NothingThereEntity entity, State state, float partialTicks) {
    super.extractRenderState(entity, state, partialTicks);
    // The model is copied once into the state, so extraction and submit use the same snapshot even
    // if a reload lands in between.
    state.model = model;
    if (state.model == null) {
      return;
    }
    state.yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
    // The death tilt grows linearly over 20 ticks up to 90 degrees. For example, deathTime 10 with
    // partial 0 gives 45.
    state.death = entity.deathTime > 0 ? Math.min(1, (entity.deathTime + partialTicks) / 20) * 90 : 0;
    state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    int attack = entity.attackIndex();
    // Seconds since the attack began, at 20 ticks per second. For example, 30 ticks after the
    // start gives 1.5.
    double time = ((double) entity.level().getGameTime() + partialTicks - entity.attackStartedAt()) / 20.0;
    // A negative index or one past the attack list falls back to the hold pose with walking legs.
    if (attack >= 0 && attack < NothingThereRules.ATTACKS.size()) {
      state.pose = FieryInvitationActorModel.sample(state.model, NothingThereRules.ATTACKS.get(attack).id(), time);
    } else {
      // The hold pose is copied so only the leg entries change. Its entries line up by index with
      // the model's bones.
      ArrayList<FieryInvitationActorModel.Transform> pose = new ArrayList<>(state.model.data().hold());
      for (int i = 0; i < pose.size(); i++) {
        String name = state.model.data().bones().get(i).name();
        if (name.equals("right_leg") || name.equals("left_leg")) {
          FieryInvitationActorModel.Transform transform = pose.get(i);
          pose.set(i, new FieryInvitationActorModel.Transform(transform.translation(), FieryInvitationGait.leg(
              transform.rotation(), name.equals("right_leg"), entity.walkAnimation.position(partialTicks),
              entity.isAlive() ? entity.walkAnimation.speed(partialTicks) : 0)));
        }
      }
      state.pose = List.copyOf(pose);
    }
  }

  @Override
  public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    if (!state.isInvisible && state.model != null) {
      pose.pushPose();
      pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
      pose.mulPose(Axis.ZP.rotationDegrees(state.death));
      FieryInvitationActorModel.submit(state.model, state.pose, pose, collector, state.lightCoords, state.overlay);
      pose.popPose();
    }
    // super.submit runs even when the model is missing, so the base renderer's own submission is
    // kept.
    super.submit(state, pose, collector, camera);
  }

  public static final class State extends EntityRenderState {
    FieryInvitationActorModel.Snapshot model;
    List<FieryInvitationActorModel.Transform> pose;
    float yaw;
    float death;
    int overlay;
  }

  private static final class Models extends SimplePreparableReloadListener<FieryInvitationActorModel.Data> {
    @Override
    protected FieryInvitationActorModel.Data prepare(ResourceManager resources, ProfilerFiller profiler) {
      return FieryInvitationActorModel.readActor(resources, Identifier.parse("carmen:abnormalities/nothing_there/model.scene.json"),
          Identifier.parse("carmen:abnormalities/nothing_there/animation.json"), TEXTURE, Set.of("scythe_sweep", "hammer_slam"), null);
    }

    @Override
    protected void apply(FieryInvitationActorModel.Data data, ResourceManager resources, ProfilerFiller profiler) {
      // Publishes the new snapshot; each renderer picks it up on its next extraction.
      model = FieryInvitationActorModel.snapshot(data, TEXTURE, "carmen_nothing_there");
    }
  }
}
