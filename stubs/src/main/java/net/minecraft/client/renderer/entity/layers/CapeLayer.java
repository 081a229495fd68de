// Stand-in for Minecraft's CapeLayer: the player cape layer; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Draws nothing here; Minecraft's CapeLayer submits the cape model when the skin has one.
 */
public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot,
            float xRot) {
    }
}
