// Stand-in for Minecraft's FoodProperties component: nutrition, saturation and whether it can be eaten when full.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
