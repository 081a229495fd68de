// Stand-in for Minecraft's HeadedModel: a model with a head part.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart getHead();

    default void translateToHead(PoseStack pose) {
        getHead().translateAndRotate(pose);
    }
}
