/*
 * Registers the Wheels of Industry attack presentation under the attack action's id. Sweep clips
 * are the defaults, with a per-attack map for sweep and slam, a blade part with its model and
 * trails, and WheelsGripPose as the pose hook. The hook is active under the same conditions the
 * grip itself checks.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.WheelsAttackDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** Wheels of Industry has attack-specific third/first-person clips and trails. */
public final class WheelsPresentation {
    public static void register() {
        WeaponPresentation.register(WheelsAttackDefinition.ACTION.id(),
                new WeaponPresentation(clips("sweep").thirdPerson(), clips("sweep").firstPerson(), Map.of(),
                        List.of(new WeaponPresentation.Part("blade", "weapon", false, null,
                                new TrailProfile.Point(0.0, -2.0, 2.0),
                                id("models/item/wheels_industry.json"),
                                id("roland/wheels_trail.json"),
                                id("roland/wheels_first_person_trail.json"))),
                        WheelsGripPose::apply, state -> state instanceof AvatarRenderState avatar
                        && !avatar.isSpectator && !state.isFallFlying && state.swimAmount <= 0
                        && !state.isPassenger && !state.isUsingItem, seconds -> seconds,
                        Map.of("sweep", clips("sweep"), "slam", clips("slam"))));
    }

    /**
     * Both attacks share one animation file per view and differ only in the name suffix; slam
     * resolves to animation.roland.wheels_sweep.slam and
     * animation.roland.wheels_first_person.slam.
     */
    private static WeaponPresentation.AttackClips clips(String attack) {
        return new WeaponPresentation.AttackClips(
                new WeaponPresentation.Clip(id("roland/wheels_sweep"),
                        "animation.roland.wheels_sweep." + attack),
                new WeaponPresentation.Clip(id("roland/wheels_first_person"),
                "animation.roland.wheels_first_person." + attack));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private WheelsPresentation() {}
}
