/*
 * Registers weapon presentations for the revolver, shotgun and burst logic attacks. Each one pairs
 * a third-person and a first-person clip named after the shot with two model parts, and registers
 * both clips for the action's first stage. Time is passed through unchanged. An arm pose sampled
 * from the attack animation applies only to avatars that are not spectating, fall flying,
 * swimming, riding or using an item.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.LogicAttackDefinition;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

public final class LogicPresentation {
    public static void register() {
        register(LogicAttackDefinition.REVOLVER, "revolver");
        register(LogicAttackDefinition.SHOTGUN, "shotgun");
        register(LogicAttackDefinition.BURST, "shotgun_burst");
    }

    /**
     * Both clips share the shot suffix: shot "revolver" yields resource carmen:roland/logic_shoot
     * and animation name animation.roland.logic_shoot.revolver.
     */
    private static void register(ActionDefinition action, String shot) {
        var attack = clip("logic_shoot", shot);
        var firstPerson = clip("logic_first_person", shot);
        WeaponPresentation.register(action.id(), new WeaponPresentation(attack, firstPerson, Map.of(), List.of(
                new WeaponPresentation.Part("main_blade", "main_blade", false, null,
                        new TrailProfile.Point(0, -2, 2), id("models/item/logic_shotgun.json"), null, null, null, id("logic_shotgun")),
                new WeaponPresentation.Part("free_blade", "free_blade", true, id("logic_revolver"),
                        new TrailProfile.Point(0, -2, 2), id("models/item/logic_revolver.json"), null, null, null, id("logic_revolver"))),
                (model, state) -> {
                    // If the animation is not loaded, the arms keep their default pose.
                    Animation animation = attack.animation();
                    if (animation == null) return;
                    // The main arm is the one on the avatar's main-arm side, and the direction is
                    // also passed to the rotation sampling, so left-handed players get a mirrored
                    // pose.
                    float direction = state.mainArm == HumanoidArm.RIGHT ? 1 : -1;
                    var main = direction > 0 ? model.rightArm : model.leftArm;
                    var free = direction > 0 ? model.leftArm : model.rightArm;
                    // Both arm tracks are sampled at time 0, so the pose is fixed rather than
                    // animated.
                    var primary = AnimationTracks.rotation(animation, "main_arm", 0, direction);
                    var secondary = AnimationTracks.rotation(animation, "free_arm", 0, direction);
                    main.setRotation(primary.x, primary.y, primary.z);
                    free.setRotation(secondary.x, secondary.y, secondary.z);
                }, state -> state instanceof AvatarRenderState avatar && !avatar.isSpectator && !state.isFallFlying
                && state.swimAmount <= 0 && !state.isPassenger && !state.isUsingItem, seconds -> seconds,
                Map.of(action.stages().getFirst().id(), new WeaponPresentation.AttackClips(attack, firstPerson)), true));
    }

    private static WeaponPresentation.Clip clip(String name, String shot) {
        return new WeaponPresentation.Clip(id("roland/" + name), "animation.roland." + name + "." + shot);
    }

    private static Identifier id(String path) {
        // Every resource here lives in the carmen namespace.
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private LogicPresentation() {
    }
}
