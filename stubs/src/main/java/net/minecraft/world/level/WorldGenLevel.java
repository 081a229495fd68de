// Stand-in for Minecraft's WorldGenLevel: a level that generation decorates.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
