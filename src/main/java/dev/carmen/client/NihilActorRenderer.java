/*
 * Draws the boss actors from animated clip data. extractRenderState picks a clip from the actor
 * kind, motion and attack, and collects the draws into the reused State: the body, its companion
 * effects, and for the jester its charge mechanism, target, cards and weakpoint cue. submit then
 * emits them rotated by the interpolated yaw. Per-entity motion history and kneel-exit tracking
 * live in weak maps keyed by the entity, so entries go away once the entity is no longer
 * referenced.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.NihilActorEntity;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.core.model.NihilAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class NihilActorRenderer
    extends EntityRenderer<NihilActorEntity, NihilActorRenderer.State> {
  public static final class State extends EntityRenderState {
    /**
     * Starts empty so a state that was never extracted submits nothing.
     */
    List<NihilRenderResources.Draw> draws = List.of();
    float yaw;
    int overlay;
    /**
     * The weakpoint is kept apart from draws because it is submitted as a cue, not as a mesh.
     */
    NihilRenderResources.Draw weakpoint;
  }

  private static final class KneelExit {
    NihilActorEntity.Motion previous;
    double lastClock;
    double kneelTime;
    /**
     * NaN marks that no kneel-exit blend is running.
     */
    double started = Double.NaN;
  }

  private final Map<NihilActorEntity, NihilVisuals.History> histories = new WeakHashMap<>();
  private final Map<NihilActorEntity, KneelExit> kneelExits = new WeakHashMap<>();

  public NihilActorRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  protected boolean shouldShowName(NihilActorEntity entity, double distance) {
    return false;
  }

  @Override
  protected AABB getBoundingBoxForCulling(NihilActorEntity entity) {
    // The large inflation keeps far-reaching effects drawn while the hitbox itself is off screen.
    return super.getBoundingBoxForCulling(entity).inflate(40);
  }

  public static String actorKey(NihilActorEntity.Kind kind) {
    return switch (kind) {
      case GREED -> "greed";
      case HATRED -> "queen";
      case DESPAIR -> "despair";
      case WRATH -> "wrath";
      case JESTER -> "jester";
    };
  }

  /**
   * Ids outside the Attack enum give null, and the caller then keeps the idle or motion clip.
   */
  public static String attackKey(int attackId) {
    if (attackId < 0 || attackId >= NihilCombatRules.Attack.values().length) {
      return null;
    }
    return switch (NihilCombatRules.Attack.values()[attackId]) {
      case PUNCH_COMBO -> "triple_punch";
      case CHARGED_PUNCH -> "charged_punch";
      case PUNCH_FIRST -> "left_straight";
      case PUNCH_SECOND -> "right_punch";
      case PUNCH_THIRD -> "left_uppercut";
      case MAGIC_MARK_1 -> "magic_mark_1";
      case MAGIC_MARK_2 -> "magic_mark_2";
      case SWORD_VOLLEY -> "sword_volley";
      case HAMMER_VERTICAL -> "vertical_swing";
      case HAMMER_HORIZONTAL -> "horizontal_swing";
    };
  }

  @Override
  public void extractRenderState(
      NihilActorEntity entity, State state, float partial) {
    super.extractRenderState(entity, state, partial);
    // The state object is reused between frames, so the weakpoint is cleared before anything can
    // set it.
    state.weakpoint = null;
    // Dying actors draw nothing except the jester, which keeps rendering through its death.
    if (entity.deathTime > 0 && !entity.kind().equals(NihilActorEntity.Kind.JESTER)) {
      state.draws = List.of();
      return;
    }
    // The clock is in ticks with the partial tick added, so every time below is smooth between
    // ticks.
    double clock = (double) entity.level().getGameTime() + partial;
    double time = entity.actionSeconds(clock);
    state.yaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
    state.overlay =
        OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    String actor = actorKey(entity.kind());
    String clip = actor + "_idle";
    String motion = entity.motion().name();
    NihilVisuals.History history =
        histories.computeIfAbsent(entity, ignored -> new NihilVisuals.History());
    history.add(time, entity.actionStartTick(), entity.getPosition(partial), state.yaw);
    // For example a GREED actor in PUNCH_COMBO plays greed_triple_punch.
    if (motion.equals("ATTACK") && attackKey(entity.attackId()) != null) {
      clip = actor + "_" + attackKey(entity.attackId());
    } else if (actor.equals("jester")) {
      clip =
          switch (motion) {
            case "RETURNING" -> "jester_return_to_center";
            case "CHARGE" -> entity.stage() == 0 ? "jester_ground_charge" : "jester_air_charge";
            case "LANDING" -> "jester_interrupt_landing";
            case "STAGGER", "FINAL_DESCENT", "FINAL_KNEEL" -> "jester_kneel";
            case "BURST" -> "jester_burst";
            default -> clip;
          };
    }
    // Idle and arrival replace any earlier choice with walk or idle, and loop it on the world
    // clock: at clock 100 ticks, 5 seconds, against a 2-second clip the time is 1 second.
    if (motion.equals("IDLE") || motion.equals("ARRIVAL")) {
      boolean walking =
          entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-7
              || Math.hypot(entity.getX() - entity.xOld, entity.getZ() - entity.zOld) > 0.0001;
      clip = actor + (walking ? "_walk" : "_idle");
      var appearance = NihilRenderResources.get(clip);
      if (appearance != null) {
        time = (clock * 0.05) % appearance.model().geometry().duration();
      }
    }
    var draws = new ArrayList<NihilRenderResources.Draw>();
    // Arrival fades in by the action's elapsed ticks. Every other motion is opaque.
    float alpha =
        motion.equals("ARRIVAL")
            ? NihilPhaseRules.arrivalAlpha(entity.actionSeconds(clock) * 20)
            : 1;
    var body = NihilRenderResources.draw(clip, time, alpha);
    // During the final descent the pose is rebuilt from the burst clip and the current clip, and
    // the vertices are recomputed to match.
    if (motion.equals("FINAL_DESCENT") && body != null) {
      var burst = NihilRenderResources.get("jester_burst");
      if (burst != null) {
        var model = body.appearance().model();
        var pose = NihilAssets.finalDescent(burst.model(), model, time);
        body =
            new NihilRenderResources.Draw(
                body.appearance(),
                pose,
                NihilAssets.vertices(model, pose),
                body.alpha(),
                body.swordId(),
                body.meshAlpha());
      }
    }
    if (actor.equals("jester")) {
      body = blendKneelExit(entity, body, clock);
    }
    if (body != null) {
      draws.add(body);
      for (var companion : body.appearance().model().companions()) {
        // The magic ray companion is never added here.
        if (companion.clip().equals("queen_magic_ray")) continue;
        var fx = NihilRenderResources.draw(companion.clip(), time, 1);
        if (fx != null) draws.add(NihilVisuals.effects(fx, body, history, entity.getXRot()));
      }
    }
    if (actor.equals("jester") && (motion.equals("CHARGE") || motion.equals("BURST"))) {
      var fx =
          NihilVisuals.mechanism(
              motion.equals("BURST") ? "burst" : entity.stage() == 0 ? "ground_charge" : "air_charge",
              time);
      if (fx != null) draws.add(fx);
      if (motion.equals("CHARGE") && body != null) {
        // The camera eye is moved into the actor's yaw-rotated local frame, so the mechanism
        // target is computed relative to the body.
        var eye = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        var local = eye.subtract(entity.getPosition(partial)).yRot((float) Math.toRadians(state.yaw));
        var target =
            NihilVisuals.mechanismTarget(
                entity.stage(), body, time, state.yaw, new Vector3f((float) local.x, (float) local.y, (float) local.z));
        if (target != null) {
          // In stage 1 the target becomes the weakpoint cue after a visibility filter, and in the
          // other stages it is drawn as an ordinary mesh.
          if (entity.stage() == 1) {
            state.weakpoint =
                NihilWeakpointVisibility.filter(target, entity, partial, state.yaw, eye);
          } else {
            draws.add(target);
          }
        }
      }
      if (motion.equals("CHARGE") && entity.stage() == 2) {
        var cards = NihilVisuals.cards(time, entity.brokenCardsMask(), state.yaw);
        if (cards != null) draws.add(cards);
      }
    }
    // An immutable copy goes into the state so later changes to the list cannot reach it.
    state.draws = List.copyOf(draws);
  }

  private NihilRenderResources.Draw blendKneelExit(
      NihilActorEntity entity, NihilRenderResources.Draw body, double clock) {
    // The blend runs after a stagger ends: it starts when the motion changes from STAGGER to IDLE
    // or RETURNING, and stops on any other motion or once the weight reaches 1.
    var transition = kneelExits.computeIfAbsent(entity, ignored -> new KneelExit());
    var motion = entity.motion();
    boolean recovery =
        motion == NihilActorEntity.Motion.IDLE || motion == NihilActorEntity.Motion.RETURNING;
    // A clock that moved backwards or jumped more than 5 ticks resets the tracking, so an old
    // stagger cannot start a blend.
    if (clock < transition.lastClock || clock - transition.lastClock > 5) {
      transition.previous = null;
      transition.started = Double.NaN;
    }
    if (transition.previous == NihilActorEntity.Motion.STAGGER && recovery) transition.started = clock;
    if (!recovery) transition.started = Double.NaN;
    // The kneel pose time is remembered each stagger frame, which gives the frame the recovery
    // blends away from.
    if (body != null && motion == NihilActorEntity.Motion.STAGGER) transition.kneelTime = body.pose().seconds();
    transition.previous = motion;
    transition.lastClock = clock;
    if (body == null || Double.isNaN(transition.started)) return body;
    // Ticks times 0.05 gives seconds, so 10 ticks after recovery starts the weight is 0.5 divided
    // by STAGGER_EXIT_SECONDS.
    float weight = (float) Math.clamp((clock - transition.started) * 0.05 / NihilAssets.STAGGER_EXIT_SECONDS, 0, 1);
    if (weight >= 1) {
      transition.started = Double.NaN;
      return body;
    }
    var kneel = NihilRenderResources.get("jester_kneel");
    // Without the kneel clip the body is drawn unblended.
    if (kneel == null) return body;
    var model = body.appearance().model();
    // Mixes the current pose at its own time with the kneel pose at the remembered kneel time, and
    // then recomputes the vertices.
    var pose =
        NihilAssets.blend(model, body.pose().seconds(), kneel.model(), transition.kneelTime, weight);
    return new NihilRenderResources.Draw(
        body.appearance(),
        pose,
        NihilAssets.vertices(model, pose),
        body.alpha(),
        body.swordId(),
        body.meshAlpha());
  }

  @Override
  public void submit(
      State state,
      PoseStack pose,
      SubmitNodeCollector collector,
      CameraRenderState camera) {
    // Invisible actors skip the meshes, but super.submit still runs afterwards.
    if (!state.isInvisible) {
      pose.pushPose();
      // The negative yaw turns the model-space draws to face the actor's heading, and the push and
      // pop keep that rotation local.
      pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
      for (var draw : state.draws) {
        NihilRenderResources.submit(
            draw, pose, collector, state.lightCoords, state.overlay);
      }
      NihilRenderResources.submitCue(
          state.weakpoint, pose, collector, state.lightCoords, state.overlay);
      pose.popPose();
    }
    super.submit(state, pose, collector, camera);
  }
}
