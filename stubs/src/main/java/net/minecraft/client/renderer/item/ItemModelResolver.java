// Stand-in for Minecraft's ItemModelResolver: fills an item render state with the stacks to show.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        state.clear();
        appendItemLayers(state, stack, context, entity == null ? null : entity.level(), entity, 0);
    }

    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity owner, int seed) {
        // Appends the stack itself; Minecraft resolves the item's model and appends that model's
        // layers.
        if (!stack.isEmpty()) state.appendLayer(stack);
    }
}
