// Stand-in for Minecraft's GameType: the four game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
