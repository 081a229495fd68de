// Stand-in for Minecraft's LivingEntityRenderState: the living entity's extracted look angles, animation and head item.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationSpeed;
    public float scale = 1.0F;
    public boolean isUpsideDown;
    public boolean isFullyFrozen;
    public boolean hasRedOverlay;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
}
