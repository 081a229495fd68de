/*
 * Registers how the Old Boys attack action is presented. This covers third- and first-person
 * clips, a hammer part with its trail files, and a predicate that allows the pose only for players
 * who are not spectating, gliding, swimming, riding or using an item. The slam and rise attacks
 * each map to their own clip pair. The charged slam stages are registered right after.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.OldBoysAttackDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

public final class OldBoysPresentation {
  public static void register() {
    WeaponPresentation.Clip slam = clip("old_boys_attack", "slam");
    WeaponPresentation.Clip firstPerson = clip("old_boys_first_person", "slam");
    WeaponPresentation.register(OldBoysAttackDefinition.ACTION.id(), new WeaponPresentation(slam, firstPerson, Map.of(),
        List.of(new WeaponPresentation.Part("hammer", "weapon", false, null,
            new TrailProfile.Point(0, -2, 2), id("models/item/old_boys_workshop.json"),
            id("roland/old_boys_trail.json"), id("roland/old_boys_first_person_trail.json"))), (model, held) -> {},
        held -> held instanceof AvatarRenderState player && !player.isSpectator && !held.isFallFlying
            && held.swimAmount <= 0 && !held.isPassenger && !held.isUsingItem,
        speed -> speed, Map.of("slam", new WeaponPresentation.AttackClips(slam, firstPerson),
            "rise", new WeaponPresentation.AttackClips(clip("old_boys_attack", "rise"), clip("old_boys_first_person", "rise"))),
        false, false, true));
    OldBoysSlamPresentation.register();
  }

  /**
   * Clip ids follow one pattern. For example, clip("old_boys_attack", "slam") names model
   * roland/old_boys_attack and animation animation.roland.old_boys_attack.slam.
   */
  private static WeaponPresentation.Clip clip(String model, String action) {
    return new WeaponPresentation.Clip(id("roland/" + model), "animation.roland." + model + "." + action);
  }

  private static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("carmen", path);
  }

  private OldBoysPresentation() {}
}
