// Stand-in for Minecraft's FoodData: a player's food level and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public boolean needsFood() { return foodLevel < 20; }

    /** Eating adds the nutrition (up to 20) and saturation (up to the food level). */
    public void eat(int nutrition, float saturation) {
        foodLevel = Math.clamp(foodLevel + nutrition, 0, 20);
        saturationLevel = Math.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }
}
