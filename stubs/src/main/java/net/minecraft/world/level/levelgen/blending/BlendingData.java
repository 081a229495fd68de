// Stand-in for Minecraft's BlendingData: a proto chunk's old-terrain blending (none here).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
