// Stand-in for Minecraft's ItemStackRenderState: the item layers resolved for one display; submitting hands each to the collector.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private final List<ItemStack> layers = new ArrayList<>();

    public void clear() {
        layers.clear();
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    void appendLayer(ItemStack stack) {
        layers.add(stack);
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (ItemStack layer : layers) collector.submitItem(pose, layer, light, overlay, outlineColor);
    }
}
