// Stand-in for Minecraft's GameMasterBlock: marks blocks only operators may break.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
