/*
 * Registers two weapon presentations for Zelkova. The ordinary action reuses the paired axe and
 * hammer presentation but swaps in the slash body clips for its main and free cuts. The double
 * chop has its own body and first-person clips with two blade parts, and borrows its resting pose
 * and allowed value from the ordinary presentation. That ordinary presentation is read back
 * through get, so it must be registered first.
 */
package dev.carmen.client;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.combat.ZelkovaWeaponActions;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Registers Zelkova's slash and double chop presentations. */
public final class ZelkovaPresentation {
    public static void register() {
        WeaponPresentation shared = CrystalPresentation.paired(
                "zelkova_workshop_axe", "zelkova_workshop_hammer", "zelkova", "_flow");
        WeaponPresentation.register(ZelkovaWeaponActions.ACTION.id(), new WeaponPresentation(
                body("main_cut"), shared.firstPerson(), shared.returns(), shared.parts(),
                shared.restingPose(), shared.allowed(), shared.authoredTime(),
                Map.of("main_cut", new WeaponPresentation.AttackClips(body("main_cut"), null),
                        "free_cut", new WeaponPresentation.AttackClips(body("free_cut"), null)),
                false, false, true));

        // Reads back the presentation registered just above; moving this before that register call
        // changes what the double chop borrows.
        WeaponPresentation ordinary = WeaponPresentation.get(ZelkovaWeaponActions.ACTION.id());
        // The last argument is an identity time mapping, so clip seconds pass through unchanged.
        WeaponPresentation.register(ZelkovaWeaponActions.DOUBLE_CHOP.id(), new WeaponPresentation(
                new WeaponPresentation.Clip(id("roland/zelkova_double_chop"),
                        "animation.roland.zelkova_double_chop"),
                new WeaponPresentation.Clip(id("roland/zelkova_double_chop_first_person"),
                        "animation.roland.zelkova_double_chop_first_person"), Map.of(),
                List.of(part("main", "zelkova_workshop_axe", false),
                        part("free", "zelkova_workshop_hammer", true)),
                ordinary.restingPose(), ordinary.allowed(), seconds -> seconds));
    }

    private static WeaponPresentation.Clip body(String stage) {
        return new WeaponPresentation.Clip(
                id("roland/zelkova_slash"), "animation.roland.zelkova_slash." + stage);
    }

    /**
     * For part("free", "zelkova_workshop_hammer", true) this yields "free_blade", an item id for
     * the hammer, its item model JSON and the free-side third- and first-person trail files;
     * non-secondary parts get a null item id.
     */
    private static WeaponPresentation.Part part(String side, String model, boolean secondary) {
        return new WeaponPresentation.Part(side + "_blade", side + "_blade", secondary,
                secondary ? id(model) : null,
                new TrailProfile.Point(0.0, -2.0, 2.0),
                id("models/item/" + model + ".json"),
                id("roland/zelkova_double_chop_" + side + "_trail.json"),
                id("roland/zelkova_double_chop_" + side + "_first_person_trail.json"));
    }

    /**
     * All ids share the "carmen" namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("carmen", path); }

    private ZelkovaPresentation() {}
}
