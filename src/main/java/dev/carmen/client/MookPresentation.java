/*
 * Registers the two mook katana presentations, a slow draw and a quick draw, then the wave
 * presentations, and adjusts arm poses and hand placement while they are shown. register has to
 * run before extract or correctHandOrigin, because both compare the current presentation by
 * identity against the static fields it fills. The quick presentation differs from the draw only
 * in its clips: it shares the draw's parts, resting pose and allowed predicate. extract drops the
 * held-item arm pose for the draw presentation outside an action. correctHandOrigin shifts the
 * hand origin for slim-skinned avatars under any mook presentation.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.MookAttackDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MookPresentation {
  private static WeaponPresentation presentation;
  private static WeaponPresentation quickPresentation;

  public static void register() {
    // The body clip is seen from third person and the view clip from first person; both also serve
    // as the "draw" attack clips, so idle and attack play the same animation.
    WeaponPresentation.Clip body = clip("mook_draw");
    WeaponPresentation.Clip view = clip("mook_first_person");
    // The katana part carries the two trail definitions, for third and first person, while the
    // sheath part has none. The resting pose holds the draw clip's resting frame, and the
    // predicate blocks spectators, gliding, swimming, riding and item use.
    presentation =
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
                    id("roland/mook_trail.json"),
                    id("roland/mook_first_person_trail.json")),
                new WeaponPresentation.Part(
                    "sheath",
                    "free_blade",
                    true,
                    id("mook_sheath"),
                    new TrailProfile.Point(0, -2, 1),
                    id("models/item/mook_sheath_thirdperson.json"),
                    null,
                    null)),
            (model, state) -> HumanoidActions.useRestingFrame(state, body.animation()),
            state ->
                state instanceof AvatarRenderState avatar
                    && !avatar.isSpectator
                    && !state.isFallFlying
                    && state.swimAmount <= 0
                    && !state.isPassenger
                    && !state.isUsingItem,
            seconds -> seconds,
            Map.of("draw", new WeaponPresentation.AttackClips(body, view)));
    // The presentation is keyed by the action id, so the playback for MookAttackDefinition.ACTION
    // finds it.
    WeaponPresentation.register(MookAttackDefinition.ACTION.id(), presentation);
    WeaponPresentation.Clip quickBody = clip("mook_quick");
    WeaponPresentation.Clip quickView = clip("mook_quick_first_person");
    // The parts, resting pose and predicate are reused by reference, so a change to the draw
    // presentation's parts also changes the quick draw.
    quickPresentation =
        new WeaponPresentation(
            quickBody,
            quickView,
            Map.of(),
            presentation.parts(),
            presentation.restingPose(),
            presentation.allowed(),
            seconds -> seconds,
            Map.of("draw", new WeaponPresentation.AttackClips(quickBody, quickView)));
    WeaponPresentation.register(MookAttackDefinition.QUICK.id(), quickPresentation);
    // Wave registration comes last so that MookWavePresentation.isPresentation has its fields set
    // before correctHandOrigin consults it.
    MookWavePresentation.register();
  }

  static void extract(AvatarRenderState state, WeaponPresentation current, boolean acting) {
    // Only the idle draw presentation is affected; during an action, or when the predicate rejects
    // the state, the vanilla arm poses stay untouched.
    if (current != presentation || acting || !presentation.allowed().test(state)) {
      return;
    }
    // Only the main arm loses the ITEM pose, so the off arm keeps whatever pose vanilla chose.
    if (state.mainArm == HumanoidArm.RIGHT
        && state.rightArmPose == HumanoidModel.ArmPose.ITEM) {
      state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
    }
    if (state.mainArm == HumanoidArm.LEFT
        && state.leftArmPose == HumanoidModel.ArmPose.ITEM) {
      state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
    }
  }

  static void correctHandOrigin(
      HumanoidRenderState state, HumanoidArm arm, PoseStack pose, WeaponPresentation current) {
    // The correction covers the draw, quick and both wave presentations, and only slim skins,
    // whose arms are narrower than the classic model's.
    if ((current != presentation
            && current != quickPresentation
            && !MookWavePresentation.isPresentation(current))
        || !(state instanceof AvatarRenderState avatar)
        || !avatar.skin.model().name().equals("SLIM")) {
      return;
    }
    var body = HumanoidActions.poseRotation(state, "body");
    var hand =
        HumanoidActions.poseRotation(state, arm == state.mainArm ? "main_arm" : "free_arm");
    // The inverse of the combined body-then-arm rotation brings a fixed sideways offset back into
    // the arm's rotated frame.
    var inverse =
        new Quaternionf()
            .rotationZYX(body.z, body.y, body.x)
            .mul(new Quaternionf().rotationZYX(hand.z, hand.y, hand.x))
            .conjugate();
    // The half-pixel points inward for each arm. With zero body and arm rotation the inverse is
    // identity, so a right arm gets (-0.5, 0, 0).
    var offset =
        new Vector3f(arm == HumanoidArm.RIGHT ? -0.5F : 0.5F, 0, 0).rotate(inverse);
    // Dividing by 16 turns pixels into blocks, and the y and z components are swapped for the pose
    // stack's axes. In the zero-rotation right-arm case this translates by (0.03125, 0, 0).
    pose.translate(-offset.x / 16, -offset.z / 16, -offset.y / 16);
  }

  /**
   * For example "mook_draw" gives carmen:roland/mook_draw with the animation name
   * animation.roland.mook_draw.draw.
   */
  private static WeaponPresentation.Clip clip(String file) {
    return new WeaponPresentation.Clip(
        id("roland/" + file), "animation.roland." + file + ".draw");
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("carmen", path);
  }

  private MookPresentation() {}
}
