/*
 * Registers weapon presentations for the crystal dash charge and dash actions, plus a film action
 * that reuses the charge clips when the carmen.film system property is true. It also exposes three
 * helpers: sampleSeconds adds a fixed clip offset for the film action, followsCharge tests whether
 * a dash directly follows a charge preparation, and transition blends from the preparation's pose
 * during the first 0.08 seconds of the following action.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.debug.FilmCrystalCross;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** Owns crystal-dash presentation identity and its narrow preparation bridge. */
public final class CrystalDashPresentation {
    /**
     * Once registered, WeaponPresentation.get can look these ids up, which transition relies on
     * for the preparation's clips.
     */
    public static void register() {
        register(CrystalDashDefinition.CHARGE, "crystal_dash_charge", "charge");
        register(CrystalDashDefinition.ACTION, "crystal_dash", "dash");
        // The film-only action reuses the charge presentation.
        if (Boolean.getBoolean("carmen.film")) {
            register(FilmCrystalCross.ACTION, "crystal_dash_charge", "charge");
        }
    }

    /**
     * Third- and first-person clips differ only by the "_first_person" suffix. For example,
     * ("crystal_dash", "dash") gives roland/crystal_dash with animation.roland.crystal_dash.dash,
     * and roland/crystal_dash_first_person with animation.roland.crystal_dash_first_person.dash.
     * The predicate limits the pose to an avatar that is not spectating, gliding, swimming, riding
     * or using an item, and the attack-clip map is keyed by the clip name.
     */
    private static void register(ActionDefinition action, String resource, String clip) {
        WeaponPresentation.Clip third = clip(resource, clip);
        WeaponPresentation.Clip firstPerson = clip(resource + "_first_person", clip);
        // Crystal blades are a pair; neither part carries a trail.
        WeaponPresentation.register(action.id(), new WeaponPresentation(third, firstPerson, Map.of(), List.of(
                new WeaponPresentation.Part("main_blade", "main_blade", false, null,
                        new TrailProfile.Point(0.0, -2.0, 2.0),
                        id("models/item/crystal_right.json"),
                        null, null),
                new WeaponPresentation.Part("free_blade", "free_blade", true, id("crystal_left"),
                        new TrailProfile.Point(0.0, -2.0, 2.0),
                        id("models/item/crystal_left.json"),
                        null, null)),
                (model, renderState) -> { },
                state -> state instanceof AvatarRenderState avatar
                        && !avatar.isSpectator
                        && !state.isFallFlying
                        && state.swimAmount <= 0.0F
                        && !state.isPassenger
                        && !state.isUsingItem,
                seconds -> seconds,
                Map.of(clip, new WeaponPresentation.AttackClips(third, firstPerson)),
                false,
                false,
                true));
    }

    /** Clip time for the timeline at {@code gameTime}; the film action starts 0.35 s into its clip. */
    static double sampleSeconds(ActionTimeline timeline, double gameTime) {
        // The offset applies only while the film property is set and the timeline is the film
        // action; every other action keeps its timeline's seconds unchanged.
        return timeline.seconds(gameTime) + (Boolean.getBoolean("carmen.film")
                && timeline.definition().id().equals("carmen:film_crystal_cross") ? 0.35D : 0.0D);
    }

    /**
     * && binds tighter than ||, so the preparation must be either the charge action or, with the
     * film property set, the film action, and in both cases the next action must be the dash.
     */
    static boolean followsCharge(ActionPlayback.Playing preparation, String actionId) {
        return preparation != null
                && (preparation.timeline().definition().id().equals(CrystalDashDefinition.CHARGE.id())
                || Boolean.getBoolean("carmen.film")
                && preparation.timeline().definition().id().equals("carmen:film_crystal_cross"))
                && actionId.equals(CrystalDashDefinition.ACTION.id());
    }

    /**
     * Age is the render time minus the action's first tick, divided by 20. A null result means no
     * blend: no preparation, an age outside [0, 0.08), or a missing presentation, clip or
     * animation. The preparation's pose is sampled at the handover tick and clamped to the clip
     * length, and the weight is 1 minus smoothstep of the progress. For example, age 0.04 gives
     * progress 0.5 and weight 0.5, while age 0 gives weight 1.
     */
    static ActionPoseTransition transition(ActionPlayback.Playing playing, double renderTime, boolean firstPerson) {
        double age = playing == null || playing.preparation() == null
                ? -1.0D
                : (renderTime - playing.timeline().firstTick()) / 20.0D;
        if (age < 0.0D || age >= 0.08D) return null;
        ActionPlayback.Playing preparation = playing.preparation();
        WeaponPresentation presentation = WeaponPresentation.get(preparation.timeline().definition().id());
        WeaponPresentation.Clip clip = presentation == null ? null : firstPerson
                ? presentation.firstPerson() : presentation.thirdPerson();
        Animation animation = clip == null ? null : clip.animation();
        if (animation == null) return null;
        float progress = (float) Math.clamp(age / 0.08D, 0.0D, 1.0D);
        return new ActionPoseTransition(animation,
                Math.clamp(sampleSeconds(preparation.timeline(), playing.timeline().firstTick()),
                        0.0D, animation.length()),
                1.0F - progress * progress * (3.0F - 2.0F * progress));
    }

    /**
     * Pairs the model resource roland/<resource> with the animation name
     * animation.roland.<resource>.<clip>.
     */
    private static WeaponPresentation.Clip clip(String resource, String clip) {
        return new WeaponPresentation.Clip(
                id("roland/" + resource),
                "animation.roland." + resource + "." + clip
        );
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private CrystalDashPresentation() {
    }
}
