/*
 * Blends a leg's hip rotation between a player-driven rotation and an authored one, with hip joint
 * limits enforced in the posed torso's frame; the authored hip is first checked against its own
 * torso, both inputs are projected into the limits, blended, and turned back into model space.
 */
package dev.carmen.core.model;

import dev.carmen.core.combat.HumanoidJointLimits;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public final class HumanoidLegPose {
    public static Quaterniond blend(
        Quaterniondc player, Quaterniondc vanilla, Quaterniondc vanillaTorso, Quaterniondc playerTorso,
        double vanillaWeight, boolean left
    ) {
        // The authored rotation is checked relative to the torso it was authored under, not the
        // player's torso used below.
        HumanoidJointLimits.validate(HumanoidJointLimits.Joint.HIP,
            new Quaterniond(vanillaTorso).conjugate().mul(vanilla), left, "avatar/authored hip");
        Quaterniond inversePlayerTorso = new Quaterniond(playerTorso).conjugate();
        // Hip limits are applied in the posed torso's space.
        Quaterniond playerLocal = HumanoidJointLimits.project(HumanoidJointLimits.Joint.HIP,
            new Quaterniond(inversePlayerTorso).mul(player), left);
        Quaterniond vanillaLocal = HumanoidJointLimits.project(HumanoidJointLimits.Joint.HIP,
            new Quaterniond(inversePlayerTorso).mul(vanilla), left);
        // The player rotation gets 1 - vanillaWeight as its share.
        Quaterniond local = HumanoidJointLimits.blend(HumanoidJointLimits.Joint.HIP, playerLocal, vanillaLocal,
            1 - vanillaWeight, left, "avatar/model-space hip");
        // Multiplying by the player torso turns the torso-local result back into model space.
        return new Quaterniond(playerTorso).mul(local);
    }

    private HumanoidLegPose() {
    }
}
