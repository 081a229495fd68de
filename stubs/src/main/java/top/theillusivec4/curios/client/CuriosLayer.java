// Stand-in for Curios' render layer on players: each visible curio is drawn through the renderer registered for its item.
package top.theillusivec4.curios.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.Curios;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class CuriosLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final RenderLayerParent<AvatarRenderState, PlayerModel> parent;
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(Minecraft.getInstance().getItemModelResolver());

    public CuriosLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
        this.parent = parent;
    }

    /** For each slot whose render toggle is on: its cosmetic stack if there is one, else its worn stack. */
    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        if (Minecraft.getInstance().level == null || !(Minecraft.getInstance().level.getEntity(state.id) instanceof LivingEntity wearer)) return;
        Curios.inventory(wearer).getCurios().forEach((id, handler) -> {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack cosmetic = handler.getCosmeticStacks().getStackInSlot(slot);
                ItemStack stack = cosmetic.isEmpty() ? handler.getStacks().getStackInSlot(slot) : cosmetic;
                ICurioRenderer renderer = ICurioRenderer.RENDERERS.get(stack.getItem());
                if (handler.getRenders().get(slot) && !stack.isEmpty() && renderer != null) {
                    renderer.render(stack, new SlotContext(id, wearer, slot, !cosmetic.isEmpty(), true), pose, collector, light, state,
                            parent, context, yRot, xRot);
                }
            }
        });
    }
}
