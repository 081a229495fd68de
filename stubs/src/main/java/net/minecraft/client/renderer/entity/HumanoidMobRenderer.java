// Stand-in for Minecraft's HumanoidMobRenderer: fills the humanoid fields of a render state from a living entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
        state.mainArm = entity.getMainArm();
        // The attacking arm is always the main arm here, while the game picks the arm of the hand
        // being swung.
        state.attackArm = state.mainArm;
        state.isFallFlying = entity.isFallFlying();
        state.isUsingItem = entity.isUsingItem();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        ItemStack right = rightMain ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = rightMain ? entity.getOffhandItem() : entity.getMainHandItem();
        state.rightHandItemStack = right.copy();
        state.leftHandItemStack = left.copy();
        itemModelResolver.updateForLiving(state.rightHandItemState, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        itemModelResolver.updateForLiving(state.leftHandItemState, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
    }
}
