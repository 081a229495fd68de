/*
 * Registers the flow-style crystal attack presentation built by paired, then hands off to
 * CrystalDashPresentation for the dash actions. paired builds a two-blade WeaponPresentation whose
 * clip and trail resource names all derive from a model pair, a resource prefix and a style
 * suffix. The "_flow" style switches from one shared cut with a return clip to separate main_cut
 * and free_cut stages per blade.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.CrystalAttackDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** Registers the crystal blade presentations. */
public final class CrystalPresentation {
    public static void register() {
        WeaponPresentation.register(CrystalAttackDefinition.ACTION.id(), paired(
                "crystal_right",
                "crystal_left",
                "crystal_flow",
                "_flow"
        ));
        CrystalDashPresentation.register();
    }

    /**
     * An empty style gives the non-flow layout: clips animation.roland.crystal_slash and
     * animation.roland.crystal_first_person, plus a main_cut entry mapped to the ".return"
     * animation.
     */
    static WeaponPresentation paired(String primaryModel, String freeModel, String resource) {
        return paired(primaryModel, freeModel, resource, "");
    }

    /**
     * With "_flow", the third-person clip is roland/crystal_slash_flow playing
     * animation.roland.crystal_slash_flow.main_cut. Each blade is tagged with its own stage
     * (main_cut, free_cut), each stage maps to a body clip, and the extra-clip map is empty. Any
     * other style leaves the parts untagged and the attack-clip map empty.
     */
    static WeaponPresentation paired(String primaryModel, String freeModel, String resource, String style) {
        // The flow style animates each blade's cut as its own stage.
        boolean independent = style.equals("_flow");
        // Stays null in the flow branch, where it is never used because the extra-clip map is
        // empty there.
        String returnClip = independent
                ? null : "animation.roland.crystal_first_person" + style + ".return";
        return new WeaponPresentation(
                new WeaponPresentation.Clip(
                        id("roland/crystal_slash" + style),
                        "animation.roland.crystal_slash" + style + (independent ? ".main_cut" : "")
                ),
                new WeaponPresentation.Clip(
                        id("roland/crystal_first_person" + style),
                        "animation.roland.crystal_first_person" + style
                ),
                independent ? Map.of() : Map.of("main_cut", new WeaponPresentation.Clip(
                        id("roland/crystal_first_person" + style),
                        returnClip
                )),
                List.of(
                        new WeaponPresentation.Part(
                                "main_blade",
                                "main_blade",
                                false,
                                null,
                                new TrailProfile.Point(0.0D, -2.0D, 2.0D),
                                id("models/item/" + primaryModel + ".json"),
                                id("roland/" + resource + "_main_trail.json"),
                                id("roland/" + resource + "_main_first_person_trail.json"),
                                independent ? "main_cut" : null
                        ),
                        new WeaponPresentation.Part(
                                "free_blade",
                                "free_blade",
                                true,
                                id(freeModel),
                                new TrailProfile.Point(0.0D, -2.0D, 2.0D),
                                id("models/item/" + freeModel + ".json"),
                                id("roland/" + resource + "_free_trail.json"),
                                id("roland/" + resource + "_free_first_person_trail.json"),
                                independent ? "free_cut" : null
                        )
                ),
                (model, state) -> {},
                state -> state instanceof AvatarRenderState avatar
                        && !avatar.isSpectator
                        && !state.isFallFlying
                        && state.swimAmount <= 0.0F
                        && !state.isPassenger
                        && !state.isUsingItem,
                seconds -> seconds,
                independent ? Map.of(
                        "main_cut", bodyClip("main_cut"),
                        "free_cut", bodyClip("free_cut")
                ) : Map.of()
        );
    }

    /**
     * Always points at the crystal_slash_flow resource and has no first-person clip; it is only
     * reached when the style is "_flow".
     */
    private static WeaponPresentation.AttackClips bodyClip(String clip) {
        return new WeaponPresentation.AttackClips(new WeaponPresentation.Clip(
                id("roland/crystal_slash_flow"),
                "animation.roland.crystal_slash_flow." + clip
        ), null);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private CrystalPresentation() {
    }
}
