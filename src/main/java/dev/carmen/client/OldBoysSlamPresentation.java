/*
 * Registers presentations for the five stages of the charged Old Boys slam and eases each stage
 * out of the pose of the stage before it. followsCharge decides which stage pairs count as
 * continuations. transition uses it to return a blend for a short window after a stage starts, or
 * null once the window has passed or no preceding clip is available.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.OldBoysSlamDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

public final class OldBoysSlamPresentation {
  public static void register() {
    // The ground and air charge stages share the same clip files.
    register(OldBoysSlamDefinition.CHARGE, "charge", "charge", false);
    register(OldBoysSlamDefinition.AIR_CHARGE, "charge", "charge", false);
    register(OldBoysSlamDefinition.AIR_HOLD, "hold", "hold", false);
    // Only the release stage gets trail files; the other stages pass null trails.
    register(OldBoysSlamDefinition.RELEASE, "release", "slam", true);
    register(OldBoysSlamDefinition.LAND, "land", "land", false);
  }

  private static void register(ActionDefinition action, String name, String animation, boolean wideTrail) {
    WeaponPresentation.Clip third = clip(name, animation, false);
    WeaponPresentation.Clip first = clip(name, animation, true);
    WeaponPresentation.register(action.id(), new WeaponPresentation(third, first, Map.of(),
        List.of(new WeaponPresentation.Part("hammer", "weapon", false, null,
            new TrailProfile.Point(0, -2, 2), id("models/item/old_boys_workshop.json"),
            wideTrail ? id("roland/old_boys_slam_trail.json") : null,
            wideTrail ? id("roland/old_boys_slam_first_person_trail.json") : null)), (model, held) -> {},
        held -> held instanceof AvatarRenderState player && !player.isSpectator && !held.isFallFlying
            && held.swimAmount <= 0 && !held.isPassenger && !held.isUsingItem,
        speed -> speed, Map.of(animation, new WeaponPresentation.AttackClips(third, first)), false, false, true));
  }

  /**
   * Allowed chains are charge to release, air charge to air hold or land, and air hold to land.
   * Any other pair, or a null preparation, is not a continuation.
   */
  static boolean followsCharge(ActionPlayback.Playing preparation, String action) {
    if (preparation == null) {
      return false;
    }
    String source = preparation.timeline().definition().id();
    if (source.equals(OldBoysSlamDefinition.CHARGE.id())) {
      return action.equals(OldBoysSlamDefinition.RELEASE.id());
    }
    if (source.equals(OldBoysSlamDefinition.AIR_CHARGE.id())) {
      return action.equals(OldBoysSlamDefinition.AIR_HOLD.id()) || action.equals(OldBoysSlamDefinition.LAND.id());
    }
    return source.equals(OldBoysSlamDefinition.AIR_HOLD.id()) && action.equals(OldBoysSlamDefinition.LAND.id());
  }

  static ActionPoseTransition transition(ActionPlayback.Playing active, double tick, boolean firstPerson) {
    if (active == null || !followsCharge(active.preparation(), active.timeline().definition().id())) {
      return null;
    }
    // The blend lasts the configured hold time when entering air hold, and 0.1 seconds for every
    // other stage.
    double duration = active.timeline().definition().id().equals(OldBoysSlamDefinition.AIR_HOLD.id())
        ? OldBoysSlamDefinition.INSTANCE.holdSeconds() : 0.1;
    ActionTimeline timeline = active.timeline();
    // Release measures time on its own timeline from the start of its entry stage, divided by
    // speed. Other stages count ticks since their first tick at 20 per second. For example, 1 tick
    // into land gives 0.05 s, half the 0.1 s window.
    double elapsed = timeline.definition().id().equals(OldBoysSlamDefinition.RELEASE.id())
        ? (timeline.seconds(tick) - timeline.definition().stages().get(timeline.entryStage()).startSeconds()) / timeline.speed()
        : (tick - timeline.firstTick()) / 20;
    if (elapsed < 0 || elapsed >= duration) {
      return null;
    }
    ActionPlayback.Playing preparation = active.preparation();
    WeaponPresentation presentation = WeaponPresentation.get(preparation.timeline().definition().id());
    if (presentation == null) {
      return null;
    }
    WeaponPresentation.Clip animationClip = firstPerson ? presentation.firstPerson() : presentation.thirdPerson();
    Animation animation = animationClip == null ? null : animationClip.animation();
    if (animation == null) {
      return null;
    }
    // Both weights use 1 minus smoothstep, so the old pose is fully held at progress 0 and weighs
    // 0.5 at progress 0.5.
    float progress = (float) Math.clamp(elapsed / duration, 0.0, 1.0);
    // Landing feeds sqrt(progress) into the same curve, so the translation eases out sooner. At
    // progress 0.25 it uses 0.5, giving a weight of 0.5.
    float translation = active.timeline().definition().id().equals(OldBoysSlamDefinition.LAND.id())
        ? (float) Math.sqrt(progress) : progress;
    // The old clip is sampled where the preparation's timeline stood at this stage's first tick,
    // clamped to the clip length. The recursive call chains another blend when the preparation
    // itself followed a charge, as in air charge, then air hold, then land.
    return new ActionPoseTransition(animation, Math.clamp(preparation.timeline().seconds(active.timeline().firstTick()), 0.0, animation.length()),
        1 - progress * progress * (3 - 2 * progress),
        transition(preparation, active.timeline().firstTick(), firstPerson), true,
        1 - translation * translation * (3 - 2 * translation));
  }

  /**
   * For example, clip("charge", "charge", true) gives model old_boys_slam_charge_first_person and
   * animation animation.roland.old_boys_slam_charge_first_person.charge.
   */
  private static WeaponPresentation.Clip clip(String airborne, String hand, boolean firstPerson) {
    String model = "old_boys_slam_" + airborne + (firstPerson ? "_first_person" : "");
    return new WeaponPresentation.Clip(id("roland/" + model), "animation.roland." + model + "." + hand);
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("carmen", path);
  }

  private OldBoysSlamPresentation() {}
}
