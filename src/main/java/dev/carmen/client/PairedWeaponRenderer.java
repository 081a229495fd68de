/*
 * Shows the second half of a paired weapon in the hand opposite the main arm, in both third and
 * first person. extract runs while an avatar render state is filled. It resolves the item's
 * secondary display stack into the opposite hand's item state. It sets that arm's pose and stack
 * only when the offhand is empty or holds the Black Silence gloves. The first-person path listens
 * for main-hand render events and draws the secondary stack at a fixed offset that is mirrored by
 * side.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.item.PairedModelWeaponItem;
import dev.carmen.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PairedWeaponRenderer {
  public static void register() {
    NeoForge.EVENT_BUS.addListener(PairedWeaponRenderer::firstPerson);
  }

  static void extract(LivingEntity entity, AvatarRenderState state) {
    if (!(entity.getMainHandItem().getItem() instanceof PairedModelWeaponItem paired)) {
      return;
    }
    ItemStack secondary = paired.secondaryDisplayStack(entity.getMainHandItem());
    // The secondary goes opposite the main arm, so a right-handed entity shows it in the left
    // hand.
    boolean left = entity.getMainArm() == HumanoidArm.RIGHT;
    ItemDisplayContext context = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    ItemStackRenderState handState = left ? state.leftHandItemState : state.rightHandItemState;
    ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
    // An empty hand state is filled from scratch. Otherwise the secondary's layers are appended to
    // what the offhand already resolved, seeded with the entity id plus the context ordinal.
    if (handState.isEmpty()) {
      resolver.updateForLiving(handState, secondary, context, entity);
    } else {
      resolver.appendItemLayers(handState, secondary, context, entity.level(), entity, entity.getId() + context.ordinal());
    }
    // Arm pose and stack are only overridden when the offhand is empty or holds the gloves, so any
    // other offhand item keeps its own pose.
    if (entity.getOffhandItem().isEmpty() || entity.getOffhandItem().is(ModItems.BLACK_SILENCE_GLOVES.get())) {
      if (left) {
        state.leftArmPose = HumanoidModel.ArmPose.ITEM;
        state.leftHandItemStack = secondary;
      } else {
        state.rightArmPose = HumanoidModel.ArmPose.ITEM;
        state.rightHandItemStack = secondary;
      }
    }
  }

  private static void firstPerson(RenderHandEvent event) {
    LocalPlayer player = Minecraft.getInstance().player;
    // Skips off-hand events, a missing player, scoping, and items the action viewmodel already
    // draws.
    if (event.getHand() != InteractionHand.MAIN_HAND || player == null || player.isScoping()
        || ActionViewmodel.manages(event.getItemStack())
        || !(event.getItemStack().getItem() instanceof PairedModelWeaponItem paired)) {
      return;
    }
    ItemStack secondary = paired.secondaryDisplayStack(event.getItemStack());
    boolean left = player.getMainArm() == HumanoidArm.RIGHT;
    ItemDisplayContext context = left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    ItemStackRenderState state = new ItemStackRenderState();
    Minecraft.getInstance().getItemModelResolver().updateForLiving(state, secondary, context, player);
    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    // Shifted 0.56 sideways toward the chosen side and pushed lower as equip progress grows. At
    // progress 1 it sits 1.12 down.
    pose.translate(left ? -0.56F : 0.56F, -0.52F - event.getEquipProgress() * 0.6F, -0.72F);
    state.submit(pose, event.getSubmitNodeCollector(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, 0);
    pose.popPose();
  }

  private PairedWeaponRenderer() {}
}
