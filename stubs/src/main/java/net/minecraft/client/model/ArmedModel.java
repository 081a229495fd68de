// Stand-in for Minecraft's ArmedModel: a model that can move a pose to one of its hands.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel<T extends EntityRenderState> {
    void translateToHand(T state, HumanoidArm arm, PoseStack pose);
}
