// Stand-in for Minecraft's OrderedSubmitNodeCollector: the submissions a renderer can make in one layer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemStack;

public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay,
            TextureAtlasSprite sprite);

    void submitParticleGroup(QuadParticleRenderState particles);

    /** One layer of an item's model (the stand-in's item layer is its stack). */
    void submitItem(PoseStack pose, ItemStack stack, int light, int overlay, int outlineColor);
}
