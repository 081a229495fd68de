// Stand-in for Sodium's ColorARGB: packed ARGB colour arithmetic.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorARGB {
    private ColorARGB() {
    }

    /** Scales the red, green and blue channels by the factor, keeping alpha. */
    public static int mulRGB(int color, float factor) {
        int r = Math.clamp(Math.round((color >> 16 & 255) * factor), 0, 255);
        int g = Math.clamp(Math.round((color >> 8 & 255) * factor), 0, 255);
        int b = Math.clamp(Math.round((color & 255) * factor), 0, 255);
        return color & 0xFF000000 | r << 16 | g << 8 | b;
    }
}
