// Stand-in for Minecraft's CustomHeadLayer: the transform that places a head item on the head.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

public final class CustomHeadLayer {
    private CustomHeadLayer() {
    }

    /** Moves from the head pivot to the head item's spot, scaled by the given transforms. */
    public static void translateToHead(PoseStack pose, Transforms transforms) {
        pose.translate(0.0F, -0.25F + transforms.yOffset(), 0.0F);
        pose.scale(transforms.scale(), -transforms.scale(), -transforms.scale());
    }

    public record Transforms(float yOffset, float skullYOffset, float scale) {
        public static final Transforms DEFAULT = new Transforms(0.0F, 0.0F, 0.625F);
    }
}
