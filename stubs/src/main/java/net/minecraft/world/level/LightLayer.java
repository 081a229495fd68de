// Stand-in for Minecraft's LightLayer: sky light or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
