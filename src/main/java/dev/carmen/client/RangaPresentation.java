/*
 * Registers the client-side look of the Ranga weapon's two actions and supplies a short
 * first-person fade into the backstab. register builds the paired dagger-and-gauntlet profile once
 * and reuses its parts, resting pose, allowed set and authored time for both the normal action and
 * the backstab. transition is polled with the current action playback and returns a pose blend
 * only during the first 0.12 seconds of a first-person backstab. clip and attack turn short file
 * and animation names into the identifiers both registrations use.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;

import dev.carmen.combat.RangaWeaponActions;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RangaPresentation {
    /**
     * Length in seconds of the fade from the claw-swipe pose into the backstab, used by
     * transition.
     */
    private static final double BACKSTAB_ENTRY_SECONDS = 0.12;

    public static void register() {
        WeaponPresentation profile = CrystalPresentation.paired(
                "ranga_dagger",
                "ranga_gauntlet",
                "ranga"
        );
        // The normal action defaults to claw_swipe and maps each of its three attack names to the
        // ranga_slash clip and the ranga_first_person clip of that same name.
        WeaponPresentation.register(
                RangaWeaponActions.ACTION.id(),
                new WeaponPresentation(
                        clip("ranga_slash", "claw_swipe"),
                        clip("ranga_first_person", "claw_swipe"),
                        Map.of(),
                        profile.parts(),
                        profile.restingPose(),
                        profile.allowed(),
                        profile.authoredTime(),
                        Map.of(
                                "claw_swipe", attack("claw_swipe"),
                                "dagger_sweep", attack("dagger_sweep"),
                                "dagger_thrust", attack("dagger_thrust")
                        )
                )
        );
        // Relies on the paired profile listing the dagger first and the gauntlet last.
        WeaponPresentation.Part dagger = profile.parts().getFirst();
        WeaponPresentation.Part gauntlet = profile.parts().getLast();
        // The backstab copies both parts, but the dagger's last three arguments become null, null
        // and dagger_thrust, and the gauntlet gets null where the dagger keeps its trails; its
        // only attack, dagger_thrust, takes its first clip from ranga_backstab.
        WeaponPresentation.register(
                RangaWeaponActions.BACKSTAB.id(),
                new WeaponPresentation(
                        clip("ranga_slash", "claw_swipe"),
                        clip("ranga_first_person", "claw_swipe"),
                        Map.of(),
                        List.of(new WeaponPresentation.Part(
                                dagger.id(),
                                dagger.bone(),
                                dagger.secondary(),
                                dagger.displayModel(),
                                dagger.grip(),
                                dagger.model(),
                                dagger.thirdPersonTrail(),
                                dagger.firstPersonTrail(),
                                null,
                                null,
                                "dagger_thrust"
                        ),
                                new WeaponPresentation.Part(
                                        gauntlet.id(),
                                        gauntlet.bone(),
                                        gauntlet.secondary(),
                                        gauntlet.displayModel(),
                                        gauntlet.grip(),
                                        gauntlet.model(),
                                        null,
                                        null
                                )),
                        profile.restingPose(),
                        profile.allowed(),
                        profile.authoredTime(),
                        Map.of("dagger_thrust", new WeaponPresentation.AttackClips(
                                clip("ranga_backstab", "dagger_thrust"),
                                clip("ranga_first_person", "dagger_thrust")
                        ))
                )
        );
    }

    static ActionPoseTransition transition(
            ActionPlayback.Playing pose,
            double gameTime,
            boolean firstPerson
    ) {
        // A missing pose, any action other than the backstab and any third-person view all get no
        // transition.
        if (pose == null || !pose.timeline().definition().id()
                .equals(RangaWeaponActions.BACKSTAB.id())) return null;
        if (!firstPerson) {
            return null;
        }
        double age = pose.timeline().seconds(gameTime);
        // Outside the window from 0 up to but not including 0.12 seconds the backstab plays
        // unblended.
        if (age < 0.0 || age >= BACKSTAB_ENTRY_SECONDS) return null;
        Animation animation = clip(
                firstPerson ? "ranga_first_person" : "ranga_slash",
                "claw_swipe"
        ).animation();
        // A clip without an animation gives no transition rather than a blend with nothing.
        if (animation == null) return null;
        // At 0.06 s the fraction is 0.5 and the weight 0.5; at 0.03 s the fraction is 0.25 and the
        // weight 1 - 0.0625 * 2.5 = 0.84375, falling toward 0 as the window ends.
        float fraction = (float) Math.clamp(age / BACKSTAB_ENTRY_SECONDS, 0.0, 1.0);
        // Smoothstep fade of the claw-swipe pose over the entry window.
        return new ActionPoseTransition(
                animation,
                0.0,
                1.0F - fraction * fraction * (3.0F - 2.0F * fraction)
        );
    }

    private static WeaponPresentation.AttackClips attack(String animation) {
        return new WeaponPresentation.AttackClips(
                clip("ranga_slash", animation),
                clip("ranga_first_person", animation)
        );
    }

    /**
     * clip("ranga_slash", "claw_swipe") gives the identifier carmen:roland/ranga_slash and the
     * animation name animation.roland.ranga_slash.claw_swipe.
     */
    private static WeaponPresentation.Clip clip(String file, String animation) {
        return new WeaponPresentation.Clip(
                Identifier.parse("carmen:roland/" + file),
                "animation.roland." + file + "." + animation
        );
    }

    private RangaPresentation() {
    }
}
