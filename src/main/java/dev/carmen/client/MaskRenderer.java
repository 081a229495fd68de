/*
 * Handles the Black Silence mask through two paths. A Curios renderer, registered during client
 * setup, draws the mask's item model on the head when the mask is in a visible, non-cosmetic
 * "mask" slot, the Black Silence set is equipped, and the helmet slot does not also hold the mask.
 * A render-state modifier clears the head item of avatars wearing the mask in the helmet slot when
 * the set is not equipped, or when they are invisible or spectating. Because the Curios renderer
 * also checks the helmet slot, a mask present in both places is never drawn twice.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Draws the Black Silence mask's item model on the head from its Curios slot, and hides
 * a mask worn in the helmet slot while the set is not equipped.
 */
public final class MaskRenderer {
    public static void register(IEventBus bus) {
        bus.addListener(MaskRenderer::extract);
        // enqueueWork runs the Curios registration on the main thread after parallel setup.
        bus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> ICurioRenderer.register(
                ModItems.BLACK_SILENCE_MASK.get(), Accessory::new)));
    }

    private static final class Accessory implements ICurioRenderer {
        @Override
        public <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void render(
                ItemStack stack, SlotContext slot, PoseStack pose, SubmitNodeCollector collector,
                int light, S state, RenderLayerParent<S, M> parent,
                EntityRendererProvider.Context context, float yRot, float xRot) {
            // Returns for non-players, other or cosmetic or hidden slots, invisible avatars, an
            // unequipped set, a mask already in the helmet slot, or a model without a head.
            if (!(slot.entity() instanceof Player player)
                    || !"mask".equals(slot.identifier()) || slot.cosmetic()
                    || !slot.visible() || state.isInvisible
                    || !BlackSilenceEquipment.isEquipped(player)
                    || player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.BLACK_SILENCE_MASK.get())
                    || !(parent.getModel() instanceof HeadedModel head)) return;

            // A fresh item state is resolved each call in the HEAD display context, so the mask
            // uses its head item transform.
            ItemStackRenderState itemState = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver()
                    .updateForLiving(itemState, stack, ItemDisplayContext.HEAD, player);
            pose.pushPose();
            // Applies the root, then the head, then the default head-layer transform, the same
            // chain the vanilla head layer uses, so the mask follows head rotation.
            parent.getModel().root().translateAndRotate(pose);
            head.translateToHead(pose);
            CustomHeadLayer.translateToHead(pose, CustomHeadLayer.Transforms.DEFAULT);
            // Passes the state's outline colour through so the mask shares the wearer's glow
            // outline.
            itemState.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            pose.popPose();
        }
    }

    private static void extract(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<AvatarRenderer<?>>() {}, (avatar, state) -> {
            if (avatar instanceof Player player && player.getItemBySlot(EquipmentSlot.HEAD)
                    .is(ModItems.BLACK_SILENCE_MASK.get())
                    && (!BlackSilenceEquipment.isEquipped(player) || state.isInvisible || state.isSpectator)) {
                // Clearing the head item leaves the vanilla head layer nothing to draw for this
                // frame.
                state.headItem.clear();
            }
        });
    }

    private MaskRenderer() {}
}
