/*
 * Registers the weapon presentations for every Mimicry action: the base attack, transform stages,
 * Into the Fray strokes and defensive moves. All of them share the hold animation's third- and
 * first-person clips. The base attack is registered first, and the later presentations read it
 * back to reuse its grip, resting pose and allowed-state rule. Two identity sets record which
 * presentations were made here, which marks the defensive ones and limits the slim-arm hand
 * correction. `validate` checks the hold animation resources against the segmented animation
 * contract.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.IntoTheFrayDefinition;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MimicryPresentation {
    /**
     * Third-person hold clip; `isRestingAnimation` compares by reference against this clip's
     * animation object.
     */
    private static final WeaponPresentation.Clip BODY = clip("mimicry_hold", "third_person");
    /**
     * Identity-based, so only the exact instances registered here count, not presentations that
     * merely compare equal.
     */
    private static final Set<WeaponPresentation> PRESENTATIONS = Collections.newSetFromMap(new IdentityHashMap<>());
    static boolean isRestingAnimation(Animation animation) { return animation == BODY.animation(); }
    /**
     * Subset of the registered presentations created for the defensive actions.
     */
    private static final Set<WeaponPresentation> DEFENSE = Collections.newSetFromMap(new IdentityHashMap<>());
    static boolean isDefense(WeaponPresentation presentation) { return DEFENSE.contains(presentation); }

    /**
     * The third-person hold is checked against the segmented contract's bones and positions and
     * then against the contract itself, while the first-person hold only needs the `main_blade`
     * bone.
     */
    public static void validate(ResourceManager manager) {
        Animation hold = AnimationTracks.validate(manager,
                new WeaponPresentation.Clip(id("kali/mimicry_hold"), "animation.kali.mimicry_hold.third_person"),
                SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS, 1.0);
        SegmentedAnimationContract.validate(hold, BODY.toString(), 1.0);
        AnimationTracks.validate(manager, new WeaponPresentation.Clip(id("kali/mimicry_hold"),
                        "animation.kali.mimicry_hold.first_person"), Set.of("main_blade"), Set.of("main_blade"), 1.0);
    }

    /**
     * The base attack must be registered before the loops below, because they fetch it back
     * through `WeaponPresentation.get`.
     */
    public static void register() {
        WeaponPresentation.Clip body = BODY;
        var view = new WeaponPresentation.Clip(id("kali/mimicry_hold"), "animation.kali.mimicry_hold.first_person");
        // Base attack: the resting pose uses the hold animation's resting frame. It is allowed
        // only when the segmented avatar is enabled and the player is not elytra-flying, swimming,
        // riding or using an item, and authored time passes through unchanged.
        register(MimicryAttackDefinition.ACTION.id(), new WeaponPresentation(body, view, Map.of(), List.of(
                new WeaponPresentation.Part("sword", "main_blade", false, null,
                        new TrailProfile.Point(0, -2, 2), id("models/item/mimicry.json"),
                        id("kali/mimicry_trail.json"), id("kali/mimicry_first_person_trail.json"))),
                (model, state) -> HumanoidActions.useRestingFrame(state, body.animation()),
                state -> SegmentedAvatar.enabled(state)
                        && !state.isFallFlying && state.swimAmount <= 0 && !state.isPassenger && !state.isUsingItem,
                seconds -> seconds,
                Map.of("vertical", attack("vertical"), "horizontal", attack("horizontal"), "thrust", attack("thrust")),
                false, false, true));
        WeaponPresentation base = WeaponPresentation.get(MimicryAttackDefinition.ACTION.id());
        // The base attack id is skipped because it is already registered. Enhanced stages use the
        // transform clips and others reuse the ordinary attack clips, and the part keeps the base
        // grip but has no trails.
        for (ActionDefinition action : MimicryTransformDefinition.ACTIONS) {
            if (action.id().equals(MimicryAttackDefinition.ACTION.id())) continue;
            Map<String, WeaponPresentation.AttackClips> attacks = new HashMap<>();
            for (ActionDefinition.Stage stage : action.stages()) {
                String name = stage.id();
                attacks.put(name, MimicryTransformDefinition.enhancedStage(name)
                        ? new WeaponPresentation.AttackClips(
                        clip("mimicry_transform", name), clip("mimicry_transform_first_person", name))
                        : attack(name));
            }
            WeaponPresentation.Part part = new WeaponPresentation.Part("sword", "main_blade", false, null,
                    base.parts().getFirst().grip(), id("models/item/mimicry.json"), null, null);
            register(action.id(), new WeaponPresentation(body, view, Map.of(), List.of(part),
                    base.restingPose(), base.allowed(), seconds -> seconds, attacks, false, false, true));
        }
        // Each Into the Fray action uses only its first stage, and copies the base part including
        // its trails while tagging it with that stage id.
        for (ActionDefinition action : IntoTheFrayDefinition.ACTIONS) {
            String stage = action.stages().getFirst().id();
            WeaponPresentation.Part part = base.parts().getFirst();
            WeaponPresentation.Part strokePart = new WeaponPresentation.Part(part.id(), part.bone(),
                    part.secondary(), part.displayModel(), part.grip(), part.model(),
                    part.thirdPersonTrail(), part.firstPersonTrail(), null, null, stage);
            register(action.id(), new WeaponPresentation(body, view, Map.of(), List.of(strokePart),
                    base.restingPose(), base.allowed(), base.authoredTime(),
                    Map.of(stage, attack(stage)), false, false, true));
        }
        // Defensive actions take their first stage and the defense clips and have no trails; each
        // one is added to `DEFENSE` before registration.
        for (ActionDefinition action : List.of(MimicryDefenseDefinition.PARRY,
                MimicryDefenseDefinition.RECOVERY, MimicryDefenseDefinition.COUNTER,
                MimicryDefenseDefinition.DEFLECT, MimicryDefenseDefinition.BACKSTEP,
                MimicryDefenseDefinition.GUARD)) {
            String stage = action.stages().getFirst().id();
            WeaponPresentation defense = new WeaponPresentation(body, view, Map.of(), List.of(
                    new WeaponPresentation.Part("sword", "main_blade", false, null,
                            new TrailProfile.Point(0, -2, 2), id("models/item/mimicry.json"), null, null)),
                    base.restingPose(), base.allowed(), seconds -> seconds,
                    Map.of(stage, new WeaponPresentation.AttackClips(
                            clip("mimicry_defense", stage), clip("mimicry_defense_first_person", stage))),
                    false, false, true);
            DEFENSE.add(defense);
            register(action.id(), defense);
        }
    }

    /**
     * Pairs the third-person `mimicry_attack` clip with the first-person `mimicry_first_person`
     * clip for the same stage name.
     */
    private static WeaponPresentation.AttackClips attack(String stage) {
        return new WeaponPresentation.AttackClips(clip("mimicry_attack", stage), clip("mimicry_first_person", stage));
    }

    /**
     * Also records the presentation so `correctHandOrigin` and `isDefense`-style checks can
     * recognise it.
     */
    private static void register(String action, WeaponPresentation presentation) {
        WeaponPresentation.register(action, presentation);
        PRESENTATIONS.add(presentation);
    }

    /**
     * Applies only to this class's presentations, on the main arm, for avatars with the SLIM skin
     * model. It undoes the arm and joint rotation (joint index 2 for the right arm, 3 for the
     * left) on a half-pixel x offset. It then translates by the negated offset in blocks with y
     * and z swapped, so a right arm with no rotation shifts by +0.5/16 = 0.03125 on x.
     */
    static void correctHandOrigin(HumanoidRenderState state, HumanoidArm arm, PoseStack pose, WeaponPresentation current) {
        if (!PRESENTATIONS.contains(current)
                || arm != state.mainArm || !(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) return;
        Quaternionf inverse = HumanoidActions.appliedArmRotation(state, arm)
                .mul(SegmentedAvatar.jointRotation(state, arm == HumanoidArm.RIGHT ? 2 : 3)).conjugate();
        float half = arm == HumanoidArm.RIGHT ? 0.5F : -0.5F;
        Vector3f offset = new Vector3f(-half, 0, 0).rotate(inverse);
        pose.translate(-offset.x / 16, -offset.z / 16, -offset.y / 16);
    }

    /**
     * For example, `clip("mimicry_attack", "thrust")` gives file `carmen:kali/mimicry_attack` and
     * animation `animation.kali.mimicry_attack.thrust`.
     */
    private static WeaponPresentation.Clip clip(String file, String stage) {
        return new WeaponPresentation.Clip(id("kali/" + file), "animation." + "kali." + file + "." + stage);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private MimicryPresentation() {}
}
