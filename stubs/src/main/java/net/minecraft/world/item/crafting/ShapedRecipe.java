// Stand-in for Minecraft's ShapedRecipe: a pattern of ingredients placed anywhere in the grid, mirrored or not, making a result.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The pattern holds one test a cell, row by row; a blank cell tests for an empty stack. */
public record ShapedRecipe(int width, int height, List<Predicate<ItemStack>> pattern, ItemStack result) implements CraftingRecipe {
    @Override
    public boolean matches(CraftingInput input, Level level) {
        for (int left = 0; left <= input.width() - width; left++) {
            for (int top = 0; top <= input.height() - height; top++) {
                if (matches(input, left, top, false) || matches(input, left, top, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingInput input, int left, int top, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - left, py = y - top;
                ItemStack stack = input.getItem(x, y);
                boolean inside = px >= 0 && py >= 0 && px < width && py < height;
                if (inside ? !pattern.get((mirrored ? width - 1 - px : px) + py * width).test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
