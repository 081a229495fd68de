/*
 * Records in the humanoid render state which Roland weapon id, if any, the main hand holds. held
 * and resting read that record, so extract must run before them each frame. resting poses the
 * humanoid on the weapon's hold clip, and correctHandOrigin shifts the hand for slim avatar skins.
 * validate checks every weapon's hold animation against the segmented bone contract at resource
 * load.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.core.weapon.RolandWeapons;

import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RolandBlenderPresentation {
    /**
     * Holds the Roland weapon id of the held item, or null when there is none.
     */
    private static final ContextKey<String> WEAPON = new ContextKey<>(
            Identifier.parse("carmen:roland_segmented_weapon"));

    /**
     * Stores an id only when the registry has an action set for the main-hand item and its id is
     * in RolandWeapons.IDS.
     */
    static void extract(LivingEntity actor, HumanoidRenderState state) {
        WeaponActionSet combos = WeaponActionRegistry.find(actor.getMainHandItem());
        state.setRenderData(WEAPON, combos != null && RolandWeapons.IDS.contains(combos.weaponId())
                ? combos.weaponId() : null);
    }

    static boolean held(HumanoidRenderState state) {
        return state.getRenderData(WEAPON) != null;
    }

    public static void validate(ResourceManager resources) {
        for (var weapon : RolandWeapons.IDS) {
            // The six listed weapons animate two parts, main_blade and free_blade; every other
            // Roland weapon animates a single weapon part.
            var parts = Set.of("durandal", "crystal_atelier", "zelkova_workshop",
                    "ranga_workshop", "mook_workshop", "logic_atelier").contains(weapon)
                    ? Set.of("main_blade", "free_blade") : Set.of("weapon");
            var clip = new WeaponPresentation.Clip(Identifier.parse("carmen:roland/blender_hold"),
                    "animation.roland.blender_hold." + weapon);
            // Checks the hold clip against the contract's bones and positions at scale 1.0, then
            // checks the loaded animation with the same parts.
            Animation animation = AnimationTracks.validate(resources, clip, SegmentedAnimationContract.bones(parts),
                    SegmentedAnimationContract.positions(parts), 1.0);
            SegmentedAnimationContract.validate(animation, clip.toString(), 1.0, parts);
        }
    }

    /**
     * Returns false with no Roland weapon, or when a guard or charge presentation is active.
     * Otherwise it puts the state on the hold clip's resting frame and returns true.
     */
    static boolean resting(HumanoidRenderState state, WeaponPresentation presentation) {
        var weapon = state.getRenderData(WEAPON);
        if (weapon == null || WheelsGuardPresentation.isGuard(presentation)
                || AllasPresentation.isCharge(presentation)) return false;
        var clip = new WeaponPresentation.Clip(Identifier.parse("carmen:roland/blender_hold"),
                "animation.roland.blender_hold." + weapon);
        HumanoidActions.useRestingFrame(state, clip.animation());
        return true;
    }

    /**
     * Hold clips are recognized by the name prefix that validate and resting build.
     */
    static boolean isRestingAnimation(Animation animation) {
        return animation != null && animation.name().startsWith("animation.roland.blender_hold.");
    }

    /**
     * Only slim avatar skins are shifted. The palm point, half a pixel toward the arm's outer
     * side, is rotated by the inverse of the arm and joint rotation (joint 2 for right, 3 for
     * left). It is then moved back in sixteenths of a block with y and z swapped. With identity
     * rotations the right arm moves 0.5 / 16 = 0.03125 along x.
     */
    static void correctHandOrigin(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
        if (!(state instanceof AvatarRenderState avatar)
                || !avatar.skin.model().name().equals("SLIM")) return;
        Quaternionf inverse = HumanoidActions.appliedArmRotation(state, arm)
                .mul(SegmentedAvatar.jointRotation(state, arm == HumanoidArm.RIGHT ? 2 : 3)).conjugate();
        var palm = new Vector3f(arm == HumanoidArm.RIGHT ? -0.5f : 0.5f, 0.0f, 0.0f).rotate(inverse);
        pose.translate(-palm.x / 16.0f, -palm.z / 16.0f, -palm.y / 16.0f);
    }

    private RolandBlenderPresentation() {
    }
}
