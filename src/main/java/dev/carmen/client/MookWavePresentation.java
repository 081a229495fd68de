/*
 * Registers the mook wave presentations, one for the charge and one for the release, and supplies
 * the short blend from the charge pose into the release. Both come from one helper and share the
 * same two parts, with no trails, an empty resting pose and the same allowed predicate as the
 * katana draw. They differ only in clip name and stage key. isPresentation lets MookPresentation
 * include them in its hand-origin correction. transition fades the charge pose out over the
 * release's first 0.1 seconds, but only when the release directly follows a charge.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.MookWaveDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

public final class MookWavePresentation {
  private static WeaponPresentation charge;
  private static WeaponPresentation release;

  public static void register() {
    // The charge body clip resolves to carmen:roland/mook_wave_charge with animation
    // animation.roland.mook_wave_charge.charge, and the release clip uses the stage "release".
    charge = register(MookWaveDefinition.CHARGE, "mook_wave_charge", "charge");
    release = register(MookWaveDefinition.ACTION, "mook_wave", "release");
  }

  private static WeaponPresentation register(
      ActionDefinition action, String name, String stage) {
    WeaponPresentation.Clip body = clip(name, stage);
    WeaponPresentation.Clip view = clip(name + "_first_person", stage);
    // The attack clips are keyed by the stage name, not "draw" as in MookPresentation.
    var presentation =
        new WeaponPresentation(
            body,
            view,
            Map.of(),
            List.of(
                new WeaponPresentation.Part(
                    "katana",
                    "main_blade",
                    false,
                    null,
                    new TrailProfile.Point(0, -2, 1),
                    id("models/item/mook_katana_thirdperson.json"),
                    null,
                    null),
                new WeaponPresentation.Part(
                    "sheath",
                    "free_blade",
                    true,
                    id("mook_sheath"),
                    new TrailProfile.Point(0, -2, 1),
                    id("models/item/mook_sheath_thirdperson.json"),
                    null,
                    null)),
            (model, state) -> {},
            state ->
                state instanceof AvatarRenderState avatar
                    && !avatar.isSpectator
                    && !state.isFallFlying
                    && state.swimAmount <= 0
                    && !state.isPassenger
                    && !state.isUsingItem,
            seconds -> seconds,
            Map.of(stage, new WeaponPresentation.AttackClips(body, view)));
    WeaponPresentation.register(action.id(), presentation);
    return presentation;
  }

  static boolean isPresentation(WeaponPresentation presentation) {
    // The null test keeps a null argument from matching fields that are still null before register
    // runs.
    return presentation != null && (presentation == charge || presentation == release);
  }

  /**
   * True only when the previous playback was the charge action and the new action is the release,
   * so no other sequence gets the blend.
   */
  static boolean followsCharge(ActionPlayback.Playing previous, String action) {
    return previous != null
        && previous.timeline().definition().id().equals(MookWaveDefinition.CHARGE.id())
        && action.equals(MookWaveDefinition.ACTION.id());
  }

  static ActionPoseTransition transition(
      ActionPlayback.Playing playing, double tick, boolean firstPerson) {
    if (playing == null
        || playing.preparation() == null
        || !followsCharge(
            playing.preparation(), playing.timeline().definition().id())) {
      return null;
    }
    // Ticks become seconds at 20 per second; one tick after the release's first tick gives 0.05
    // seconds.
    double seconds = (tick - playing.timeline().firstTick()) / 20;
    // Outside the first 0.1 seconds of the release no blend is returned.
    if (seconds < 0 || seconds >= 0.1) {
      return null;
    }
    var previous = playing.preparation();
    // The pose to fade from is the charge presentation's clip for the same view, first or third
    // person, as the one being rendered.
    var presentation = WeaponPresentation.get(previous.timeline().definition().id());
    var clip =
        presentation == null
            ? null
            : (firstPerson ? presentation.firstPerson() : presentation.thirdPerson());
    var animation = clip == null ? null : clip.animation();
    if (animation == null) {
      return null;
    }
    float progress = (float) Math.clamp(seconds / 0.1, 0, 1);
    // Reversed smoothstep: at 0.025 seconds progress is 0.25 and weight 0.84375, and at 0.05
    // seconds both are 0.5, falling to 0 at 0.1.
    float weight = 1 - progress * progress * (3 - 2 * progress);
    // The charge clip is held at the time it had reached when the release began, clamped into the
    // clip's length.
    double preparationSeconds =
        previous.timeline().seconds(playing.timeline().firstTick());
    return new ActionPoseTransition(
        animation, Math.clamp(preparationSeconds, 0, animation.length()), weight);
  }

  private static WeaponPresentation.Clip clip(String name, String stage) {
    return new WeaponPresentation.Clip(id("roland/" + name), "animation.roland." + name + "." + stage);
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("carmen", path);
  }

  private MookWavePresentation() {}
}
