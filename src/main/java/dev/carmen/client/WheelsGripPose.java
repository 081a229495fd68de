/*
 * Forces the main arm of a player-avatar model into a fixed grip while the main hand holds Wheels
 * of Industry, except while fall-flying, swimming, riding or using an item.
 */
package dev.carmen.client;

import dev.carmen.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Holds the main arm in a fixed grip while Wheels of Industry is in the main hand. */
public final class WheelsGripPose {
    /**
     * Radians, about 20 and 5 degrees.
     */
    private static final float MAIN_X = 0.34906584F;
    private static final float MAIN_Z = 0.08726646F;

    /**
     * With alpha at 1, each blend lands on its target: xRot becomes MAIN_X, yRot becomes 0, and
     * zRot becomes MAIN_Z times side, so a left main arm gets the mirrored roll.
     */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        if (!(state instanceof AvatarRenderState) || state.isFallFlying
                || state.swimAmount > 0 || state.isPassenger || state.isUsingItem) return;
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        ItemStack mainHand = right ? state.rightHandItemStack : state.leftHandItemStack;
        if (!mainHand.is(ModItems.WHEELS_INDUSTRY.get())) return;

        ModelPart main = right ? model.rightArm : model.leftArm;
        float side = right ? 1f : -1f;
        float alpha = 1f;
        main.xRot += alpha * (MAIN_X - main.xRot);
        main.yRot *= 1f - alpha;
        main.zRot += alpha * (side * MAIN_Z - main.zRot);
    }

    private WheelsGripPose() {}
}
