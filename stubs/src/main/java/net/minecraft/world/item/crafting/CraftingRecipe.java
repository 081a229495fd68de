// Stand-in for Minecraft's CraftingRecipe: a recipe over a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }

    /** What stays in the grid after crafting: nothing, in the stand-in. */
    default List<ItemStack> getRemainingItems(CraftingInput input) {
        List<ItemStack> remaining = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) remaining.add(ItemStack.EMPTY);
        return remaining;
    }
}
