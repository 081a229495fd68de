// Stand-in for Minecraft's SmoothDouble: eased mouse turning, which the mod only resets.
package net.minecraft.util;

public class SmoothDouble {
    private double targetValue;
    private double remainingValue;
    private double lastAmount;

    public void reset() {
        targetValue = 0.0D;
        remainingValue = 0.0D;
        lastAmount = 0.0D;
    }
}
