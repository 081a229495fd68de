// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(0x392923);
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
